/*
 * Handles, on the IntentService worker thread, each intent that GoogleCloudMessagingReceiver
 * forwards: GCM registration results, local notifications scheduled by
 * GoogleCloudMessagingManager, server pushes, and clicks or dismissals of the notifications posted
 * here. A registration ID goes to the manager on the UI thread. Local and server requests become
 * one message key, parameter list, category and type. The message is then localized and filled in,
 * posted as a system notification unless the activity is created and running, and passed to native
 * code while the activity exists. A static vector keeps a pending count per category, and clicks
 * and deletes reset it.
 */
package com.pridelin.app.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelin.app.Logging.W3_Log;
import com.pridelin.app.Main;
import com.pridelin.app.R;

import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class GoogleCloudMessagingIntentService extends IntentService
{
	/**
	 * Runs when the class loads, so nativePushNotification is bound before any intent is handled.
	 */
	static
	{
		System.loadLibrary("Worms3Android");
	}

	/**
	 * Actions of the content and delete intents attached to posted notifications; the receiver
	 * sends them back here.
	 */
	private static final String ms_kNotificationClickedAction = "com.pridelin.app.Notification.Clicked";
	/**
	 * Base ID: category c posts under base + c, and the delete branch gets c back by subtracting
	 * the base.
	 */
	private static final int ms_kNotificationID = 1911671422;
	private static final String ms_kNotificationDeletedAction = "com.pridelin.app.Notification.Deleted";

	private native void nativePushNotification(int badgeNumber, int notificationType, String message, String args);

	// We may receive more than one notification type at a time, so we have to keep track of them with vectors of counts
	private static Vector<Integer> ms_notificationCounts = new Vector<Integer>(0);

	public GoogleCloudMessagingIntentService()
	{
		super("GoogleCloudMessagingIntentService");
	}

	/**
	 * Turns bad input into 0, so "abc" is logged and becomes category or type 0. Callers check for
	 * null before calling.
	 */
	private static int parseIntOrZero(String value)
	{
		try
		{
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e)
		{
			W3_Log.Log("Invalid notification value: " + value);
			return 0;
		}
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		super.onStartCommand(intent,  flags, startId);
		// Returns START_STICKY in place of the IntentService default, which is why onHandleIntent
		// must handle a null intent.
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A restart of the sticky service brings no intent, and so nothing to handle.
		if(intent == null)
		{
			return;
		}
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		ArrayList<String> parameters = new ArrayList<String>(0);
		boolean bCreateNotification = false;
		String message = null;
		String ticker = null;
		int badgeNumber = 0;
		int category = 0;
		int notificationType = 0;

		// An intent with no action or no extras skips every branch but still reaches
		// completeWakefulIntent.
		if(action != null && extras != null && !extras.isEmpty())
		{
			if( "com.google.android.c2dm.intent.REGISTRATION".equals(action) )
			{
				// Registration is dropped while the activity is absent, because setRegistrationID
				// relies on the manager's activity.
				if(Main.m_bActivityCreated && Main.App != null)
				{
					final String registrationID = extras.getString("registration_id");

					if(registrationID != null && !registrationID.isEmpty())
					{
						// Moves the work to the UI thread, so the manager state and its native
						// call are never touched from this worker thread.
						Main.App.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								GoogleCloudMessagingManager gcmMan = GoogleCloudMessagingManager.getInstance();
								W3_Log.Log("Received GCM registration, setting the registration id");
								gcmMan.setRegistrationID(registrationID);
							}
						});
					}
				}
			}
			else if( GoogleCloudMessagingManager.ms_kLocalNotificationAction.equals(action) )
			{
				// createNotification stores the type as a string, so it is parsed back here.
				String notificationTypeString = extras.getString("notificationType");

				W3_Log.Log("Local notification request.");
				message = extras.getString("message");
				ticker = extras.getString("ticker");
				category = extras.getInt("category", 0);
				if(notificationTypeString != null)
				{
					notificationType = parseIntOrZero(notificationTypeString);
				}

				// With no message, nothing is shown and native code is not told.
				if(message != null)
				{
					bCreateNotification = true;
				}
			}
			else if( ms_kNotificationClickedAction.equals(action))
			{
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

				Intent launchIntent = new Intent(this, Main.class);

				W3_Log.Log("Notification clicked.");

				launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

				startActivity(launchIntent);

				// A click clears every category: all notifications with a nonzero count are
				// cancelled and all counts are reset. Every content intent is the same, so a click
				// can't tell which category it came from.
				for(int i = 0; i < ms_notificationCounts.size(); i++ )
				{
					if(ms_notificationCounts.get(i) > 0)
					{
						notificationManager.cancel(ms_kNotificationID + i);
					}
					ms_notificationCounts.set(i, 0);
				}
			}
			else if( ms_kNotificationDeletedAction.equals(action))
			{
				int notificationID = extras.getInt("notificationID", 0);
				W3_Log.Log("Notification deleted.");

				// For example, ID base+3 gives category 3. IDs outside the vector's range are
				// ignored.
				category = notificationID - ms_kNotificationID;

				if(category >= 0 && category < ms_notificationCounts.size() )
				{
					ms_notificationCounts.set(category, 0);
				}
			}
			else if( "com.google.android.c2dm.intent.RECEIVE".equals(action))
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

				if( gcm != null)
				{
					String messageType = gcm.getMessageType(intent);

					// Other GCM message types are ignored.
					if( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
					{
						// Expects JSON like
						// {"badge":2,"alert":{"loc-key":"K","loc-args":["a","b"]}}, which gives
						// badgeNumber 2, message "K" and parameters [a, b].
						String data = extras.getString("aps");

						W3_Log.Log("Server notification request.");

						if(data != null)
						{
							try
							{
								JSONObject jsonData = new JSONObject(data);
								JSONObject jsonAlert = jsonData.getJSONObject("alert");
								// An alert may come without arguments.
								JSONArray jsonArgs = jsonAlert.optJSONArray("loc-args");

								// If we have a badge, grab the number from it
								if(jsonData.has("badge"))
								{
									badgeNumber = jsonData.getInt("badge");
								}

								message = jsonAlert.getString("loc-key");
								for(int i = 0; jsonArgs != null && i < jsonArgs.length(); i++)
								{
									parameters.add(jsonArgs.getString(i));
								}
							}
							catch(Exception e)
							{
								// If "alert" or "loc-key" is missing, message stays null and no
								// notification follows. An error while reading the arguments keeps
								// the message with only the arguments read so far.
								W3_Log.Log("Handle GCM message exception: " + e.toString());
							}

							if(message != null)
							{
								// Category and type come from the top-level extras as strings, not
								// from the JSON.
								String categoryValue = extras.getString("category");
								String typeValue = extras.getString("type");

								if(categoryValue != null)
								{
									category = parseIntOrZero(categoryValue);
								}
								if(typeValue != null)
								{
									notificationType = parseIntOrZero(typeValue);
								}

								ticker = Main.GetLocalizedString(this, "NotificationTicker");

								bCreateNotification = true;
							}
						}
					}
				}
			}
		}

		if( bCreateNotification )
		{
			final String INSERT_FIND = "%s";
			String message_insert = INSERT_FIND;
			W3_Log.Log("Handling notification");

			// Keeps the notification ID and the vector index at or above their base values.
			if(category < 0)
			{
				category = 0;
			}

			// Need to rebuild the message here naively as Android and iOS use different replacement arguments
			message = Main.GetLocalizedString(this, message);
			// Uses "%@" when the localized text has no "%s". Each parameter replaces the first
			// placeholder still left, so "Hi %@, %@" with [A, B] gives "Hi A, B". quoteReplacement
			// keeps any $ or \ in a parameter literal.
			if(!message.contains(INSERT_FIND))
			{
				message_insert = "%@";
			}

			for (int i = 0; i < parameters.size(); i++)
			{
				message = message.replaceFirst(message_insert, Matcher.quoteReplacement(parameters.get(i)));
			}

			// If we are currently running in foreground, there is no notification
			if(!Main.m_bActivityCreated || Main.App == null || Main.App.m_bPaused)
			{
				int notificationID = ms_kNotificationID + category;
				NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				// Every content intent has the same action and request code 0, so all of them
				// share one PendingIntent. Each delete intent uses its own notificationID as the
				// request code, so each keeps its own ID extra.
				Intent notificationIntent = new Intent(this, GoogleCloudMessagingReceiver.class).setAction(ms_kNotificationClickedAction);
				Intent notificationDeleteIntent = new Intent(this, GoogleCloudMessagingReceiver.class).setAction(ms_kNotificationDeletedAction).putExtra("notificationID", notificationID);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, 0);
				PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(this, notificationID, notificationDeleteIntent, 0);
				NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

				// Ensure we have a counter for this category and increment it
				if(ms_notificationCounts.size() <= category)
				{
					int newSize = category + 1;
					int oldSize = ms_notificationCounts.size();
					ms_notificationCounts.ensureCapacity(newSize);
					for(int i = oldSize; i < newSize; i++ )
					{
						ms_notificationCounts.add(0);
					}
					ms_notificationCounts.set(category, 1);
				}
				else
				{
					ms_notificationCounts.set(category, ms_notificationCounts.get(category) + 1);
				}

				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
				notificationBuilder.setSmallIcon(R.drawable.icon);
				// The title key includes the category, for example "NotificationTitle2".
				notificationBuilder.setContentTitle(Main.GetLocalizedString(this, "NotificationTitle" + String.valueOf(category)));
				notificationBuilder.setContentText(message);
				notificationBuilder.setTicker(ticker);
				// Repeated messages in one category replace the notification under one ID and show
				// the running count.
				notificationBuilder.setNumber(ms_notificationCounts.get(category));
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setContentIntent(pendingIntent);
				notificationBuilder.setDeleteIntent(pendingDeleteIntent);

				notificationManager.notify(notificationID, notificationBuilder.build());
			}

			// Pass the notification on to native code while the activity exists
			if(Main.m_bActivityCreated && Main.App != null)
			{
				String args = "";

				if(parameters.size() > 0)
				{
					// [a, b] becomes "a,b". With no parameters native code gets "".
					args = TextUtils.join(",", parameters.toArray(new String[0]));
				}

				// Copies into finals so the Runnable can capture them.
				final int finalBadge = badgeNumber;
				final int finalType = notificationType;
				final String finalMessage = message;
				final String finalArgs = args;

				Main.App.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						nativePushNotification(finalBadge, finalType, finalMessage, finalArgs);
					}
				});
			}
		}

		// Releases the wake lock that startWakefulService took in the receiver. It has to stay at
		// the end of every path that has an intent.
		GoogleCloudMessagingReceiver.completeWakefulIntent(intent);
	}
}
