/*
 * Forwards every launch to WHS and closes itself at once, so it never stays in the back stack.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: opens WHS, or brings it back to the front when it runs already.
 */
public class ActivitySplash extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, WHS.class);
		// If WHS already lives in the task, the screens above it close and that instance receives
		// the intent instead of a new one being made.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}
}
