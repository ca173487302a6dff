/*
 * Drives GERenderer and the GL view without a real GL context. A proxy GL10 answers every call
 * with an empty string, and surface() launches Main, sends a touch and creates the surface by
 * hand. frame() draws one frame and reports whether the engine got its keyboard and render calls,
 * which is how the tests see whether frames run after a pause, a loss of focus or a popup. Private
 * fields such as the audio thread, the text canvas and the sensor values are read by reflection.
 */
package com.pridelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

public class RendererTest extends LaunchedGame
{
	/**
	 * Every GL call returns "", so any GL call the renderer makes here must return void or String.
	 */
	private static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, a) -> "");

	private GERenderer r;

	/**
	 * Only fields declared on the object's own class are found, not inherited ones.
	 */
	private static Object field(Object o, String name) throws Exception
	{
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private void surface()
	{
		launch();
		r = Main.m_GLView.m_Renderer;
		// This touch comes before onSurfaceCreated, and the first test checks that it never
		// reaches the engine.
		Main.m_GLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 6, 0));
		r.onSurfaceCreated(GL, null);
	}

	private boolean frame()
	{
		clearEngine();
		r.onDrawFrame(GL);
		// Both calls must appear back to back in this order for the frame to count as drawn.
		return engine().contains("nativeHandleKeyboard()\nnativeRender()");
	}

	@Test
	public void surfaceFramesAndAudioResume() throws Exception
	{
		surface();
		assertFalse(engine().contains("nativeOnInput"));
		// Surface creation asks for the font name, initialises with language and screen size, then
		// purges and restores GL objects.
		assertEngine("nativeGetFontName()\nnativeInit(en, " + r.GetScreenWidth() + ", " + r.GetScreenHeight() + ")\nnativePurgeGL()\nnativeRestoreGL()");
		r.onSurfaceChanged(GL, 1280, 720);
		assertEngine("nativeResize(1280, 720)");

		Thread thread = (Thread)field(field(r, "m_AudioMixer"), "m_audioThread");
		// The audio thread creates its track on its own, so poll for it for up to about five
		// seconds.
		for (int i = 0; i < 500 && field(thread, "m_audioTrack") == null; i++)
		{
			Thread.sleep(10);
		}
		AudioTrack track = (AudioTrack)field(thread, "m_audioTrack");
		for (int i = 0; i < 100; i++)
		{
			assertTrue(frame());
		}
		// The track stays stopped for the first 100 frames; the 101st frame brings JAudioUpdate
		// and starts playback.
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		assertTrue(frame());
		assertEngine("JAudioUpdate(");
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		controller.pause();
		assertEngine("nativePause()");
		assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
		// After a pause the engine gets nativePause, audio stops and frames no longer reach the
		// engine.
		assertFalse(frame());
		controller.resume();
		// After resume the same 101 frames are needed before playback starts again.
		for (int i = 0; i < 101; i++)
		{
			frame();
		}
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());

		((TTAudioMixer)field(r, "m_AudioMixer")).Destroy();
		thread.join(5000);
		assertFalse(thread.isAlive());
		// Destroy ends the audio thread and releases its track.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
		main.TerminateApp();
		assertTrue(main.isFinishing());
		// TerminateApp both finishes the activity and kills the process, which the shadow records.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void touchReachesTheEngineForThePointerItConcerns()
	{
		surface();
		MotionEvent.PointerProperties[] pp = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] pc = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		pp[0].id = 3;
		pp[1].id = 7;
		pc[1].x = 30;
		pc[1].y = 40;
		pc[1].pressure = 0.5f;
		// POINTER_DOWN with index 1 shifted in means the event concerns the second pointer, whose
		// id is 7. The engine receives action 5 with that id, its x and y, and its pressure.
		Main.m_GLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		assertEngine("nativeOnInput(5, 7, 30, 40, 0.5)");
		Main.m_GLView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
		// A move carries every pointer, so both ids are reported; the first pointer's coordinates
		// are all zero.
		assertEngine("nativeOnInput(2, 3, 0, 0, 0)\nnativeOnInput(2, 7, 30, 40, 0.5)");
		// Touch also leaves focus on the GL view.
		assertSame(Main.m_GLView, main.getWindow().getDecorView().findFocus());
	}

	@Test
	public void focusStopsFramesAndItsReturnClearsFingers()
	{
		surface();
		Main.m_GLView.onWindowFocusChanged(false);
		assertFalse(frame());
		Main.m_GLView.onWindowFocusChanged(true);
		// Regaining focus clears any fingers the engine still held, then frames resume.
		assertEngine("nativeClearFingerInput()");
		assertTrue(frame());
	}

	@Test
	public void popupKeepsFramesUntilOk() throws Exception
	{
		surface();
		// The warning method is private, so it is reached by reflection.
		Method warn = GERenderer.class.getDeclaredMethod("onCreate3GWarning", String.class, String.class, String.class);
		warn.setAccessible(true);
		warn.invoke(r, "No Wi-Fi", "Use mobile data?", "OK");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No Wi-Fi", shadowOf(dialog).getTitle().toString());
		assertEquals("Use mobile data?", shadowOf(dialog).getMessage().toString());
		Main.m_GLView.onWindowFocusChanged(false);
		// While the popup is up, frames keep running even without focus.
		assertTrue(frame());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertFalse(GERenderer.m_PopUpVisible);
		// Pressing OK clears the popup flag, and the unfocused view stops drawing.
		assertFalse(frame());
	}

	@Test
	public void tiltAndRotationReachTheRendererWhileResumed() throws Exception
	{
		SensorManager sm = (SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor rot = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(rot);
		launch();
		r = Main.m_GLView.m_Renderer;
		r.m_DisplayRotation = Surface.ROTATION_90;
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[] { 1, 2, 3 }).build());
		// With the display at ROTATION_90, the accelerometer values (1, 2, 3) are stored as (y,
		// -x, -z) = (2, -1, -3).
		assertArrayEquals(new float[] { 2, -1, -3 }, (float[])field(r, "m_fAccel"), 0);
		float s = (float)Math.sqrt(0.5);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rot).setValues(new float[] { 0, 0, s, s }).build());
		float[] rpy = new float[3];
		r.GetRPY(rpy);
		// The quaternion (0, 0, √0.5, √0.5) is a 90° turn about z; with the display at 90° it
		// yields roll 0, pitch 0 and yaw -π/2.
		assertArrayEquals(new float[] { 0, 0, (float)-Math.PI / 2 }, rpy, 1e-5f);

		controller.pause();
		// A pause unregisters the view from all sensors, and resume registers it again for both.
		assertFalse(shadowOf(sm).hasListener(Main.m_GLView));
		controller.resume();
		assertTrue(shadowOf(sm).hasListener(Main.m_GLView, acc));
		assertTrue(shadowOf(sm).hasListener(Main.m_GLView, rot));
	}

	@Test
	public void keyboardShowsTypesSubmitsAndHides()
	{
		surface();
		GEKeyboardView kb = Main.m_KeyboardView;
		r.showKeyboard("", Main.KEYBOARD_NORMAL, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.VISIBLE, kb.getVisibility());
		// The normal keyboard type is sentence-capitalised, multi-line text with no suggestions.
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, kb.getInputType());
		kb.append("a");
		kb.append("b");
		// Each change sends the whole text; the last flag turns true only on the Done action.
		assertEngine("nativeSetKeyboardText(ab, false, false)");
		kb.append("cde");
		assertEquals("abe", kb.getText().toString());
		kb.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEngine("nativeSetKeyboardText(abe, false, true)");
		for (int i = 0; i < 300; i++)
		{
			kb.append("x");
		}
		// 300 appends stop at 256 characters.
		assertEquals(256, kb.length());
		r.setKeyboardText("zz");
		assertEquals("zz", kb.getText().toString());
		clearEngine();
		// Back is caught before the IME takes it and goes to the engine.
		kb.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEngine("nativeBackPressed()");
		r.hideKeyboard();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(View.GONE, kb.getVisibility());
		r.showKeyboard("", Main.KEYBOARD_PASSWORD, false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(kb.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void textImagesAndAssetsForTheEngine() throws Exception
	{
		surface();
		Bitmap text = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
		r.DrawText(text, "Hi", 24, 2, 0, 0, 0, 32);
		ShadowCanvas canvas = shadowOf((Canvas)field(r, "m_gameFontCanvas"));
		// DrawText draws the string twice, filled first and then stroked, both at the given size.
		assertEquals(2, canvas.getTextHistoryCount());
		assertEquals("Hi", canvas.getDrawnTextEvent(1).text);
		assertEquals(Paint.Style.STROKE, canvas.getDrawnTextEvent(1).paint.getStyle());
		assertEquals(24f, canvas.getDrawnTextEvent(0).paint.getTextSize(), 0f);

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		text.compress(Bitmap.CompressFormat.PNG, 100, png);
		assertEquals(64, r.DrawFileToImage(png.toByteArray()).getWidth());
		assertNull(r.DrawFileToImage(null));

		// A missing asset gives size 0 instead of throwing.
		assertEquals(759720, r.FileSize("fonts/GameFont.ttf"));
		assertEquals(0, r.FileSize("fonts/none.ttf"));
		byte[] head = new byte[4];
		assertEquals(4, r.LoadFile("fonts/GameFont.ttf", head));
		assertArrayEquals(new byte[] { 0, 1, 0, 0 }, head);
	}
}
