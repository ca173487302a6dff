// Stand-in for Google Cloud Messaging (the push server's client): register hands out a new
// registration id on every call; messages are the intents that reach the app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class GoogleCloudMessaging
{
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging ms_instance = null;

	private String m_registrationID = null;

	private GoogleCloudMessaging()
	{
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if(ms_instance == null)
		{
			ms_instance = new GoogleCloudMessaging();
		}
		return ms_instance;
	}

	public synchronized String register(String projectID)
	{
		m_registrationID = projectID + ":" + UUID.randomUUID().toString();
		return m_registrationID;
	}

	public synchronized void unregister()
	{
		m_registrationID = null;
	}

	public void close()
	{
		synchronized(GoogleCloudMessaging.class)
		{
			if(ms_instance == this)
			{
				ms_instance = null;
			}
		}
	}

	public String getMessageType(Intent intent)
	{
		String messageType = intent.getStringExtra("message_type");

		return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
	}
}
