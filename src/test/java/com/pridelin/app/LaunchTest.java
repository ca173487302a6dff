/*
 * Robolectric tests of Main's start: built without launch(), it calls the engine's create
 * callback, goes fullscreen, reads the display metrics, and then finishes and kills its process
 * when the licence is refused. A second Main created afterwards neither calls the create callback
 * again nor replaces Main.App, and destroying both clears Main.m_bActivityCreated. After launch(),
 * the views are landscape, attached under their fixed ids, and the battery and connectivity
 * receivers are registered.
 */
package com.pridelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowProcess;

public class LaunchTest extends LaunchedGame
{
	@Test
	public void startGoesFullscreenAndEndsAtTheLicenceRefusal()
	{
		// Built directly rather than through launch(), so the licence check runs and is refused.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		assertEngine("nativeOnCreateCallback()");
		assertEngine("licence server: refused");
		// The refusal reaches TerminateApp, which finishes the activity and kills the process.
		assertTrue(main.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(main.getResources().getDisplayMetrics().widthPixels, main.m_metrics.widthPixels);

		clearEngine();
		ActivityController<Main> second = Robolectric.buildActivity(Main.class).create();
		assertFalse(engine().contains("nativeOnCreateCallback()"));
		assertSame(main, Main.App);
		// neither ever launched, so neither has a battery receiver to unregister
		second.destroy();
		controller.destroy();
		assertFalse(Main.m_bActivityCreated);
	}

	@Test
	public void launchBuildsTheLandscapeGameViews()
	{
		launch();
		// Landscape: the renderer's width is greater than its height.
		assertTrue(Main.m_GLView.m_Renderer.GetScreenWidth() > Main.m_GLView.m_Renderer.GetScreenHeight());
		assertEquals(View.INVISIBLE, Main.m_KeyboardView.getVisibility());
		assertSame(Main.m_Views, main.findViewById(24500765));
		assertSame(Main.m_GLView, Main.m_Views.findViewById(229446304));
		assertSame(Main.m_KeyboardView, Main.m_Views.findViewById(-625958611));
		assertTrue(Main.m_GLView.hasFocus());
		assertTrue(registered(Intent.ACTION_BATTERY_CHANGED));
		assertTrue(registered(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private boolean registered(String action)
	{
		// True if any registered receiver's filter lists the action.
		for (ShadowApplication.Wrapper wrapper : shadowOf(main.getApplication()).getRegisteredReceivers())
		{
			IntentFilter filter = wrapper.getIntentFilter();
			if (filter.hasAction(action))
			{
				return true;
			}
		}
		return false;
	}
}
