/*
 * Receives an alarm broadcast and asks the expansion downloader library to start
 * GEDownloaderService if a download is still required; a failed package lookup is only printed.
 */
package com.pridelin.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class GEAlarmReceiver extends BroadcastReceiver
{
	@Override
    public void onReceive(Context context, Intent intent)
	{
        try
        {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, GEDownloaderService.class);
		}
        catch (PackageManager.NameNotFoundException e)
        {
			e.printStackTrace();
		}
    }
}
