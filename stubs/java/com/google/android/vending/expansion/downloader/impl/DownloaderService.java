// Stand-in for the expansion-file downloader library's service: a download needs Google Play's
// licence, which the licence stand-in always refuses, so nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.vending.licensing.LicenseChecker;

public abstract class DownloaderService extends IntentService
{
	public DownloaderService()
	{
		super("DownloaderService");
	}

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	protected void onHandleIntent(Intent intent)
	{
		new LicenseChecker(this, getPublicKey()).checkAccess(new LicenseChecker.Callback()
		{
			@Override
			public void allow()
			{
				System.out.println("expansion download: licensed, but no download server can be reached");
			}

			@Override
			public void dontAllow()
			{
				System.out.println("expansion download: licence refused, nothing downloaded (salt " + getSALT().length + " bytes, alarm receiver " + getAlarmReceiverClassName() + ")");
			}
		});
	}
}
