package com.pridelin.app;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: starts Main as Android's launcher would (create, start, resume) with the
 * engine stand-in loaded, whose lines show what the engine receives. Run: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher
{
	@Test
	public void start()
	{
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Main main = Robolectric.buildActivity(Main.class, launch).create().start().resume().get();
		System.out.println("launcher: Main " + (main.isFinishing() ? "has ended" : "is running"));
	}
}
