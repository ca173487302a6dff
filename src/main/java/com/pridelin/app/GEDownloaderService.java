/*
 * Supplies the expansion-file downloader service with the licensing public key and salt, and names
 * the alarm receiver class it uses; each getter is an override called by the base
 * DownloaderService, and the first two also log under the ZEDFUNC tag.
 */
package com.pridelin.app;

import android.util.Log;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class GEDownloaderService extends DownloaderService
{
	public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	public static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	
	@Override
	public String getPublicKey()
	{
		Log.d("ZEDFUNC", "Returning public key");
		return BASE64_PUBLIC_KEY;
	}
	
	@Override
	public byte[] getSALT()
	{
		Log.d("ZEDFUNC", "Returning salt");
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName()
	{
		return GEAlarmReceiver.class.getName();
	}
}
