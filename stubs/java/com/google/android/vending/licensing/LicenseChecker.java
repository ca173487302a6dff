// Stand-in for Google Play's licensing server and its client library: the server can't be
// reached here, and this stand-in always refuses.
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	public interface Callback
	{
		void allow();
		void dontAllow();
	}

	private final String m_publicKey;

	public LicenseChecker(Context context, String publicKey)
	{
		m_publicKey = publicKey;
	}

	/**
	 * Asks the licence server for this app. No key, setting or caller makes it answer allow.
	 */
	public void checkAccess(Callback callback)
	{
		System.out.println("licence server: refused (key " + m_publicKey.length() + " characters)");
		callback.dontAllow();
	}
}
