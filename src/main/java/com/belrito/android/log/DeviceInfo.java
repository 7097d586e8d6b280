package com.belrito.android.log;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device and app version text for user agents and the version label.
 */
public class DeviceInfo {

	/** For example "samsung SM-G950F; Android 9; 1.2.3". */
	public static String getDeviceDescription(Context context) {
		return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; "
				+ getAppVersion(context);
	}

	/** The app's versionName, or "" if the package cannot be read. */
	public static String getAppVersion(Context context) {
		try {
			// versionName is null when the manifest sets none.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Logged rather than thrown, so callers get "" instead of an exception.
			AppLogger.logException("DeviceInfo", e.getMessage(), e);
			return "";
		}
	}
}
