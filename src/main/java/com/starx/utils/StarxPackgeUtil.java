/*
 * Reads the version name of any installed package by name through the package manager, with flag 0
 * asking for no extra details.
 */
package com.starx.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class StarxPackgeUtil {

	/** The versionName of the installed package, or "" when it is not found. */
	public static String getVerName(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
