/*
 * onStop notes that the app's process has left the foreground while the lock is on; the next
 * onResume clears the note and opens LockActivity with no extras, which LockActivity treats as the
 * lock that back cannot leave. Switching between the app's own screens keeps the process in the
 * foreground, so only leaving the app triggers the lock.
 */
package com.fenbevel.ceres.whs;

import android.app.ActivityManager;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.fenbevel.gesturelock.LockActivity;
import com.fenbevel.gesturelock.LockSetupActivity;

/**
 * @function    Base of the native screens: shows the pin lock when the app comes back from the
 *              background, by the rule of WHS.onStop / WHS.onResume
 */
public class CheckPinlockActivity extends AppCompatActivity
{
	private boolean mRunInBackground = false;

	@Override
	protected void onResume()
	{
		super.onResume();
		if (mRunInBackground && isPinlockOn())
		{
			mRunInBackground = false;
			startActivity(new Intent(this, LockActivity.class));
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (isPinlockOn() && !isInForeground())
			mRunInBackground = true;
	}

	// pin lock enabled and a pattern saved
	private boolean isPinlockOn()
	{
		// Both a "yes" in the "gateway" preferences and a saved pattern are needed; a missing
		// value on either side counts as off.
		return getSharedPreferences("gateway", MODE_PRIVATE).getString("pinlock_enable", "no").equals("yes")
				&& null != getSharedPreferences(LockSetupActivity.LOCK_PREFS, MODE_PRIVATE)
						.getString(LockSetupActivity.LOCK_KEY, null);
	}

	private boolean isInForeground()
	{
		ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// getRunningAppProcesses may give null, which is read as not in the foreground.
		if (null != am.getRunningAppProcesses())
		{
			for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses())
			{
				if (info.processName.equals(getPackageName())
						&& info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					return true;
			}
		}
		return false;
	}
}
