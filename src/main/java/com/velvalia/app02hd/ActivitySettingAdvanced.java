/*
 * Shows one camera's two alert switches and sends changes to it. onCreate looks up the P2PDev by
 * the index extra, registers this screen as its IO-control listener and asks for the current
 * values. Each type-18 reply then refreshes both boxes from the values the P2PDev keeps, and
 * onDestroy unregisters the listener.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenbevel.ceres.whs.WHS;
import com.velvalia.app02shc.R;

/**
 * Advanced settings of the camera WHS.ms_devs[P2PDev_index], opened by WHS once the admin password
 * is accepted: the camera's e-mail alert and event notification switches (IOCTRL 17/18 to read
 * them, 13 and 15 to set them).
 */
public class ActivitySettingAdvanced extends Activity implements IRecvIOCtrlListener {
	private P2PDev m_cam = null;
	private CheckBox m_chkEmailAlert;
	private CheckBox m_chkEventNotify;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int index = getIntent().getIntExtra("P2PDev_index", -1);
		// A missing index (-1) or one outside WHS.ms_devs closes the screen before any view is
		// set, so m_cam stays null; the null check in onDestroy covers that path.
		if (index < 0 || index >= WHS.ms_devs.size()) {
			finish();
			return;
		}
		m_cam = WHS.ms_devs.get(index);

		setContentView(R.layout.activity_setting_advanced);
		((TextView) findViewById(R.id.txtAdvCamName)).setText(m_cam.getCam_name());
		m_chkEmailAlert = (CheckBox) findViewById(R.id.chkAdvEmailAlert);
		m_chkEventNotify = (CheckBox) findViewById(R.id.chkAdvEventNotify);
		showValues();

		View.OnClickListener onChange = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both boxes are sent as 1 or 0 on every click, so a click on one box also resends
				// the other's current state; the flag is false here and true, with zero bytes,
				// where the values are only asked for.
				m_cam.sendIOCtrl_on_off(false,
						(byte) (m_chkEmailAlert.isChecked() ? 1 : 0),
						(byte) (m_chkEventNotify.isChecked() ? 1 : 0));
				// read back what the camera keeps
				m_cam.sendIOCtrl_on_off(true, (byte) 0, (byte) 0);
			}
		};
		m_chkEmailAlert.setOnClickListener(onChange);
		m_chkEventNotify.setOnClickListener(onChange);

		// Registering before the request goes out means a reply that comes back at once is not
		// missed.
		m_cam.regRecvIOCtrlListener(this);
		m_cam.sendIOCtrl_on_off(true, (byte) 0, (byte) 0);
	}

	private void showValues() {
		m_chkEmailAlert.setChecked(m_cam.isEmailAlert());
		m_chkEventNotify.setChecked(m_cam.isEventNotify());
	}

	@Override
	public void onRecvIOCtrlData(int ioType, Object dev, byte[] data) {
		// IOCTRL 18 comes without data: P2PDev keeps the values
		if (ioType == 18) {
			// The boxes are set through runOnUiThread, so the callback may come from any thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showValues();
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		// Back reports RESULT_OK to the caller whatever was changed.
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		if (m_cam != null)
			m_cam.unregRecvIOCtrlListener(this);
		super.onDestroy();
	}
}
