/*
 * A caller starts it through the static startActivityForResult with its own request code; onCreate
 * hands the permissions to the system dialog, and the grant results are folded into one result
 * code returned to the caller before the screen closes.
 */
package com.fenbevel.ceres.whs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

/**
 * @function    Asks for the permissions it is given; result 0 when all are granted, 1 when one is refused
 */
public class PermissionsActivity extends AppCompatActivity
{
	public static final int PERMISSIONS_GRANTED = 0;
	public static final int PERMISSIONS_DENIED = 1;

	private static final String EXTRA_PERMISSIONS = "permissions";
	private static final int PERMISSION_REQUEST_CODE = 0;

	public static void startActivityForResult(Activity activity, int requestCode, String... permissions)
	{
		Intent intent = new Intent(activity, PermissionsActivity.class);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Request code 0 only links this request to onRequestPermissionsResult; the caller's own
		// code travels with the activity result.
		ActivityCompat.requestPermissions(this,
				getIntent().getStringArrayExtra(EXTRA_PERMISSIONS), PERMISSION_REQUEST_CODE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		int result = PERMISSIONS_GRANTED;
		// Any refused permission makes the result 1; an empty grantResults leaves it at 0.
		for (int grant : grantResults)
		{
			if (grant != PackageManager.PERMISSION_GRANTED)
				result = PERMISSIONS_DENIED;
		}
		setResult(result);
		finish();
	}
}
