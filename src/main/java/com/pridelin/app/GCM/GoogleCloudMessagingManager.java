/*
 * Keeps one shared instance that holds the activity, tracks the GCM registration ID and schedules
 * local notifications through AlarmManager. initialize has to come first, because it stores the
 * activity and records whether Play Services is available. initiateRegistration compares the ID
 * that native code stores and the app version saved in SharedPreferences with the current version;
 * if either is missing or stale, it registers in the background. The result, or a registration
 * broadcast handled by the intent service, goes through setRegistrationID, which accepts only the
 * first ID, passes it to native code and saves the version. deinitialize closes GCM and drops the
 * activity.
 */
package com.pridelin.app.GCM;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pridelin.app.Logging.W3_Log;
import com.pridelin.app.Main;

import java.util.Calendar;

public class GoogleCloudMessagingManager
{
	private static final String ms_kAPIProjectID = "YOUR_GCM_PROJECT_ID";
	/**
	 * A fixed request code makes every createNotification call reuse one PendingIntent, so a new
	 * alarm replaces the pending one and FLAG_UPDATE_CURRENT refreshes its extras.
	 */
	private static final int ms_kCreateNotificationID = -1054379535;
	public static final String ms_kLocalNotificationAction = "com.pridelin.app.LocalNotification";

	/**
	 * Created on first request, with no synchronization.
	 */
	private static GoogleCloudMessagingManager ms_instance = null;

	private Activity m_activity = null;
	private String m_registrationID = null;
	private boolean m_bGPSDKAvailable = false;

	private GoogleCloudMessagingManager()
	{
	}

	/**
	 * Returns versionCode, or 0 when there is no activity or the lookup fails.
	 */
	private int getAppVersion()
	{
		int packageVersion = 0;

		if(m_activity != null)
		{
			try
			{
				PackageManager pkgManager = m_activity.getPackageManager();
				PackageInfo pkgInfo = pkgManager.getPackageInfo(m_activity.getPackageName(), 0);

				packageVersion = pkgInfo.versionCode;
			}
			catch(Exception e)
			{
				W3_Log.Log(e.toString());
			}
		}

		return packageVersion;
	}

	/**
	 * Ignores the call while an ID is already held; initiateRegistration clears the ID before it
	 * registers again. The preferences file name must match the one in initiateRegistration, or
	 * the saved version is never found.
	 */
	protected void setRegistrationID(String regID)
	{
		if( m_registrationID == null || m_registrationID.isEmpty() )
		{
			m_registrationID = regID;
			nativeSetRegistrationID(m_registrationID);

			try
			{
				SharedPreferences prefs = m_activity.getSharedPreferences(m_activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();

				int versionCode = getAppVersion();

				editor.putInt(Main.PROPERTY_APP_VERSION, versionCode);
				editor.commit();
			}
			catch( Exception e )
			{
				// The ID has already reached native code by the time any exception from the
				// preferences write is logged here.
				W3_Log.Log("Set registration id exception: " + e.toString());
			}
		}
	}

	public static GoogleCloudMessagingManager getInstance()
	{
		if(ms_instance == null)
		{
			ms_instance = new GoogleCloudMessagingManager();
		}
		return ms_instance;
	}

	/**
	 * Only the first call has any effect until deinitialize clears the activity. The availability
	 * flag is not reset by deinitialize.
	 */
	public void initialize(Activity activity)
	{
		if(m_activity == null)
		{
			int resultCode;

			resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
			m_activity = activity;

			if(resultCode == ConnectionResult.SUCCESS)
			{
				m_bGPSDKAvailable = true;
			}
		}
	}

	public void deinitialize()
	{
		if(m_activity != null)
		{
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(m_activity);

			if(gcm != null)
			{
				gcm.close();
			}

			m_activity = null;
		}
	}

	public void initiateRegistration()
	{
		if(m_bGPSDKAvailable && m_activity != null)
		{
			SharedPreferences prefs = m_activity.getSharedPreferences(m_activity.getClass().getSimpleName(), Context.MODE_PRIVATE);
			// The MIN_VALUE default never matches a real version, so a missing entry forces
			// registration. Likewise a stored 5 against a current 6 forces it.
			int registrationVersion = prefs.getInt(Main.PROPERTY_APP_VERSION, Integer.MIN_VALUE);
			int appVersion = getAppVersion();

			m_registrationID = nativeGetRegistrationID();

			if( m_registrationID == null || m_registrationID.isEmpty() || registrationVersion != appVersion)
			{
				// Cleared so that setRegistrationID will accept the new ID.
				m_registrationID = null;
				// false means register.
				RegistrationAction action = new RegistrationAction(ms_kAPIProjectID, false);
				action.execute();
			}
			else
			{
				nativeSetRegistrationID(m_registrationID);
			}
		}
	}

	/**
	 * Category is always 0 here, and the type goes as a string that the service parses back. The
	 * time is now plus the delay, so 3600 fires an hour later. RTC_WAKEUP wakes the device.
	 */
	public void createNotification(int notificationType, String message, String ticker, int delayInSeconds)
	{
		if(m_activity != null && message != null)
		{
			AlarmManager alarmService = (AlarmManager)m_activity.getSystemService(Context.ALARM_SERVICE);
			Calendar calendar = Calendar.getInstance();
			Intent intent = new Intent(m_activity, GoogleCloudMessagingReceiver.class);
			intent.putExtra("notificationType", String.valueOf(notificationType));
			intent.putExtra("message", message);
			intent.putExtra("ticker", ticker);
			intent.putExtra("category", 0);
			intent.setAction(ms_kLocalNotificationAction);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(m_activity, ms_kCreateNotificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			calendar.setTimeInMillis(System.currentTimeMillis());

			// Add the delay
			calendar.add(Calendar.SECOND, delayInSeconds);

			// Schedule the notification
			alarmService.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
		}
	}

	private native String nativeGetRegistrationID();
	private native void nativeSetRegistrationID(String registrationID);

	/**
	 * The constructor flips bUnregister, so true means unregister. The inner m_registrationID
	 * hides the manager's field and holds the result until onPostExecute.
	 */
	private class RegistrationAction extends AsyncTask<Void, Void, Boolean>
	{
		private String m_projectID = null;
		private String m_registrationID = null;
		private boolean m_isRegisterAction = false;

		public RegistrationAction(String projectID, boolean bUnregister)
		{
			m_projectID = projectID;
			m_isRegisterAction = !bUnregister;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			if(result.equals(Boolean.TRUE))
			{
				// The activity is gone when the manager was deinitialized meanwhile.
				if(m_isRegisterAction && m_registrationID != null && m_activity != null)
				{
					m_activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							W3_Log.Log("Background task finished, setting the GCM registration id");

							GoogleCloudMessagingManager.this.setRegistrationID(m_registrationID);
						}
					});
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean bSuccess = false;

			try
			{
				// Reads the activity on the background thread. If it was dropped in the meantime,
				// the exception is caught and the task returns false.
				GoogleCloudMessaging googleCloudMessaging = GoogleCloudMessaging.getInstance(m_activity.getApplicationContext());

				if( googleCloudMessaging != null)
				{
					if(m_isRegisterAction)
					{
						// A blocking network call, which is why it runs in doInBackground.
						m_registrationID = googleCloudMessaging.register(m_projectID);

						bSuccess = true;
					}
					else
					{
						googleCloudMessaging.unregister();

						bSuccess = true;
					}
				}
			}
			catch( Exception e )
			{
				W3_Log.Log("Google Cloud Messaging exception: " + e.toString());
			}

			return bSuccess;
		}
	}
}
