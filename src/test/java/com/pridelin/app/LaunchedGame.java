/*
 * Base for the Robolectric game tests. Before each test it sends System.out into a buffer, so the
 * lines printed for engine calls can be searched and cleared; after each test it restores the
 * console and Main's static state. launch() builds and resumes Main, starts the game through
 * LaunchW3 and drains the main looper, so subclasses call it before using controller or main.
 * waitFor polls the buffer for work done on other threads.
 */
package com.pridelin.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.pridelin.app.GCM.GoogleCloudMessagingManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Main as the launcher does and then launches the game as a licensed start would, and
 * captures what the engine stand-in prints.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedGame
{
	/**
	 * Holds everything printed during one test; engine() reads it and clearEngine() empties it.
	 */
	private final ByteArrayOutputStream m_engine = new ByteArrayOutputStream();
	private PrintStream m_console;

	protected ActivityController<Main> controller;
	protected Main main;

	@Before
	public void captureEngine()
	{
		m_console = System.out;
		// Autoflush makes each println reach the buffer at once, so a check made right after a
		// call sees its line.
		System.setOut(new PrintStream(m_engine, true));
	}

	@After
	public void endGame()
	{
		// controller is only set by launch(), so it is destroyed only when Main's statics show a
		// game was set up.
		if (Main.App != null && Main.m_Views != null)
		{
			controller.destroy();
		}
		// A Main that was never launched is not destroyed here, so the push manager lets go of it.
		GoogleCloudMessagingManager.getInstance().deinitialize();
		System.setOut(m_console);
		// These statics outlive the activity in the shared JVM, so clearing them keeps one test's
		// views and popup flag from leaking into the next.
		Main.App = null;
		Main.m_bActivityCreated = false;
		Main.m_Views = null;
		Main.m_GLView = null;
		Main.m_KeyboardView = null;
		GERenderer.m_PopUpVisible = false;
	}

	protected Main launch()
	{
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		main.LaunchW3(main);
		idle();
		return main;
	}

	protected static void key(Activity activity, int code)
	{
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	protected void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected String engine()
	{
		return m_engine.toString();
	}

	protected void clearEngine()
	{
		m_engine.reset();
	}

	protected void assertEngine(String line)
	{
		assertTrue("engine has no " + line + " in:\n" + engine(), engine().contains(line));
	}

	protected void waitFor(String line)
	{
		// Up to 200 rounds of draining the looper and sleeping 50 ms, about ten seconds, then the
		// assert fails with the whole buffer in its message.
		for (int i = 0; i < 200 && !engine().contains(line); i++)
		{
			idle();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				break;
			}
		}
		assertEngine(line);
	}
}
