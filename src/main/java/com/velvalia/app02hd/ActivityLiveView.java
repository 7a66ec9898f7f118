/*
 * Shows one camera's stream. onCreate reads the intent extras, attaches the view and hooks this
 * page to the P2PDev as its AV and IO-control listener, then calls startAV; onDestroy undoes each
 * of these steps. Status codes and IOCTRL 8 replies are shown in the status line through
 * showStatus. ms_self lets other code close the page through quit().
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fenbevel.ceres.whs.WHS;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.TouchedView;

/**
 * Live view (LiveViewType 1) and event playback (LiveViewType 2) of the camera WHS.ms_devs[index].
 * Frames are drawn by the TouchedView, which also sends PT commands on a swipe. Back stops the
 * streams and returns to WHS.
 */
public class ActivityLiveView extends Activity implements IAVListener, IRecvIOCtrlListener {
	private static final String TAG = "ActivityLiveView";

	/** PT mode byte that P2PDev.sendIOCtrl_PTAction_new sends (0, 1 or 2). */
	public static int i_onItem_PT = 0;
	/** The camera that WHS.Live_View opened for the Wi-Fi wizard. */
	public static P2PDev wizard_curCamera = null;

	/**
	 * Cleared in onDestroy only while it still points to this instance, so an older instance's
	 * destroy cannot clear a newer one.
	 */
	private static ActivityLiveView ms_self = null;

	private P2PDev m_cam = null;
	private TouchedView m_touchedView;
	private TextView m_txtStatus;
	private ToggleButton m_btnTalk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int index = getIntent().getIntExtra("index", -1);
		// A bad index finishes before m_cam is set, so onDestroy sees null and skips all teardown.
		if (index < 0 || index >= WHS.ms_devs.size()) {
			Log.e(TAG, "no camera at index " + index);
			finish();
			return;
		}
		ms_self = this;
		m_cam = WHS.ms_devs.get(index);
		// Without this extra the page plays live, and any value other than playback also takes the
		// live branch.
		int liveViewType = getIntent().getIntExtra("LiveViewType", P2PDev.AV_TYPE_REALAV);
		int camIndex = getIntent().getIntExtra("CamIndex", 0);
		long playbackTime = getIntent().getLongExtra("PlaybackTime", 0);

		setContentView(R.layout.activity_live_view);
		m_txtStatus = (TextView) findViewById(R.id.txtLiveStatus);
		m_touchedView = (TouchedView) findViewById(R.id.touchedView);
		ToggleButton btnAudio = (ToggleButton) findViewById(R.id.btnLiveAudio);
		m_btnTalk = (ToggleButton) findViewById(R.id.btnLiveTalk);
		findViewById(R.id.layoutLiveControls).setVisibility(
				getIntent().getBooleanExtra("show_sensor_conrol", false) ? View.VISIBLE : View.GONE);
		m_txtStatus.setText(m_cam.getCam_name());

		btnAudio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked)
					m_cam.audioStart();
				else
					m_cam.audioStop();
			}
		});
		m_btnTalk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if (isChecked)
					m_cam.intercomStart();
				else
					m_cam.intercomStop();
			}
		});

		// The view and both listeners are attached before startAV, so updates from the start of
		// the stream already have a receiver.
		m_touchedView.attachCamera(m_cam, 0);
		m_cam.regAVListener(this);
		m_cam.regRecvIOCtrlListener(this);
		m_cam.m_bEnterLiveView = true;
		if (liveViewType == P2PDev.AV_TYPE_PLAYBACK) {
			// ThreadStartAV sends IOCTRL 7 (play record, cmd 0) with this time once authorised.
			m_cam.setPlaybackEnd(false);
			// Playback passes false where live view passes true, so no audio is started with it.
			m_cam.startAV(P2PDev.AV_TYPE_PLAYBACK, camIndex, playbackTime, false, 0);
		} else {
			// video and audio; the audio button starts checked
			m_cam.startAV(P2PDev.AV_TYPE_REALAV, camIndex, 0, true, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Only the camera the wizard opened runs this step; any other camera just finishes.
		if (m_cam != null && m_cam == wizard_curCamera) {
			// Leaving the wizard's camera ends the wizard: WHS rejoins the saved Wi-Fi and hands
			// the camera to the page (message 100000, which then calls quit()).
			WHS.Wait();
			// Cleared so that a later live view of the same camera does not end the wizard again.
			wizard_curCamera = null;
		}
		setResult(RESULT_OK);
		finish();
	}

	/** Closes the live view that is shown, if any. */
	public static void quit() {
		// Copied to a local so that a destroy nulling ms_self between the check and the calls
		// cannot cause a null pointer.
		ActivityLiveView self = ms_self;
		if (self != null) {
			self.setResult(RESULT_OK);
			self.finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (m_cam != null) {
			// The intercom is stopped only if the talk toggle is on, and before the stream itself
			// stops.
			if (m_btnTalk.isChecked())
				m_cam.intercomStop();
			m_cam.stopAV();
			m_touchedView.deattachCamera();
			m_cam.unregAVListener(this);
			m_cam.unregRecvIOCtrlListener(this);
			m_cam.m_bEnterLiveView = false;
		}
		if (ms_self == this)
			ms_self = null;
		super.onDestroy();
	}

	private void showStatus(final String status) {
		// Callbacks may arrive off the UI thread, so runOnUiThread moves the TextView update onto
		// it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_txtStatus.setText(m_cam.getCam_name() + ": " + status);
			}
		});
	}

	@Override
	public void updateVFrame(Bitmap bmp, Object dev) {
		// drawn by the TouchedView, which is a listener of its own
	}

	@Override
	public void updateAVInfo(int codeInfo, Object dev, int errCode, int value) {
		// Playback end is handled first and shown with its own text.
		if (codeInfo == P2PDev.OM_IOCTRL_RECORD_PLAY_END) {
			showStatus(getString(R.string.live_playback_end));
			return;
		}
		String state = m_cam.getP2PDevStateStr(codeInfo, errCode);
		if (state != null)
			showStatus(state);
	}

	@Override
	public void updateAVInfo2(int codeInfo, Object dev, int videoInfo, int audioInfo) {
	}

	@Override
	public void onRecvIOCtrlData(int ioType, Object dev, byte[] data) {
		// IOCTRL 8: state of the play-record command
		if (ioType != 8 || data == null || data.length < Ex_IOCTRLPlayRecordResp.LEN_HEAD)
			return;
		int cmd = new Ex_IOCTRLPlayRecordResp(data, 0).getCmd();
		if (cmd == 4) {
			// end of the recording: the video thread drains its queue, then reports 5211
			m_cam.setPlaybackEnd(true);
		} else if (cmd == 240 || cmd == 241 || cmd == 255) {
			// These command values show the not-supported text, and any other value is ignored.
			showStatus(getString(R.string.live_playback_not_supported));
		}
	}
}
