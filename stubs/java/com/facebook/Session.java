// Stand-in for the Facebook SDK 3 session: its login and permission screens are activities started for a
// result, and their answer (the user and friends that the login screen returns) opens the session.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest
	{
		private final Activity m_activity;
		private StatusCallback m_callback = null;
		private List<String> m_permissions = null;
		private int m_requestCode = 0;

		public OpenRequest(final Activity activity)
		{
			m_activity = activity;
		}

		public void setCallback(final StatusCallback callback)
		{
			m_callback = callback;
		}

		public void setPermissions(final List<String> permissions)
		{
			m_permissions = permissions;
		}

		public void setLoginBehavior(final SessionLoginBehavior behavior)
		{
			//The one login screen serves every behaviour.
		}

		public void setRequestCode(final int requestCode)
		{
			m_requestCode = requestCode;
		}
	}

	public static class NewPermissionsRequest extends OpenRequest
	{
		public NewPermissionsRequest(final Activity activity, final List<String> permissions)
		{
			super(activity);
			setPermissions(permissions);
		}
	}

	public static class Builder
	{
		private String m_applicationId = null;

		/**
		 * The context is ignored, so the application id stays null unless setApplicationId is
		 * called; the Facebook SDK reads a missing id from the app's manifest metadata.
		 */
		public Builder(final Context context)
		{
		}

		public void setApplicationId(final String applicationId)
		{
			m_applicationId = applicationId;
		}

		public Session build()
		{
			return new Session(m_applicationId);
		}
	}

	private static Session ms_activeSession = null;

	private final String m_applicationId;
	private final List<StatusCallback> m_callbacks = new ArrayList<StatusCallback>();
	private SessionState m_state = SessionState.CREATED;
	private OpenRequest m_pendingRequest = null;
	final List<String> m_permissions = new ArrayList<String>();
	JSONObject m_user = null;
	JSONArray m_friends = null;

	private Session(final String applicationId)
	{
		m_applicationId = applicationId;
	}

	public static Session getActiveSession()
	{
		return ms_activeSession;
	}

	public static void setActiveSession(final Session session)
	{
		ms_activeSession = session;
	}

	public SessionState getState()
	{
		return m_state;
	}

	public boolean isOpened()
	{
		return m_state == SessionState.OPENED || m_state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public List<String> getPermissions()
	{
		return m_permissions;
	}

	/**
	 * No state is checked here, whereas the Facebook SDK throws UnsupportedOperationException when
	 * a session that is no longer newly created is opened again.
	 */
	public void openForRead(final OpenRequest request)
	{
		m_callbacks.add(request.m_callback);
		changeState(SessionState.OPENING, null, null);
		startScreen("com.facebook.LOGIN", request);
	}

	public void requestNewReadPermissions(final NewPermissionsRequest request)
	{
		startScreen("com.facebook.READ_PERMISSIONS", request);
	}

	public void requestNewPublishPermissions(final NewPermissionsRequest request)
	{
		startScreen("com.facebook.PUBLISH_PERMISSIONS", request);
	}

	/**
	 * The screen's answer: RESULT_OK grants the requested permissions (and at login gives the user with
	 * id, name, email and the friends as the parallel arrays friend_ids and friend_names).
	 */
	public boolean onActivityResult(final Activity activity, final int requestCode, final int resultCode, final Intent data)
	{
		OpenRequest request = m_pendingRequest;
		if (request == null || request.m_requestCode != requestCode)
		{
			return false;
		}
		m_pendingRequest = null;
		boolean bGranted = resultCode == Activity.RESULT_OK;
		if (bGranted)
		{
			m_permissions.addAll(request.m_permissions);
		}
		if (m_state == SessionState.OPENING)
		{
			if (bGranted)
			{
				readUser(data);
			}
			changeState(bGranted ? SessionState.OPENED : SessionState.CLOSED_LOGIN_FAILED, null, null);
		}
		else if (bGranted)
		{
			changeState(SessionState.OPENED_TOKEN_UPDATED, request.m_callback, null);
		}
		else
		{
			//Refused: the session stays as it is, and its callbacks and the request's hear of the cancel.
			changeState(m_state, request.m_callback, new FacebookException("permission request cancelled"));
		}
		return true;
	}

	public void close()
	{
		changeState(SessionState.CLOSED, null, null);
	}

	public void closeAndClearTokenInformation()
	{
		m_permissions.clear();
		m_user = null;
		m_friends = null;
		close();
	}

	private void startScreen(final String action, final OpenRequest request)
	{
		m_pendingRequest = request;
		Intent intent = new Intent(action);
		intent.putExtra("app_id", m_applicationId);
		intent.putExtra("permissions", request.m_permissions.toArray(new String[0]));
		request.m_activity.startActivityForResult(intent, request.m_requestCode);
	}

	private void readUser(final Intent data)
	{
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", data.getStringExtra("id"));
		user.put("name", data.getStringExtra("name"));
		user.put("email", data.getStringExtra("email"));
		m_user = new JSONObject(user);

		String[] ids = data.getStringArrayExtra("friend_ids");
		String[] names = data.getStringArrayExtra("friend_names");
		m_friends = new JSONArray();
		for (int i = 0; ids != null && i < ids.length; ++i)
		{
			Map<String, Object> friend = new HashMap<String, Object>();
			friend.put("id", ids[i]);
			friend.put("name", names[i]);
			m_friends.put(new JSONObject(friend));
		}
	}

	/**
	 * Callbacks run at once on the caller's thread, so the OPENING callback of openForRead fires
	 * before the login screen starts; the Facebook SDK posts state changes to a handler instead.
	 */
	private void changeState(final SessionState state, final StatusCallback requestCallback, final Exception exception)
	{
		m_state = state;
		for (StatusCallback callback : m_callbacks)
		{
			callback.call(this, state, exception);
		}
		if (requestCallback != null && !m_callbacks.contains(requestCallback))
		{
			requestCallback.call(this, state, exception);
		}
	}
}
