/*
 * Takes two drawings: the first is held in mFirstPattern, a matching second is saved as the lock
 * pattern and closes the screen with RESULT_OK, and a different second discards the first.
 */
package com.fenbevel.gesturelock;


import com.velvalia.app02shc.R;

import java.util.List;

/**
 * @function    Pin lock setup: the pattern is drawn twice, then saved for LockActivity
 */
public class LockSetupActivity extends PatternActivity
{
	public static final String LOCK_PREFS = "gestrue_lock";
	public static final String LOCK_KEY = "lock_key";

	private String mFirstPattern = null;

	public LockSetupActivity()
	{
		super(R.string.lock_draw_pattern);
	}

	@Override
	public void onPatternDetected(List<LockPatternView.Cell> pattern)
	{
		String drawn = LockPatternView.patternToString(pattern);
		// Cleared at once so the grid is empty for the next drawing; the string was taken just
		// before.
		mPatternView.clearPattern();
		if (null == mFirstPattern)
		{
			mFirstPattern = drawn;
			mHint.setText(R.string.lock_draw_again);
		}
		else if (mFirstPattern.equals(drawn))
		{
			// commit writes synchronously, so the pattern is stored before the screen closes and
			// the lock checks can read it.
			getSharedPreferences(LOCK_PREFS, MODE_PRIVATE).edit().putString(LOCK_KEY, drawn).commit();
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			// start over with a new first pattern
			mFirstPattern = null;
			mHint.setText(R.string.lock_mismatch);
		}
	}
}
