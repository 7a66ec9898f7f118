package com.velvalia.app02hd;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;
import com.syrevio.util.AdpcmCodec;
import com.p2p.extend.AVFrameHead;
import com.velvalia.model.ModelHelper;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P2PDev {
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;

	class ThreadPlayAudio extends Thread {
		public boolean DEBUG = P2PDev.this.DEBUG;
		public String TAG = P2PDev.class.getSimpleName() + "."
				+ this.getClass().getSimpleName()
				+ "@" + Integer.toHexString(hashCode());
		private final int MAX_AUDIO_BUF_NUM = isRVDP() ? 8 : 25;
		private final int MIN_AUDIO_BUF_NUM = 1;
		private final int MAX_AUDIOBUF = isRVDP() ? 2048 : 4200;
		private final int ADPCM_ENCODE_BYTE_SIZE = 160;
		private final int ADPCM_DECODE_BYTE_SIZE = 640;
		byte[] pRaw = new byte[MAX_AUDIOBUF];
		byte[] bufTmp = new byte[640];
		AVFrameHead stFrameHead = new AVFrameHead();
		volatile boolean bPlaying = false;
		long m_nFirstTickLocal_audio = 0;
		long m_nTick2_audio = 0;
		long m_nFirstTimestampDevice_audio = 0;
		int nNoPlayCount = 0;

		@Override
		public void run() {
			if (DEBUG)
				Log.d(TAG, "run(): MAX_AUDIO_BUF_NUM=" + MAX_AUDIO_BUF_NUM
						+ ", MAX_AUDIOBUF=" + MAX_AUDIOBUF);

			boolean bFirst = true;
			int nAUDIO_BUF_NUM = MAX_AUDIO_BUF_NUM;
			System.out.println("----ThreadPlayAudio going...");
			str_log="----ThreadPlayAudio going...";
			bPlaying = true;
			while (m_bRunning && bPlaying) {

				if (m_SoundDrop == true) {
					m_fifoAudio.removeAll();
					continue;
				}

				// This is a jitter buffer. Playback starts only once MAX_AUDIO_BUF_NUM frames are
				// queued. After that the threshold drops to 1, so play goes on while any frame is
				// left. When the queue runs dry, the threshold goes back to the maximum and it
				// buffers again.
				if (m_fifoAudio.getNum() < nAUDIO_BUF_NUM) {
					if (1 == nAUDIO_BUF_NUM)
						nAUDIO_BUF_NUM = MAX_AUDIO_BUF_NUM;

					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// While buffering, 640 bytes of silence are fed to a track that is already
					// playing, so it keeps getting data.
					Arrays.fill(bufTmp, (byte) 0x00);
					if (null != m_AudioTrack) {
						if (m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
							m_AudioTrack.write(bufTmp, 0, bufTmp.length);
						}
					}

					continue;
				} else {
					nAUDIO_BUF_NUM = MIN_AUDIO_BUF_NUM;
				}

				if (m_bPlaybackPause && m_nAVDataChannel == 3) {
					try {
						Thread.sleep(6);
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
					continue;
				}

				byte[] audioData = m_fifoAudio.removeHead();
				// Frames no longer than the 16-byte head are discarded unread.
				if (null != audioData && audioData.length >= 16) {
					stFrameHead.setData(audioData, 0);

					/**** Initialize audio device ****/
					if (bFirst) {
						deinitAudioDev();
						bFirst = false;

						boolean bRet = false;
						if (mParam.getModel() == 4
								|| mParam.getModel() == 10) {
							bRet = initAudioDev(
									8000,
									stFrameHead.getAdpcmPreSample(),
									1);
						} else {
							bRet = initAudioDev(
									8000, 0,
									1);
						}

						if (bRet) {
							m_AudioTrack.play();
						}
						System.out.println("--initAudioDev(.)=" + bRet
								+ ",AdpcmPreSample="
								+ (int) stFrameHead.getAdpcmPreSample()
								+ ",AudioIndex="
								+ stFrameHead.getAdpcmAudioIndex());
						str_log="--initAudioDev(.)=" + bRet
								+ ",AdpcmPreSample="
								+ (int) stFrameHead.getAdpcmPreSample()
								+ ",AudioIndex="
								+ stFrameHead.getAdpcmAudioIndex();
						// The decoder starts from the predictor state carried in the first frame's
						// head.
						AdpcmCodec.resetDecoder(
								stFrameHead.getAdpcmPreSample(),
								stFrameHead.getAdpcmAudioIndex());
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					}
					/********************/

					// strip the 16-byte frame head
					int nAudioDataSize = audioData.length - 16;
					// Shift the payload down over the 16-byte head in place. Bytes past
					// nAudioDataSize are left stale, so only the first nAudioDataSize bytes may be
					// used after this.
					System.arraycopy(audioData, 16, audioData, 0,
							nAudioDataSize);

					long nTimestamp = stFrameHead.getTimeStamp();
					myDoAudioData(m_handleSession, stFrameHead.getCodecID(),
							nTimestamp, audioData, nAudioDataSize);
				}
			}
			System.out.println("===ThreadPlayAudio exit. 3");
			str_log="===ThreadPlayAudio exit. 3";

			{
				if (m_AudioTrack != null
						&& m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					try {
						// If stop() throws, the thread returns and the flush is skipped.
						m_AudioTrack.stop();
					} catch (IllegalStateException e) {
						e.printStackTrace();
						return;
					}
					m_AudioTrack.flush();
				}
			}
			System.out.println("===ThreadPlayAudio exit. 4");
			str_log="===ThreadPlayAudio exit. 4";
		}

		public void stopThread() {
			if (DEBUG)
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);

			bPlaying = false;

			// m_fifoAudio is static and shared by every P2PDev. Clearing it here also discards
			// frames queued by other instances.
			while (!m_fifoAudio.isEmpty()) {
				m_fifoAudio.removeHead();
			}
			str_log="   ThreadPlayAudio stopThread. 2";
		}

		private void myDoAudioData(int handleSession, int nCodecID,
				long nDevTimestamp, byte[] bytAudioData, int nAudioDataSize) {

			switch (nCodecID) {
			// Codec 1279 is written as-is. Codec IDs other than 1279 and 1280 are ignored.
			case 1279: // PCM
				m_AudioTrack.write(bytAudioData, 0, nAudioDataSize);
				break;

			case 1280: { // ADPCM
				int nSize = 0;

				// Each 160-byte ADPCM block decodes to 640 bytes of PCM, four times its size. Only
				// whole blocks are decoded, so an 820-byte payload gives 5 blocks and 3200 PCM
				// bytes, and the last 20 bytes are dropped.
				for (int i = 0; i < nAudioDataSize / ADPCM_ENCODE_BYTE_SIZE; i++) {
					int nLeft = nAudioDataSize - i * ADPCM_ENCODE_BYTE_SIZE;
					// move the next encoded block to the start of the buffer
					System.arraycopy(bytAudioData, i == 0 ? 0
							: ADPCM_ENCODE_BYTE_SIZE, bytAudioData, 0, nLeft);

					AdpcmCodec.decode(bytAudioData, ADPCM_ENCODE_BYTE_SIZE,
							bufTmp);

					// pRaw holds 6 decoded blocks at 4200 bytes, or 3 at 2048. Before it would
					// overflow, the blocks so far are written out. With 2048 bytes, 3200 PCM bytes
					// go out as 1920 and then 1280.
					if (nSize + ADPCM_DECODE_BYTE_SIZE > pRaw.length) {
						m_AudioTrack.write(pRaw, 0, nSize);
						nSize = 0;
					}
					System.arraycopy(bufTmp, 0, pRaw, nSize,
							ADPCM_DECODE_BYTE_SIZE);
					nSize += ADPCM_DECODE_BYTE_SIZE;
				}
				m_AudioTrack.write(pRaw, 0, nSize);

				break;
			}
			default:
				break;
			}

		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "@"
					+ Integer.toHexString(hashCode());
		}
	}

	/*
	 * Intercom
	 */
	class ThreadIntercom extends Thread {
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		volatile boolean bIntercoming = false;

		int nMinBufSize = 0;
		int nReadBytes = 0;
		int nPackHead = 0;
		byte[] inBuf;
		byte[] outBuf;
		byte flag = 2;
		{
			// 640 bytes of 16-bit mono at 8000 Hz is 320 samples, or 40 ms of audio per read.
			inBuf = new byte[640];
			// nPackHead is still 0 when this initializer runs, so outBuf is 160 bytes.
			outBuf = new byte[nPackHead + 160];
		}

		@Override
		public void run() {
			AdpcmCodec.resetEncoder(0, 0);

			nMinBufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
					AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT);

			AudioRecord recorder = null;
			if (m_bRunning) {
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
						SAMPLE_RATE_IN_HZ,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, nMinBufSize);

				setAEC(recorder,true);
				removeBackgroundNoise(recorder,true);
				controlGain(recorder,true);
				recorder.startRecording();
			}

			bIntercoming = true;
			while (m_bRunning && bIntercoming) {
				nReadBytes = recorder.read(inBuf, 0, inBuf.length);
				if (nReadBytes > 0) {
					System.out.println(" recorder.read(..) nReadBytes="
							+ nReadBytes);
					str_log=" recorder.read(..) nReadBytes="
						+ nReadBytes;

					sendPCMAudioDataToDevice(m_handleSession, inBuf,
							nReadBytes, 0, flag);
				}

				if (!bIntercoming)
					break;

				try {
					Thread.sleep(20);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

			}

			if (null != recorder) {
				recorder.stop();
				recorder.release();
			}
			System.out.println("===ThreadIntercom exit.");
			str_log="===ThreadIntercom exit.";
		}
		public void controlGain(AudioRecord recorder,boolean isON){
			AutomaticGainControl automaticGainControl =
					AutomaticGainControl.create(recorder.getAudioSessionId());
			if (automaticGainControl != null) {
				automaticGainControl.setEnabled(true);
			}
		}
		public void removeBackgroundNoise(AudioRecord recorder,boolean isON){
			NoiseSuppressor noiseSuppressor =
					NoiseSuppressor.create(recorder.getAudioSessionId());
			if (noiseSuppressor != null) {
				noiseSuppressor.setEnabled(isON);
			}
		}
		
		public void setAEC(AudioRecord recorder,boolean isON){
			AcousticEchoCanceler canceler =
					AcousticEchoCanceler.create(recorder.getAudioSessionId());
			if (canceler != null) {
				canceler.setEnabled(isON);
			}
		}
		public void stopThread() {

			try {
				// The loop keeps recording and sending for up to 800 ms before it is told to stop.
				// join() then waits until run() has stopped and released the recorder.
				Thread.sleep(800);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			bIntercoming = false;
			try {
				if (isAlive()) {
					try {
						join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (NullPointerException e) {
			}
			System.out.println("===ThreadIntercom stopThread");
			str_log="===ThreadIntercom stopThread";
			if (save_videoName != null) {
				File f = new File(save_videoName);
				if (f.exists())
					f.delete();
				save_videoName = null;
			}
		}

	}

	class ThreadDownload extends Thread {
		volatile boolean bDownloading = false;
		long TOTAL_SIZE = 0;
		long videoCacheSize = 0;
		String utcName = "";
		String videoTemp = "";
		String videoName = "";

		public ThreadDownload(int fileSize) {
			TOTAL_SIZE = fileSize;
		}

		@Override
		public void run() {
			RandomAccessFile raf = null;
			utcName = parseVideoName(m_playbackUTCTime);
			videoTemp = utcName + ".tmp";
			videoName = utcName + getVideoSubName();
			Log.i(TAG, this + ", " + utcName + " size:" + TOTAL_SIZE
					+ " waiting 0.5s");

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			try {
				// An existing final file with the same name is removed before the download starts.
				File f_mp4 = new File(getStoragePath() + videoName);
				if (f_mp4.exists())
					f_mp4.delete();

				File fTmp = new File(getStoragePath() + videoTemp);
				// A leftover temp file is deleted. Opening it in "rws" mode below creates it
				// again, empty, and every write is synced with its metadata.
				if (fTmp.exists()) {
					fTmp.delete();
				} else {
					fTmp.getParentFile().mkdirs();
					fTmp.createNewFile();
				}
				raf = new RandomAccessFile(fTmp, "rws");
				// When the size is known, the file is preallocated to TOTAL_SIZE and then written
				// from offset 0.
				if (TOTAL_SIZE > 0)
					raf.setLength(TOTAL_SIZE);
				raf.seek(0);

				Log.v(TAG, this + " START, [" + videoTemp + "] Created"
						+ " size=" + TOTAL_SIZE + " FIFO count="
						+ m_fifoFile.getNum());

			} catch (FileNotFoundException e) {
				Log.e(TAG, this + ", " + videoTemp + " FileNoteFound:"
						+ e.toString());
			} catch (IOException e) {
				Log.e(TAG, this + ", " + videoTemp + " IOException:"
						+ e.toString());
			}

			bDownloading = true;

			while (m_bRunning && bDownloading) {
				// Data is written only while a playback time is set. Otherwise the loop polls
				// every 50 ms.
				if (m_fifoFile.getNum() > 0 && m_playbackUTCTime != 0) {
					byte[] fileData = m_fifoFile.removeHead();
					try {
						raf.write(fileData, 0, fileData.length);
						videoCacheSize += fileData.length;
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			try {
				raf.close();
				Log.d(TAG, this + " Download complete FIFO receive "
						+ m_fifoFile.getTotalReceiveByte() + " byte cache:"
						+ videoCacheSize);

			} catch (IOException e) {
				Log.e(TAG, this + " close file " + videoTemp + " IOException:"
						+ e.toString());
			}

			if (m_nAVDataChannel == 4
					|| (getVideoSubName().equals(".mp4") && m_nAVDataChannel == 3)) {
				Log.v(TAG, this + "Check receive data, content size:"
						+ TOTAL_SIZE + " total receive:"
						+ m_fifoFile.getTotalReceiveByte());
				// With a known size, the download counts as complete only if the written bytes
				// equal TOTAL_SIZE exactly. Without a size, it depends on m_bDownloadEnd.
				if (TOTAL_SIZE > 0) {
					downloadVideoRenameOrDelete(videoCacheSize == TOTAL_SIZE);

					if (m_nAVDataChannel == 4) {
						byte[] data = new byte[12];
						Arrays.fill(data, (byte) 0x00);
						// Channel 4 reports the result in a 12-byte control message: 0x14 when the
						// sizes match, 0x15 when they don't.
						data[0] = (byte) (videoCacheSize == TOTAL_SIZE ? 0x14
								: 0x15);
						updateRecvIOCtrl(8,
								data);
					}
				} else {
					downloadVideoRenameOrDelete(m_bDownloadEnd);
				}
			}

			m_threadRecvAVData = null;
			Log.d(TAG, this + " exit.");
		}

		/**
		 * On success the temp file becomes the final video name. On failure the temp file is
		 * deleted.
		 */
		private void downloadVideoRenameOrDelete(boolean bDownloadEnd) {
			if (bDownloadEnd) {
				renameDownloadVideo(videoTemp, videoName);
			} else {
				boolean deleteTempOK = deleteDownloadVideo(videoTemp);
				Log.v(TAG, videoTemp + " Delete temporary file:"
						+ deleteTempOK);
			}
		}

		public String getVideoTempName() {
			return videoTemp;
		}

		public String getVideoName() {
			return videoName;
		}

		public void stopThread() {
			if (DEBUG)
				Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
			bDownloading = false;
			str_log="===ThreadDownload, 1, stopThread()";

			if (!m_fifoFile.isEmpty())
				m_fifoFile.removeAll();
			if (save_videoName != null) {
				File f = new File(save_videoName);
				if (f.exists())
					f.delete();
				save_videoName = null;
			}
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() + "@"
					+ Integer.toHexString(hashCode());
		}
	}

	private ModelHelper mParam;
	public static FIFO m_fifoAudio = new FIFO();
	protected FIFO m_fifoFile = new FIFO();
	long m_playbackUTCTime = 0;
	byte m_nAVDataChannel = 1;
	/**
	 * 5000 maps to "unknown" in getP2PDevStateStr.
	 */
	int m_nConnInfo = 5000;
	protected volatile boolean m_bPlaybackPause = false;
	protected volatile boolean m_bDownloadEnd = false;
	protected boolean m_SoundDrop = false;
	int m_handleSession = -1;
	volatile boolean m_bRunning = false;

	String dev_id1 = "";
	protected AudioTrack m_AudioTrack = null;
	private ThreadRecvAVData m_threadRecvAVData = null;

	public static String str_log;
	public String save_videoName = null;
	
	public boolean isBatteryLifeEstimationSupported() {
		return false;
	}
	
	public static String findDidInStringArrays(String arrays){
		String mDID=null;
		if(arrays==null||arrays.length()<17)
			return null;
		
	    // A match is 4 letters, '-', 6 digits, '-', 5 letters, 17 characters in all, such as
	    // "ABCD-123456-EFGHI". Shorter input returns null without matching. Only the first match
	    // is returned.
	    String patternStr = "[a-zA-Z]{4}-[0-9]{6}-[a-zA-Z]{5}";
	    Pattern pattern = Pattern.compile(patternStr);
	    Matcher matcher = pattern.matcher(arrays);
	    if (matcher.find()){
	    	mDID =arrays.substring(matcher.start(), (17+matcher.start()));
	    }
		return mDID;
	}

	public int getFrameRateSetting() {
		return 0;
	}


	public String getP2PDevStateStr(int errCode){
		return getP2PDevStateStr(m_nConnInfo, errCode);
	}
	
	/**
	 * Unlisted connInfo codes return null. Code 5005 with errCode -6 reads "not online", and any
	 * other errCode reads "connect fail".
	 */
	public String getP2PDevStateStr(int connInfo, int errCode) {
		String str = null;
		switch (connInfo) {
		case 5000:
			str = "unknown";
			break;
		case 5001:
			str = "connecting";
			break;
		case 5002:
			str = "no network";
			break;
		case 5003:
			str = "wrong did";
			break;
		case 5004:
			str = "wrong password";
			break;
		case 5005:
			if (-6 == errCode) {
				str = "not online";
				break;
			}
			str = "connect fail";
			break;
		case 5006:
			str = "session closed";
			break;
		case 5009:
			str = "connected";
			break;
		default:
			break;
		}
		return str;
	}
	
	
}
