/*
 * Robolectric tests that drive a launched Main through LaunchedGame and check the calls it makes
 * to the engine, read back with engine and assertEngine. They cover pause and resume reaching the
 * renderer and the on-screen keyboard, receivers registered at launch and removed on destroy,
 * battery and storage broadcasts, volume and back keys before and after launch, device facts and
 * paths, and the URL, e-mail and contact screens. The nested provider answers contact queries so
 * that a picked contact can be resolved. The helpers send broadcasts and advance the main looper
 * so that posted work has run before each assertion.
 */
package com.pridelin.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import java.io.*;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ActivityTest extends LaunchedGame
{
	@Test
	public void lifecycleReachesRendererAndManagers()
	{
		launch();
		// The keyboard is shown with text before pausing, so the resume can check that it returns
		// with that same text.
		Main.m_GLView.m_Renderer.showKeyboard("Ann", 0, false);
		later();
		// Clearing the log leaves only the calls made by the pause and resume below.
		clearEngine();
		// Android's order on leaving and coming back: pause, focus lost, resume, focus back
		controller.pause().windowFocusChanged(false);
		later();
		assertEngine("nativePause()");
		assertEquals(View.GONE, Main.m_KeyboardView.getVisibility());
		controller.resume().windowFocusChanged(true);
		later();
		assertEngine("nativeIsAvailable(true)");
		assertTrue(Main.m_KeyboardView.isShown());
		assertEquals("Ann", Main.m_KeyboardView.getText().toString());
		// The count is taken before destroy so the drop can be compared after it.
		int receivers = shadowOf(main.getApplication()).getRegisteredReceivers().size();
		controller.pause().stop().destroy();
		assertEngine("nativeDone()");
		// The battery, network and storage receivers are gone.
		assertEquals(receivers - 3, shadowOf(main.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void batteryBroadcastGivesLevelAndChargingPlug()
	{
		launch();
		// Each broadcast has level 45 and scale 100, which gives 0.45. Charging on USB sets only
		// the first flag, full on AC sets only the second, and discharging on USB sets neither.
		battery(BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		assertEngine("nativeSetBatteryStatus(0.45, true, false)");
		battery(BatteryManager.BATTERY_STATUS_FULL, BatteryManager.BATTERY_PLUGGED_AC);
		assertEngine("nativeSetBatteryStatus(0.45, false, true)");
		battery(BatteryManager.BATTERY_STATUS_DISCHARGING, BatteryManager.BATTERY_PLUGGED_USB);
		assertEngine("nativeSetBatteryStatus(0.45, false, false)");
	}

	@Test
	public void volumeKeysAndBackAfterLaunch()
	{
		launch();
		AudioManager audio = (AudioManager)main.getSystemService(Context.AUDIO_SERVICE);
		// Starting from 7, one up gives 8 and two downs give 6, so each key moves the music stream
		// by exactly one step.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		key(main, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(main, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// After launch, back goes to the engine and the task stays in front.
		key(main, KeyEvent.KEYCODE_BACK);
		assertEngine("nativeBackPressed()");
		assertFalse(shadowOf(main).isTaskMovedToBack());
	}

	@Test
	public void backBeforeLaunchMovesTheTaskBack()
	{
		// Built without launch(), so back has no game to go to and moves the task back instead.
		Main unlaunched = Robolectric.buildActivity(Main.class).setup().get();
		key(unlaunched, KeyEvent.KEYCODE_BACK);
		assertTrue(shadowOf(unlaunched).isTaskMovedToBack());
		assertFalse(engine().contains("nativeBackPressed"));
	}

	@Test
	public void deviceFactsForTheEngine() throws IOException
	{
		// Set before launch() so the ID the engine receives is known.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		launch();
		GERenderer renderer = Main.m_GLView.m_Renderer;
		assertEngine("nativeSetDeviceID(a1b2, " + Build.MODEL + ")");
		// No storage broadcast has been sent yet, so both flags start false.
		assertEngine("nativeSetExternalStorageState(false, false)");
		assertEquals("1.0", main.GetAppVersion());
		assertEquals("1", main.GetAppVersionCode());
		BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"));
		// The first line of /proc/meminfo gives a size in kB as its second field, and times 1024
		// it gives bytes; for example 2048 kB becomes 2097152.
		assertEquals(Long.parseLong(meminfo.readLine().split("\\s+")[1]) * 1024, main.GetDeviceMemorySize());
		meminfo.close();
		assertEquals(main.getPackageCodePath(), main.GetAPKPathMain());
		// Version code 1 and the app's package give main.1.com.pridelin.app.obb.
		assertTrue(main.GetExpansionPathMain().endsWith("main.1.com.pridelin.app.obb"));
		String files = main.getFilesDir().getAbsolutePath();
		assertEquals(files, main.GetInternalStoragePathMain());
		// The SD card path and the app path both point to the internal files directory.
		assertEquals(files, renderer.GetSDCardPath());
		assertEquals(files, renderer.GetAppPath());
		assertEquals(main.getExternalFilesDir(null).getAbsolutePath(), renderer.GetExternalStoragePath());
		assertEquals("New message from the game", Main.GetLocalizedString(main, "NotificationTicker"));
		assertEquals("%s has played their turn", Main.GetLocalizedString(main, "notification.your.turn"));
		// A key with no string resource comes back unchanged.
		assertEquals("menu.none", Main.GetLocalizedString(main, "menu.none"));
		assertTrue(renderer.LowResCompensate());

		// Clearing the log leaves only the state that each storage broadcast produces.
		clearEngine();
		storage(Environment.MEDIA_MOUNTED, Intent.ACTION_MEDIA_MOUNTED);
		assertEngine("nativeSetExternalStorageState(true, true)");
		storage(Environment.MEDIA_REMOVED, Intent.ACTION_MEDIA_REMOVED);
		assertEngine("nativeSetExternalStorageState(false, false)");
	}

	@Test
	public void urlBrowserAndEmailStartTheirActivities()
	{
		launch();
		ViewManager views = ViewManager.getInstance();
		// A URL opened through ViewManager and one opened through the renderer both start an
		// ACTION_VIEW activity.
		views.viewURL("http://example.com/news");
		assertView("http://example.com/news");
		Main.m_GLView.m_Renderer.LaunchBrowser("http://example.com/shop");
		assertView("http://example.com/shop");

		// With the HTML flag, the body is sent as text/html and its text extra has the tags
		// stripped. Without it, the next mail is text/plain with the raw markup, and null
		// recipients leave out EXTRA_EMAIL.
		views.viewEmail(new String[] { "ann@mail.example" }, "Hi", "<b>Come</b> play", true);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Come play", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertArrayEquals(new String[] { "ann@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		views.viewEmail(null, "Hi", "<b>Come</b>", false);
		mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", mail.getType());
		assertEquals("<b>Come</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(mail.hasExtra(Intent.EXTRA_EMAIL));

		// With checkActivities on, a mail intent that no activity handles cannot start, so the
		// no-client toast path runs.
		shadowOf(main.getApplication()).checkActivities(true);
		views.viewEmail(null, "Hi", "Come", false);
		idle();
		assertEquals("No e-mail client installed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickedContactGivesItsEmailsAndPhones()
	{
		launch();
		// Registered under the contacts authority, so the pick result's contact URI is resolved by
		// the Contacts provider below.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ViewManager.getInstance().viewContacts();
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// The result URI ends in id 7, the contact that the provider fills with one e-mail and two
		// phones.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		assertEngine("nativeContactSelected([ann@mail.example], [555 0101, 555 0102])");

		ViewManager.getInstance().viewContacts();
		// A cancelled pick result carries no data and is reported as a cancellation.
		shadowOf(main).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEngine("nativeContactPickerCancelled()");
	}

	/** The contacts provider, holding contact 7 with two phones and one e-mail. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// Queries are answered by path suffix. Phone and e-mail queries list contact 7's rows
			// when args is null or its first value is "7", and are empty otherwise; any other path
			// gets one contact row with its id from the last segment and HAS_PHONE_NUMBER set to
			// 1.
			String path = uri.getPath();
			boolean contact7 = args == null || args[0].equals("7");
			if (path.endsWith("phones"))
			{
				return rows(ContactsContract.CommonDataKinds.Phone.NUMBER, contact7 ? new String[] { "555 0101", "555 0102" } : new String[0]);
			}
			if (path.endsWith("emails"))
			{
				return rows(ContactsContract.CommonDataKinds.Email.DATA, contact7 ? new String[] { "ann@mail.example" } : new String[0]);
			}
			MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
			contact.addRow(new Object[] { uri.getLastPathSegment(), 1 });
			return contact;
		}

		private static Cursor rows(String column, String[] values)
		{
			// Builds a one-column cursor with one row per value; an empty array gives a cursor
			// with no rows.
			MatrixCursor cursor = new MatrixCursor(new String[] { column });
			for (String value : values)
			{
				cursor.addRow(new Object[] { value });
			}
			return cursor;
		}

		/**
		 * The other operations store nothing and return true, null or 0.
		 */
		@Override
		public boolean onCreate() { return true; }
		@Override
		public String getType(Uri uri) { return null; }
		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private void assertView(String url)
	{
		// Takes the next started activity, so each call consumes one intent in start order.
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(url), view.getData());
	}

	private void later()
	{
		// Moves the main looper's clock forward 100 ms, running work posted with a delay up to
		// then.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private void battery(int status, int plugged)
	{
		// Level 45 of scale 100, so every battery broadcast reports 0.45 and only the status and
		// plug vary.
		main.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		idle();
	}

	private void storage(String state, String action)
	{
		// The state is set before the broadcast, so the receiver reads the new state when it runs.
		ShadowEnvironment.setExternalStorageState(state);
		// As Android sends them: the mount point is the intent's data.
		main.sendBroadcast(new Intent(action, Uri.fromFile(Environment.getExternalStorageDirectory())));
		idle();
	}
}
