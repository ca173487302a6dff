// Stand-in for the Facebook SDK 3 graph request: answered on the main thread from the session's user,
// friends and permissions; any other path is printed as "graph: <METHOD> <path> <params>" and answered with an id.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	private static int ms_lastID = 0;

	private final Session m_session;
	private final String m_graphPath;
	private final Bundle m_parameters;
	private final HttpMethod m_httpMethod;
	private final Callback m_callback;

	public Request(final Session session, final String graphPath, final Bundle parameters, final HttpMethod httpMethod, final Callback callback)
	{
		m_session = session;
		m_graphPath = graphPath;
		m_parameters = parameters != null ? parameters : new Bundle();
		m_httpMethod = httpMethod != null ? httpMethod : HttpMethod.GET;
		m_callback = callback;
	}

	/**
	 * Unlike the Facebook SDK, which sends the batch to the graph server in the background, this
	 * stub sends nothing over the network: one main-thread task answers each request from the
	 * session's own data and calls the callbacks in order.
	 */
	public static void executeBatchAsync(final Request... requests)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				for (Request request : requests)
				{
					request.m_callback.onCompleted(request.execute());
				}
			}
		});
	}

	private Response execute()
	{
		if (!m_session.isOpened())
		{
			return new Response(null, new FacebookRequestError(new FacebookException("session is not open")));
		}
		//The user's own id stands for "me".
		String userID = m_session.m_user.optString("id");
		String path = m_graphPath.startsWith(userID + "/") ? "me" + m_graphPath.substring(userID.length()) : m_graphPath;
		String permissionPrefix = "me/permissions/";
		Map<String, Object> answer = new HashMap<String, Object>();
		if (path.equals("me/permissions"))
		{
			answer.put("data", permissions(m_session.getPermissions(), "granted"));
		}
		else if (path.startsWith(permissionPrefix))
		{
			String permission = path.substring(permissionPrefix.length());
			answer.put("data", permissions(Collections.singletonList(permission), m_session.getPermissions().contains(permission) ? "granted" : "declined"));
		}
		else if (path.equals("me/friends"))
		{
			answer.put("data", m_session.m_friends);
		}
		else if (path.equals("me"))
		{
			for (String field : m_parameters.getString("fields", "id,name").split(","))
			{
				if (!m_session.m_user.isNull(field))
				{
					answer.put(field, m_session.m_user.opt(field));
				}
			}
		}
		else
		{
			Map<String, String> parameters = new TreeMap<String, String>();
			for (String key : m_parameters.keySet())
			{
				parameters.put(key, m_parameters.getString(key));
			}
			System.out.println("graph: " + m_httpMethod + " " + m_graphPath + " " + parameters);
			// Any other path is only printed and given a made-up id of the form userID_1, userID_2
			// and so on.
			answer.put("id", userID + "_" + ++ms_lastID);
		}
		return new Response(new GraphObject(new JSONObject(answer)), null);
	}

	private static JSONArray permissions(final List<String> names, final String status)
	{
		JSONArray data = new JSONArray();
		for (String name : names)
		{
			Map<String, Object> permission = new HashMap<String, Object>();
			permission.put("permission", name);
			permission.put("status", status);
			data.put(new JSONObject(permission));
		}
		return data;
	}
}
