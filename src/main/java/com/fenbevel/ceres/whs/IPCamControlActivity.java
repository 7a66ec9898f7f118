/*
 * Offers no camera view handler: getCamViewHandler always gives null, so code posting camera
 * states must check for null first.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.os.Handler;

/**
 * The native camera control screen that Monitor reports camera states to. WHS shows cameras in
 * ActivityLiveView instead, so no such screen is ever shown and there is no handler.
 */
public class IPCamControlActivity extends Activity
{
	public static Handler getCamViewHandler()
	{
		return null;
	}
}
