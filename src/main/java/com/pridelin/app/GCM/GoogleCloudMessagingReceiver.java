/*
 * Forwards each broadcast to GoogleCloudMessagingIntentService under a wake lock. In an ordered
 * broadcast, an intent with a "text" extra is passed on with RESULT_OK. Any other intent is
 * forwarded, then cancelled and aborted, so no later receiver gets it.
 */
package com.pridelin.app.GCM;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pridelin.app.Logging.W3_Log;

public class GoogleCloudMessagingReceiver extends WakefulBroadcastReceiver
{
	private boolean bEnableLogging = true;

	private void LocalLog(final String message)
	{
		if (bEnableLogging)
		{
			W3_Log.Log(message);
		}
	}

	private void ProcessIntent(Context context, Intent intent)
	{
		LocalLog("ProcessIntent");
		if(context != null && intent != null)
		{
			// Points this same intent at the service, keeping its action and extras.
			ComponentName componentName = new ComponentName(context.getPackageName(), GoogleCloudMessagingIntentService.class.getName());
			intent.setComponent(componentName);

			// The service releases this wake lock with completeWakefulIntent.
			startWakefulService(context, intent);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		LocalLog("onReceive before if");
		if (intent.getExtras() != null && intent.getExtras().getString("text") != null)
		{
			if (isOrderedBroadcast())
			{
				LocalLog("onReceive passing on intent");
				//Pass on
				setResultCode(Activity.RESULT_OK);
			}
			else
			{
				ProcessIntent(context, intent);
			}
		}
		else
		{
			ProcessIntent(context, intent);
			setResultCode(Activity.RESULT_CANCELED);
			abortBroadcast();
			LocalLog("onReceive consumed intent");
		}
	}
}
