/*
 * Reads this app's own versionCode from the package manager and returns 0 if the package lookup
 * fails.
 */
package com.wz.wechatfilemanager.util;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class VersionHelper {
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
