/*
 * Checks permissions against the app's state and answers true as soon as one is not granted; an
 * empty list answers false.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells whether runtime permissions are still to be granted.
 */
public class PermissionsChecker
{
	private final Context mContext;

	public PermissionsChecker(Context context)
	{
		// The application context is kept, so the checker holds no reference to a screen.
		mContext = context.getApplicationContext();
	}

	public boolean lacksPermissions(String... permissions)
	{
		for (String permission : permissions)
		{
			if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED)
				return true;
		}
		return false;
	}
}
