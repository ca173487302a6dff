// Stand-in for the game's analytics service (events, currency, server-side configuration, in-game
// notifications): the server can't be reached here. Each application has one; it prints one
// System.out line for each event, currency update and notification request it receives, and its
// configuration is empty until a test's own call sets a value.
package com.analytics;

import android.content.Context;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public class AnalyticsService
{
	private static final WeakHashMap<Context, AnalyticsService> ms_services = new WeakHashMap<Context, AnalyticsService>();

	private final TreeMap<String, String> m_configuration = new TreeMap<String, String>();

	public static AnalyticsService getInstance(Context context)
	{
		Context application = context.getApplicationContext();
		if (!ms_services.containsKey(application))
		{
			ms_services.put(application, new AnalyticsService());
		}
		return ms_services.get(application);
	}

	public void registerEvent(String eventID, String... params)
	{
		System.out.println("analytics: event " + eventID + " " + Arrays.toString(params));
	}

	public void updateCurrency(int currencyType, int quantity)
	{
		System.out.println("analytics: currency " + currencyType + " " + quantity);
	}

	public void displayNotification()
	{
		System.out.println("analytics: display notification");
	}

	public Map<String, String> getConfiguration()
	{
		return m_configuration;
	}

	/** A test's own call: the server sends a configuration value. */
	public void setValue(String key, String value)
	{
		m_configuration.put(key, value);
	}
}
