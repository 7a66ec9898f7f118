package com.velvalia.app02hd;
import android.util.Log;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.velvalia.model.ModelHelper;

public class P2PDev {
	public static boolean ms_bNetworkAvailable = false;

	// for debug
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;

	String dev_id1 = "";
	String m_devID = "";

	public int m_nCurCamIndex = -1;

	byte m_nAVDataChannel = 1; // kind of AV stream: 1 live video, 3 playback, 4 download
	int m_nConnInfo = 5000;
	int m_nConnMode = -1;
	int mWaitTime_ms = 0;

	private ModelHelper mParam = null;

	boolean m_bStartAV = false;

	int m_handleSession = -1; // the session handle of connect ,return by PPPP_Connect()

	protected volatile boolean m_bAuthRespFromDev = false; // signal that the application has received authorization response from device
	volatile boolean m_bRunning = false;

	private ThreadConnect m_threadConnect = null;
	private ThreadStartAV m_threadStartAV = null;
	private ThreadRecvAVData m_threadRecvAVData = null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl = null;

	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;

// -------- thread: Start AV ------------------------------
	class ThreadStartAV extends Thread {
		boolean bStarting = true;
		int resolution = 0;
		boolean bAudio = false;
		int mConsumedRVDPAudioNotification = 0;

		public ThreadStartAV(int resolution, boolean bAudio, int rVDPAudio) {
			super();
			this.resolution = resolution;
			this.bAudio = bAudio;
			mConsumedRVDPAudioNotification = rVDPAudio;
		}

