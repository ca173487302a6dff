// Stand-in for the expansion-file downloader library's client side: starts the download service
// only while this version's main expansion file is missing from the OBB folder.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public class DownloaderClientMarshaller
{
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;

	public static int startDownloadServiceIfRequired(Context context, Intent intent, Class<?> serviceClass) throws PackageManager.NameNotFoundException
	{
		PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		File mainFile = new File(context.getObbDir(), "main." + info.versionCode + "." + context.getPackageName() + ".obb");

		if(mainFile.exists())
		{
			return NO_DOWNLOAD_REQUIRED;
		}

		context.startService(new Intent(context, serviceClass));
		return LVL_CHECK_REQUIRED;
	}
}
