/*
 * Log calls discard their arguments, and IsEnabled reports a constant flag that is false.
 */
package com.pridelin.app.Logging;

public class W3_Log
{
    private static final boolean DEBUGGING = false;
    public static void Log(final String s)
    {
    }

    public static void Log(final String tag, final String s)
    {
    }

    public static boolean IsEnabled()
    {
        return DEBUGGING;
    }
}
