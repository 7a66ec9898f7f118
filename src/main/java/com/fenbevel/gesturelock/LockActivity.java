/*
 * Compares each drawn pattern's digit string with the one LockSetupActivity saved; a match closes
 * with RESULT_OK and the starting intent's extras, a miss clears the grid and shows a warning.
 */
package com.fenbevel.gesturelock;

import android.content.Intent;

import com.velvalia.app02shc.R;

import java.util.List;

/**
 * @function    Pin lock screen: closes only when the saved pattern is drawn
 */
public class LockActivity extends PatternActivity
{
	public LockActivity()
	{
		super(R.string.lock_enter_pattern);
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern)
	{
		String saved = getSharedPreferences(LockSetupActivity.LOCK_PREFS, MODE_PRIVATE)
				.getString(LockSetupActivity.LOCK_KEY, null);
		// With no pattern saved, saved is null and no drawing ever matches.
		if (LockPatternView.patternToString(pattern).equals(saved))
		{
			// a gateway unlock gets back the "did" and "pw" it was started with
			setResult(RESULT_OK, new Intent().putExtras(getIntent()));
			finish();
		}
		else
		{
			mPatternView.clearPattern();
			mHint.setText(R.string.lock_wrong_pattern);
		}
	}

	/**
	 * A lock started with extras closes on back with the default cancelled result; the one without
	 * extras sends the whole task back instead.
	 */
	@Override
	public void onBackPressed()
	{
		// the lock shown on return from the background is not left with back
		if (null == getIntent().getExtras())
			moveTaskToBack(true);
		else
			super.onBackPressed();
	}
}
