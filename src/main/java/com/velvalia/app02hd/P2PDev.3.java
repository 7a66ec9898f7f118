package com.velvalia.app02hd;

import android.util.Log;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.pppp_api.PPPP_APIs;
import java.io.File;
import java.util.Arrays;

/*
 * Manages the P2P connection to a camera device: session, audio/video streams,
 * playback and download, intercom and manual recording.
 */
public class P2PDev {
	public static String str_log;

	String dev_id1="";
	String m_devID = "";
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());

	private boolean DEBUG = false;

	public int m_nCurCamIndex = -1; // current camera index
	long m_playbackUTCTime = 0; // UTC time of current playback

	byte m_nAVDataChannel = 1; // real video/audio:1, playback:3, download(file):4

	int mWaitTime_ms = 0;

	protected volatile boolean m_bPlaybackPause = false;
	volatile boolean m_bGetRealPic = false;

	volatile boolean enableAES = true;

	// Status variables
	boolean m_bStartAV = false; // Start A/V thread!
	int m_handleSession = -1; // If connected!

	static public boolean ms_bNetworkAvailable = false;

	volatile boolean m_bRunning = false;

	private ThreadConnect m_threadConnect = null;
	private ThreadStartAV m_threadStartAV = null;
	private ThreadRecvAVData m_threadRecvAVData = null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl = null;
	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	private ThreadDownload m_threadDownload = null;
	private ThreadIntercom m_threadIntercom = null;

	// Real-Time-Receive Audio and Video Data
	protected FIFO m_fifoVideo = new FIFO();
	public static FIFO m_fifoAudio = new FIFO();

	// for download
	protected FIFO m_fifoFile = new FIFO();
	
	protected int downloadPercent = 0;
	public String save_videoName = null;

	// Packet layout: 20-byte header (length, stream type, command, data size) followed by the data
	private int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] pIOData, int nIODataSize, int nStreamIOType) {
		int nRet;
		if (nIODataSize >= 0 && nIOCtrlType >= 0) {
			// Returns -5001 when isAuthorized() is false, unless the stream type is 1. Negative
			// sizes or command codes return -5000 before anything is sent.
			if (nStreamIOType != 1 && !isAuthorized()) {
				nRet = -5001;
			} else {
				int nSize = nIODataSize + 20;
				byte[] packet = new byte[nSize];
				Arrays.fill(packet, (byte) 0);
				byte[] byt = Packet.intToByteArray_Little(nIODataSize + 16);
				System.arraycopy(byt, 0, packet, 0, 4);
				packet[3] = (byte) nStreamIOType;
				packet[4] = (byte) nIOCtrlType;
				packet[5] = (byte) (nIOCtrlType >>> 8);
				if (pIOData != null) {
					// Only the low 16 bits of the data size go into bytes 6-7. With null data the
					// size stays 0, but the packet still reserves nIODataSize bytes after the
					// header.
					packet[6] = (byte) nIODataSize;
					packet[7] = (byte) (nIODataSize >>> 8);
					System.arraycopy(pIOData, 0, packet, 20, nIODataSize);
				}
				// With enableAES set, every stream type except 1 is encrypted, header included.
				if (enableAES && nStreamIOType != 1) {
					EncryptPacket(packet, nSize);
				}
				nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 0, packet, nSize);
				Log.d(TAG, "sendIOCtrl(): nRet=" + nRet + ", handleSession=" + handleSession
						+ ", nStreamIOType=" + nStreamIOType + ", nIOCtrlType=0x" + Integer.toHexString(nIOCtrlType));
			}
		} else {
			nRet = -5000;
		}
		return nRet;
	}

	/**
	 * Sends on channel 2 with stream type 3 and command bytes 0/5. Unlike sendIOCtrl, the data
	 * size goes into bytes 12-15 and the packet is always encrypted. With null data nothing is
	 * written and -1 is returned.
	 */
	private int sendAudioDataToDevice(int handleSession, byte[] pData, int nDataSize, int audioPara, byte flag) {
		int nRet = -1;
		int nSize = nDataSize + 20;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte) 0);
		byte[] byt = Packet.intToByteArray_Little(nDataSize + 16);
		System.arraycopy(byt, 0, packet, 0, 4);
		packet[3] = 3;
		if (pData != null) {
			packet[4] = (byte) 0;
			packet[5] = (byte) 5;
			packet[7] = flag;
			packet[9] = (byte) (audioPara & 0xff);
			packet[10] = (byte) (audioPara & 0xff);
			packet[11] = (byte) ((0xff00 & audioPara) >>> 8);
			System.arraycopy(Packet.intToByteArray_Little(nDataSize), 0, packet, 12, 4);
			System.arraycopy(pData, 0, packet, 20, nDataSize);
			EncryptPacket(packet, nSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 2, packet, nSize);
		}
		System.out.println(" sendData(PPPP_Write) nRet=" + nRet);
		str_log = " sendData(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	/**
	 * Same layout as sendAudioDataToDevice, but with command bytes 255/4.
	 */
	private int sendPCMAudioDataToDevice(int handleSession, byte[] pData, int nDataSize, int audioPara, byte flag) {
		int nRet = -1;
		int nSize = nDataSize + 20;
		byte[] packet = new byte[nSize];
		Arrays.fill(packet, (byte) 0);
		byte[] byt = Packet.intToByteArray_Little(nDataSize + 16);
		System.arraycopy(byt, 0, packet, 0, 4);
		packet[3] = 3;
		if (pData != null) {
			packet[4] = (byte) 255;
			packet[5] = (byte) 4;
			packet[7] = flag;
			packet[9] = (byte) (audioPara & 0xff);
			packet[10] = (byte) (audioPara & 0xff);
			packet[11] = (byte) ((0xff00 & audioPara) >>> 8);
			System.arraycopy(Packet.intToByteArray_Little(nDataSize), 0, packet, 12, 4);
			System.arraycopy(pData, 0, packet, 20, nDataSize);
			EncryptPacket(packet, nSize);
			nRet = PPPP_APIs.PPPP_Write(handleSession, (byte) 2, packet, nSize);
		}
		System.out.println(" send Audio Data(PPPP_Write) nRet=" + nRet);
		str_log = " send Audio Data(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	/**
	 * Stops the receive, playback and download threads, but leaves m_threadConnect and
	 * m_threadIntercom running.
	 */
	private synchronized void waitThreadStop() {
		if (DEBUG) Log.d(TAG, "waitThreadStop():  @ " + dev_id1);

		if (m_threadStartAV != null) {
			m_threadStartAV.stopThread();
			m_threadStartAV = null;
		}
		if (m_threadRecvIOCtrl != null) {
			m_threadRecvIOCtrl.stopThread();
			m_threadRecvIOCtrl = null;
		}
		if (m_threadRecvAVData != null) {
			m_threadRecvAVData.stopThread();
			m_threadRecvAVData = null;
		}
		if (m_threadPlayVideo != null) {
			m_threadPlayVideo.stopThread();
			m_threadPlayVideo = null;
		}
		if (m_threadPlayAudio != null) {
			m_threadPlayAudio.stopThread();
			m_threadPlayAudio = null;
		}
		if (m_threadDownload != null) {
			m_threadDownload.stopThread();
			m_threadDownload = null;
		}
	}

	// do not send IOCTRL signal to the device
	public synchronized void abnormalDisconn() {
		if (DEBUG) Log.d(TAG, "abnormalDisconn(): m_handleSession=" + m_handleSession);

		if (m_handleSession >= 0) {
			waitThreadStop();
			m_bStartAV = false;
			m_handleSession = -1;
		}
	}

	public void startConn(int waitTime_ms) {
		if (DEBUG) Log.d(TAG, "startConn(" + waitTime_ms + "): " + m_threadConnect + " @ " + dev_id1);
		if (!isNullField(m_devID) && ms_bNetworkAvailable) {
			mWaitTime_ms = waitTime_ms;
			// A second call does not start another thread; it sets bManuReconnect on the existing
			// one and updates the wait time it reads.
			if (null == m_threadConnect) {
				m_threadConnect = new ThreadConnect();
				m_threadConnect.start();
			} else {
				m_threadConnect.bManuReconnect = true;
			}
		}
	}

	public int stopConn(boolean bForceClose) {
		if (DEBUG) Log.w(TAG, "stopConn(" + bForceClose + "): m_handleSession=" + m_handleSession + " @ " + dev_id1);

		int nRet = -5000;

		// for immediately receiving message
		PPPP_APIs.PPPP_Connect_Break();

		m_bRunning = false;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			// Audio stop (4) and video stop (2) are sent while the handle is still valid. The
			// short pause separates these writes from closing the session.
			sendIOCtrl(m_handleSession, 4, bytIOData, bytIOData.length, 4);
			sendIOCtrl(m_handleSession, 2, bytIOData, bytIOData.length, 4);

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (bForceClose)
				nRet = PPPP_APIs.PPPP_ForceClose(m_handleSession);
			else
				nRet = PPPP_APIs.PPPP_Close(m_handleSession);
			m_handleSession = -1;
		}
		try {
			if (m_threadConnect != null && m_threadConnect.isAlive()) {
				m_threadConnect.stopThread();
				m_threadConnect = null;
			}
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
		// stop thread
		waitThreadStop();
		m_bStartAV = false;
		return nRet;
	}

	public void startAV(int avType, int camIndex, long playTimeUTC, boolean callanswer, int videoFormat) {
		// The arguments are reordered here: videoFormat comes second in the full overload, and
		// cancelOthersAudioNotification is fixed at 0.
		startAV(avType, videoFormat, camIndex, playTimeUTC, 0, callanswer);
	}

	public void startAV(int avType, int videoFormat, int camIndex, long playTimeUTC, int cancelOthersAudioNotification, boolean callanswer) {
		if (DEBUG) Log.d(TAG, "startAV(): avType=" + avType
				+ ", camIndex=" + camIndex + ", playTimeUTC=" + playTimeUTC + "Call answer=" + cancelOthersAudioNotification);

		synchronized (this) {
		// While a start thread exists, further calls are ignored. An unknown avType returns after
		// the FIFOs have already been cleared.
		if (m_threadStartAV == null) {
			m_fifoVideo.removeAll();
			// m_fifoAudio is static, so this clears audio queued for every P2PDev instance.
			m_fifoAudio.removeAll();
			m_fifoFile.removeAll();
			
			if (avType == 1) {
				// The background picture capture is stopped, with a one-second wait, before live
				// video starts. The lock is held during that wait.
				if (m_bGetRealPic) {
					stopGetOnePicFromRealStream(); //stop background video
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				m_nCurCamIndex = camIndex;
				m_nAVDataChannel = 1; // real channel
				m_playbackUTCTime = 0;
			} else if (avType == 2) {//playBack
				m_nCurCamIndex = camIndex;
				m_nAVDataChannel = 3; // playback
				m_playbackUTCTime = playTimeUTC;
			} else if (avType == 3) { //download
				m_nCurCamIndex = camIndex;
				m_nAVDataChannel = 4; // (file)
				m_playbackUTCTime = playTimeUTC;
				downloadPercent=0;
			} else {
				return;
			}

			m_threadStartAV = new ThreadStartAV(videoFormat, callanswer, cancelOthersAudioNotification);
			m_threadStartAV.start();
		}
		}
	}

	public int stopAV() {
		if (DEBUG) Log.d(TAG, "stopAV(): m_threadStartAV=" + m_threadStartAV + " @ " + dev_id1);

		// The loop flags are cleared first so the worker loops can exit before stopThread() is
		// called.
		m_bPlaybackPause = false;
		int nRet = -5000;
		if (m_handleSession >= 0) {
			if (m_threadPlayAudio != null) m_threadPlayAudio.bPlaying = false;
			if (m_threadRecvAVData != null) m_threadRecvAVData.bRecving = false;
			if (m_threadDownload != null) m_threadDownload.bDownloading = false;
			
			// Playback additionally needs command 3 sent through sendIOCtrl_playback before the
			// stream stop commands.
			if (m_nAVDataChannel == 3) {
				int n = sendIOCtrl_playback(3);//to Device
				str_log = "ThreadStartAV: playback stop, sendIOCtrl_playback(...)=" + n;
				System.out.println(str_log);
			}
			
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			sendIOCtrl(m_handleSession, 2, bytIOData, bytIOData.length, 4);

			try {
				Thread.sleep(4);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The return value reflects only this audio-stop send.
			nRet = sendIOCtrl(m_handleSession, 4, bytIOData, bytIOData.length, 4);
			
			synchronized (this) {
				if (m_threadStartAV != null) {
					m_threadStartAV.stopThread();
					m_threadStartAV = null;
				}
				if (m_threadRecvAVData != null) {
					m_threadRecvAVData.stopThread();
					m_threadRecvAVData = null;
				}
				if (m_threadDownload != null) {
					m_threadDownload.stopThread();
					m_threadDownload = null;
				}
				if (m_threadPlayVideo != null) {
					m_threadPlayVideo.stopThread();
					m_threadPlayVideo = null;
				}
				if (m_threadPlayAudio != null) {
					m_threadPlayAudio.stopThread();
					m_threadPlayAudio = null;
				}
				m_fifoVideo.removeAll();
				m_fifoAudio.removeAll();
				m_fifoFile.removeAll();

				m_bStartAV = false;
			}
		}

		return nRet;
	}

	/**
	 * Runs even without a session. Command 19 is sent only for a user cancel, and the partial file
	 * named by save_videoName is always deleted.
	 */
	public void manuel_stopDownload(boolean manual_cancel) {
		if (manual_cancel) {
			sendIOCtrl_download(19);
		}

		if (m_threadRecvAVData != null)
			m_threadRecvAVData.bRecving = false;
		if (m_threadDownload != null)
			m_threadDownload.bDownloading = false;

		synchronized (this) {
			if (m_threadStartAV != null) {
				m_threadStartAV.stopThread();
				m_threadStartAV = null;
			}
			if (m_threadRecvAVData != null) {
				m_threadRecvAVData.stopThread();
				m_threadRecvAVData = null;
			}
			if (m_threadDownload != null) {
				m_threadDownload.stopThread();
				m_threadDownload = null;
			}
			m_fifoFile.removeAll();
		}

		// remove the partly downloaded file
		if (save_videoName != null) {
			File f = new File(save_videoName);
			if (f.exists())
				f.delete();
			save_videoName = null;
		}
	}

	public int audioStart() {
		int nRet = -5000;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			synchronized (this){
				// Stale audio is dropped before playback starts; an existing player thread is
				// reused.
				m_fifoAudio.removeAll();
				if (null == m_threadPlayAudio) {
					m_threadPlayAudio = new ThreadPlayAudio();
					m_threadPlayAudio.start();
				}
			}

			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 3, bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

	public int audioStop() {
		int nRet = -5000;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 4, bytIOData, bytIOData.length, 4);
			
			synchronized (this){
				if (m_threadPlayAudio != null) {
					m_threadPlayAudio.stopThread();
					m_threadPlayAudio = null;
				}
			}
			m_fifoAudio.removeAll();
		}
		return nRet;
	}

	public int videoStart() {
		if (DEBUG) Log.d(TAG, "videoStart(): ");

		int nRet = -5000;
		if (m_handleSession >= 0 && ms_bNetworkAvailable){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 1, 
					bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

	public int videoStop() {
		if (DEBUG) Log.d(TAG, "videoStop(): ");

		int nRet = -5000;
		if (m_handleSession >= 0){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 2, 
					bytIOData, bytIOData.length, 4);
			
			m_fifoVideo.removeAll();
		}
		return nRet;
	}

	public int intercomStart() {
		int nRet = -5000;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			if (m_threadIntercom == null) {
				
				Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
				byte[] bytIOData = stIOCtrlAV.getBytes();
				nRet = sendIOCtrl(m_handleSession, 19, bytIOData, bytIOData.length, 4);

				// The intercom thread starts only if the start command was written. A call made
				// while it runs returns -5000 without sending anything.
				if (nRet >= 0) {
					m_threadIntercom = new ThreadIntercom();
					m_threadIntercom.start();
				}
			}
		}
		return nRet;
	}

	public int intercomStop() {
		int nRet = -5000;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			sendIOCtrl(m_handleSession, 20, bytIOData, bytIOData.length, 4);
			if (m_threadIntercom != null) {
				m_threadIntercom.stopThread();
				m_threadIntercom = null;
			}
			// Returns 0 whatever the stop command's write result was.
			nRet = 0;
		}
		return nRet;
	}
	
	public int manuRecStart() {
		int nRet = -5000;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 41, bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

	public int manuRecStop() {
		int nRet = -5000;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 42, bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

}
