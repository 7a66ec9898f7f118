/*
 * Sets up the shared layout for both lock screens and registers the activity as the grid's
 * listener, so each drawing reaches the subclass's onPatternDetected; the subclass passes the
 * string resource for the first hint through the constructor.
 */
package com.fenbevel.gesturelock;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velvalia.app02shc.R;

/**
 * The screen of LockSetupActivity and LockActivity: a hint above the pattern grid.
 */
abstract class PatternActivity extends AppCompatActivity implements LockPatternView.OnPatternListener
{
	protected TextView mHint = null;
	protected LockPatternView mPatternView = null;
	private final int mFirstHint;

	PatternActivity(int firstHint)
	{
		mFirstHint = firstHint;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gesture_lock);
		// mHint and mPatternView stay null until here, so subclasses may use them only from
		// pattern callbacks.
		mHint        = (TextView)findViewById(R.id.lock_hint);
		mPatternView = (LockPatternView)findViewById(R.id.lock_pattern);
		mPatternView.setOnPatternListener(this);
		mHint.setText(mFirstHint);
	}
}