		@Override
		public void run() {
			super.run();

			m_bStartAV = true;

			// wait the receiver the Authorize response
			int nCount_10ms = 0;
			while (bStarting) {
				// Don't show any user interface or handle connect success or fail information if network is unavailable
				if (ms_bNetworkAvailable == false) {
					updateAVListenerInfo(5002, 0, 0);
					break;
				}
				if (m_bAuthRespFromDev)
					break; // authorization response received
				else if (m_handleSession >= 0) {
					// Once a session exists this skips both the sleep and the counter below, so
					// the wait then ends only on authorization, network loss or stopThread().
					continue; // connected, keep waiting for the authorization response
				}
				else if (m_nConnInfo > 5001 && m_nConnInfo <= 5005) {
					// exception break
					updateAVListenerInfo(m_nConnInfo, 0, 0);
					break;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// 1000 passes of 10 ms, about 10 s, while no session is open.
				if (++nCount_10ms >= 1000) {
					break;
				}
			}

			if (isAuthorized()) {
				synchronized (this) {
					// start ThreadRecvAVData
					if (m_threadRecvAVData == null) {
						m_threadRecvAVData = new ThreadRecvAVData();
						m_threadRecvAVData.start();
					}

					if (m_nAVDataChannel == 1) {
						// start video thread
						if (m_threadPlayVideo == null) {
							m_threadPlayVideo = new ThreadPlayVideo();
							m_threadPlayVideo.start();
						}
// start audio thread
						if (m_threadPlayAudio == null && bAudio) {
							m_threadPlayAudio = new ThreadPlayAudio();
							m_threadPlayAudio.start();
						}
					} else if (m_nAVDataChannel == 3) {
						// playback thread
						if (m_threadPlayVideo == null) {
							m_threadPlayVideo = new ThreadPlayVideo();
							m_threadPlayVideo.start();
						}
						if (m_threadPlayAudio == null) {
							m_threadPlayAudio = new ThreadPlayAudio();
							m_threadPlayAudio.start();
						}
					}
				} // end synchronized
				// Audio and video are requested on the live channel, and on any channel when the
				// model is below 4.
				if (m_nAVDataChannel == 1 || mParam.getModel() < 4) {
					if (bAudio) {
						// audio
						Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(
								m_nCurCamIndex, // Chn : Device's User Id Index
								0, // Chn : Audio Out Channel Index
								mConsumedRVDPAudioNotification);
						byte[] bytIOData = stIOCtrlAV.getBytes();
						sendIOCtrl(m_handleSession, 3, bytIOData, bytIOData.length, 4);
					}

					// video
					int nRet = sendIOCtrl_PlayVideo(m_nCurCamIndex, resolution, mConsumedRVDPAudioNotification);
					// A negative result is reported as 5005, with the return code passed along.
					if (nRet < 0) {
						m_nConnInfo = 5005;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
					}
				}

				// playback
				if (m_nAVDataChannel == 3) {
					sendIOCtrl_playback(0);
				} // if(m_nAVDataChannel == 3)

				// download
				if (m_nAVDataChannel == 4) {
					sendIOCtrl_download(0x10);
				}
			} else {
				// An open session without authorization reports 5001; no session reports 5005.
				if (m_handleSession >= 0) {
					m_nConnInfo = 5001;
				} else {
					m_nConnInfo = 5005;
				}
				updateAVListenerInfo(m_nConnInfo, 0, 0);
			} // if(isAuthorized())
			m_bStartAV = true;
			m_threadStartAV = null;
		}// run

		public void stopThread() {
			if (DEBUG)
				Log.v(TAG, "stopThread(): " + ThreadStartAV.this + " @ " + dev_id1);
			// This ends only the wait loop; run() still goes on to the authorization check, and
			// may start threads, before join() returns.
			bStarting = false;
			try {
				if (isAlive()) try {
					join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} catch(NullPointerException e) {
			}
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + "@" + Integer.toHexString(hashCode());
		}
	}

	class ThreadConnect extends Thread {
		public volatile boolean bManuReconnect = false;
		private boolean bRunningThread = true;

		@Override
		public void run() {
			super.run();

			int nCountConnect = 0;
			int nTIME_COUNT = 10;

			// while接收一下出错的时候的重连
			m_bRunning = true;
			do {
				if (m_handleSession >= 0) {
					// Keep-alive check every 10 × 500 ms = 5 s, cut short as soon as m_bRunning is
					// cleared.
					for (int ii = 0; ii < nTIME_COUNT && m_bRunning; ii++) {
						try {
							Thread.sleep(500); // 保活
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} // for

					// 停止运行或认证失败，退出
					if (!(m_bRunning) || (m_bAuthRespFromDev && !isAuthorized())) {
						break;
					}
				} else {
					// Cleared before every connect attempt so no state from a dropped session
					// survives.
					resetCameraParameters();
					resetAuthorizeStatus();

					m_nConnInfo = 5001;
					updateAVListenerInfo(5001, 0, 0);
					if (mWaitTime_ms > 0) // wait before connecting
					{
						try {
							Thread.sleep(mWaitTime_ms);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// start connect
					m_handleSession = PPPP_APIs.PPPP_Connect(m_devID, (byte) 1, 0);
					if (DEBUG)
						Log.d(TAG, "ThreadConnect.run(): m_devID=" + m_devID + ", m_handleSession=" + m_handleSession + " @ " + ThreadConnect.this);
					nCountConnect++;

					if (m_handleSession < 0) {
						boolean bBreak = false;
						// -4 and -8 map to 5003 and -6 to 5005, and all three end the loop; other
						// negative codes are reported as 5005 and retried.
						if (m_handleSession == -4 || m_handleSession == -8) {
							m_nConnInfo = 5003;
							bBreak = true;
						} else {
							m_nConnInfo = 5005;

							if (m_handleSession == -6)
								bBreak = true;
						}

						updateAVListenerInfo(m_nConnInfo, m_handleSession, 0);

						if (bBreak) //break while
						{
							break;
						}

						// 中断，再次连接
						if (nCountConnect >= 3)
							nTIME_COUNT = 120;
						for (int ii = 0; ii < nTIME_COUNT && m_bRunning; ii++) {
							// A manual reconnect request is used once and cuts the wait short.
							if (bManuReconnect) {
								bManuReconnect = false;
								break;
							}
							try {
								Thread.sleep(250); // 保活
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} // for

						// Goes straight to the loop condition, so stopThread() is honoured before
						// the next attempt.
						continue;
					} // if(m_handleSession < 0)
					else {
						nCountConnect = 0;
						nTIME_COUNT = 10;
					}

					st_PPPP_Session SInfo = new st_PPPP_Session();
					// m_nConnMode is updated only when the check succeeds; otherwise it keeps its
					// previous value.
					if (PPPP_APIs.PPPP_Check(m_handleSession, SInfo) == 0) {
						m_nConnMode = SInfo.getMode();
					}

					// Create IO Thread
					synchronized (this) {
						if (m_threadRecvIOCtrl == null) {
							m_threadRecvIOCtrl = new ThreadRecvIOCtrl();
							m_threadRecvIOCtrl.start();
						}
					}
				} // if(m_handleSession < 0) else
			} while (bRunningThread);

			m_threadConnect = null;

			if (DEBUG)
				Log.d(TAG, "ThreadConnect.run(): " + ThreadConnect.this + " will done! @ " + dev_id1);
		}


		public void stopThread() {
			// Only a flag; a sleep or PPPP_Connect() already under way finishes first.
			bRunningThread = false;
		}
	}


}
