// Stand-in for the ad network (interstitials and a "more apps" page): the network can't be reached
// here. It records interstitials by location, caches the "more apps" page when asked and shows it
// once from the cache, and prints one System.out line for each ad it shows or closes.
package com.ads;

import java.util.HashMap;

public class AdNetwork
{
	private final HashMap<Integer, Integer> m_interstitials = new HashMap<Integer, Integer>();
	private boolean m_bMoreAppsCached = false;
	private String m_showing = null;

	public void cacheMoreApps()
	{
		m_bMoreAppsCached = true;
	}

	public boolean hasMoreApps()
	{
		return m_bMoreAppsCached;
	}

	public boolean showMoreApps()
	{
		if (!m_bMoreAppsCached)
		{
			return false;
		}
		m_bMoreAppsCached = false;
		show("more apps");
		return true;
	}

	public void showInterstitial(int location)
	{
		Integer shown = m_interstitials.get(location);
		m_interstitials.put(location, shown == null ? 1 : shown + 1);
		show("interstitial " + location + " (" + m_interstitials.get(location) + " there)");
	}

	public boolean closeAd()
	{
		if (m_showing == null)
		{
			return false;
		}
		System.out.println("ads: closed " + m_showing);
		m_showing = null;
		return true;
	}

	private void show(String ad)
	{
		m_showing = ad;
		System.out.println("ads: showing " + ad);
	}
}
