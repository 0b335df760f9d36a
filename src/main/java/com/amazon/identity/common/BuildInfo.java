/*
 * Compares the version constant compiled into this code with the versionCode of the installed
 * package named by SSO_PACKAGE_NAME, and logs a warning when the installed one is newer. The
 * installed version is read only when that package is signed with the same certificate as the
 * calling app. Otherwise SSO_NOT_FOUND is returned and no comparison is made.
 */
package com.amazon.identity.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public final class BuildInfo
{
	public static final String SSO_PACKAGE_NAME = "com.amazon.sso";
	public static final int SSO_NOT_FOUND = -1;
	private static final int JAR_BUILD_VERSION = 74;
	private static final String TAG = BuildInfo.class.getName();

	private BuildInfo()
	{
	}

	public static void checkForStaleVersion(final Context context)
	{
		final int SSOVersion = BuildInfo.getSSOVersion(context);
		// With the compiled version 74, an installed versionCode of 80 logs the warning, while 74,
		// 60 or SSO_NOT_FOUND log nothing.
		if (SSOVersion != SSO_NOT_FOUND && BuildInfo.getVersion() < SSOVersion)
		{
			final String packageName = context.getPackageName();
			Log.w(TAG, String.format(
					"The current package (%s) was built with a stale version of SSO (%d) the current version is %d",
					packageName, BuildInfo.getVersion(), SSOVersion));
		}
	}

	public static int getVersion()
	{
		return JAR_BUILD_VERSION;
	}

	public static int getSSOVersion(final Context context)
	{
		int retVal = SSO_NOT_FOUND;

		final int signatureCheckResult = context.getPackageManager().checkSignatures(SSO_PACKAGE_NAME,
				context.getPackageName());

		if (signatureCheckResult == PackageManager.SIGNATURE_MATCH)
		{
			try
			{
				final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(SSO_PACKAGE_NAME, 0);
				// Reached only after a signature match; a lookup failure leaves retVal at
				// SSO_NOT_FOUND.
				retVal = packageInfo.versionCode;
			}
			catch (final PackageManager.NameNotFoundException e)
			{
				Log.v(TAG, "SSO cannot be found because it is not installed");
			}
		}

		return retVal;
	}
}
