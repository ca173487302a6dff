/*
 * Tests push registration, server messages, local notifications and the expansion downloader.
 * Robolectric records services that receivers start but doesn't run them, so runStartedService
 * pops the next started intent, checks its class, creates the service and calls onHandleIntent on
 * the test thread. Posted notifications are looked up by a fixed base id plus the category, and
 * registration ids are read back from the engine output. Local notifications use category 0 and
 * server messages use the category they carry.
 */
package com.pridelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.pridelin.app.GCM.GoogleCloudMessagingIntentService;
import com.pridelin.app.GCM.GoogleCloudMessagingManager;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class PushTest extends LaunchedGame
{
	/**
	 * Server-message payload: the expected engine line turns its loc-args into "<name> has played
	 * their turn", and the badge 3 comes first in nativePushNotification.
	 */
	private static final String APS = "{\"alert\":{\"loc-key\":\"notification.your_turn\",\"loc-args\":[\"Ca$h1\"]},\"badge\":3}";

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private String registered()
	{
		waitFor("nativeSetRegistrationID(");
		String e = engine();
		// 24 is the length of "nativeSetRegistrationID(", so i points at the id, which runs to the
		// next ')'; lastIndexOf picks the latest of several registrations.
		int i = e.lastIndexOf("nativeSetRegistrationID(") + 24;
		return e.substring(i, e.indexOf(')', i));
	}

	private void relaunch()
	{
		// The engine output is cleared so that registration lines from the previous launch can't
		// satisfy the next registered() call.
		controller.destroy();
		clearEngine();
		launch();
	}

	// Android runs the service that a receiver started: created, then onHandleIntent on its worker.
	private void runStartedService(Class<? extends Service> cls)
	{
		idle();
		Intent intent = shadowOf(app()).getNextStartedService();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		Service service = Robolectric.buildService(cls, intent).create().get();
		// onHandleIntent runs directly on the test thread, so its work is done when this returns.
		ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
	}

	private Notification serverMessage(String category)
	{
		// An ordered broadcast with the GCM receive action; type and category go in as string
		// extras, and the category also picks the notification id.
		app().sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("aps", APS).putExtra("type", "2").putExtra("category", category), null);
		runStartedService(GoogleCloudMessagingIntentService.class);
		// Returns null when the message posted nothing, as it does while Main is resumed.
		return notification(Integer.parseInt(category));
	}

	private Notification notification(int category)
	{
		// For example, category 1 is looked up as the base plus 1, and local notifications as the
		// base plus 0.
		return shadowOf((NotificationManager)app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1911671422 + category);
	}

	private void send(PendingIntent pendingIntent) throws Exception
	{
		pendingIntent.send();
		runStartedService(GoogleCloudMessagingIntentService.class);
	}

	private Notification fire(ScheduledAlarm alarm) throws Exception
	{
		send(alarm.operation);
		return notification(0);
	}

	@Test
	public void registrationIsStoredForThisVersionAndReused()
	{
		launch();
		String id = registered();
		// a registration of an older version is replaced by a new one
		main.getSharedPreferences("Main", Context.MODE_PRIVATE).edit().putInt("AppVersion", 0).commit();
		relaunch();
		String newId = registered();
		assertNotEquals(id, newId);
		assertEquals(1, main.getSharedPreferences("Main", Context.MODE_PRIVATE).getInt("AppVersion", 0));
		// this version's registration is passed on at once, without registering again
		relaunch();
		// No waitFor is needed: the stored id is passed on during launch's own looper drain.
		assertEngine("nativeSetRegistrationID(" + newId + ")");
	}

	@Test
	public void serverMessageReachesTheEngineAndNotifiesWhilePaused()
	{
		launch();
		// the start's expansion download is run in the downloader test
		shadowOf(app()).clearStartedServices();
		// While resumed, the message reaches the engine but no notification is shown; after the
		// pause it does both.
		assertNull(serverMessage("1"));
		assertEngine("nativePushNotification(3, 2, Ca$h1 has played their turn, Ca$h1)");
		controller.pause();
		clearEngine();
		Notification shown = serverMessage("1");
		assertEngine("nativePushNotification(3, 2, Ca$h1 has played their turn, Ca$h1)");
		assertEquals("Game news", shadowOf(shown).getContentTitle());
		assertEquals("Ca$h1 has played their turn", shadowOf(shown).getContentText());
		assertEquals(R.drawable.icon, shown.icon);
		// Android restarts the sticky service with no intent
		Service restarted = Robolectric.buildService(GoogleCloudMessagingIntentService.class).create().get();
		// The restarted service must cope with a null intent without throwing.
		ReflectionHelpers.callInstanceMethod(restarted, "onHandleIntent", ClassParameter.from(Intent.class, null));
	}

	@Test
	public void localNotificationFiresAndIsClickedOrDeleted() throws Exception
	{
		launch();
		// the start's expansion download is run in the downloader test
		shadowOf(app()).clearStartedServices();
		long now = System.currentTimeMillis();
		GoogleCloudMessagingManager.getInstance().createNotification(4, "Come back", "Ticker", 60);
		ScheduledAlarm alarm = shadowOf((AlarmManager)main.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// The delay argument is in seconds: 60 becomes an alarm at least 60000 ms ahead.
		assertTrue(alarm.triggerAtTime >= now + 60000);
		// Destroying Main first shows that the alarm posts the notification without a running game
		// and tells the engine nothing.
		controller.destroy();
		clearEngine();
		Notification shown = fire(alarm);
		assertEquals("Your turn", shadowOf(shown).getContentTitle());
		assertEquals("Come back", shadowOf(shown).getContentText());
		assertFalse(engine().contains("nativePushNotification"));
		// clicking starts Main and clears every count
		send(shown.contentIntent);
		assertEquals(Main.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		assertNull(notification(0));
		// The click reset the count, so the next firing is numbered 1 again.
		assertEquals(1, fire(alarm).number);
		// deleting a notification clears its own category only
		assertEquals(1, serverMessage("1").number);
		send(notification(1).deleteIntent);
		// Deleting category 1's notification resets only category 1, so the server message counts
		// from 1 again while category 0 goes on to 2.
		assertEquals(1, serverMessage("1").number);
		assertEquals(2, fire(alarm).number);
	}

	@Test
	public void startAndAlarmStartTheDownloaderOnlyWhileTheExpansionFileIsMissing() throws Exception
	{
		// An external storage dir lets the start hand the download to the downloader service.
		ShadowEnvironment.addExternalDir("sdcard");
		launch();
		runStartedService(GEDownloaderService.class);
		assertEngine("licence server: refused (key 22 characters)");
		assertEngine("nothing downloaded (salt 20 bytes, alarm receiver com.pridelin.app.GEAlarmReceiver)");
		app().sendBroadcast(new Intent(app(), GEAlarmReceiver.class));
		runStartedService(GEDownloaderService.class);
		// Once the expansion file exists in the OBB dir, neither a relaunch nor the alarm starts
		// the downloader again.
		File obb = new File(app().getObbDir(), "main.1.com.pridelin.app.obb");
		assertTrue(obb.createNewFile());
		relaunch();
		app().sendBroadcast(new Intent(app(), GEAlarmReceiver.class));
		idle();
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
