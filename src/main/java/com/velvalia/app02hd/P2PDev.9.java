package com.velvalia.app02hd;

import android.util.Log;
import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.model.ModelHelper;

public class P2PDev{

	private String TAG = P2PDev.class.getSimpleName()+"@"+Integer.toHexString(hashCode());

	private boolean DEBUG = false;
	private boolean DEBUG_VERBOSE = false;

	String dev_id1 = "";
	String m_devID = "";

	byte m_nAVDataChannel = 1;
	int m_nConnInfo = 5000;
	volatile boolean m_bGetRealPic = false;
	protected volatile boolean m_bPlaybackEnd = false;
	protected volatile boolean m_SoundOn = true;

	/** 加密模式，false: 明文传输  true: 加密传输 */
	volatile boolean enableAES = true;

	int m_handleSession = -1;

	volatile boolean m_bRunning = false;

	private ThreadRecvAVData m_threadRecvAVData = null;


	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	private ThreadDownload m_threadDownload = null;

	protected FIFO m_fifoVideo = new FIFO();
	/**
	 * Static, so every instance shares one audio queue.
	 */
	public static FIFO m_fifoAudio = new FIFO();
	protected FIFO m_fifoFile = new FIFO();

	protected int downloadPercent = 0;

	private ModelHelper mParam;

	public static String str_log;



	class ThreadRecvAVData extends Thread{
		volatile boolean bRecving = false;
		protected long totalReceiveByte = 0;
		long nExitTick0 = System.currentTimeMillis();
		protected long avgBps = 0;

		byte[] pAVData = new byte[512*1024];
		byte[] pAVDataTmp = new byte[512*1024];
		int[] arrReadTmp = new int[1];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0;
		int nRet = 0;

		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();

		@Override
		public String toString() {
			return getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());
		}

		/* 获取吞吐量平均速度 bps */
		private long getAvgBps() {
			return avgBps;
		}

		/**
		 * Reads up to DataSize[0] bytes through pAVDataTmp into DataBuf at the running offset.
		 * Status goes back through nRecvSize, which run() also passes as DataSize: -1 tells the
		 * caller to quit, and -2 marks a stop during reading.
		 */
		int readDataFromRemote(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSize, int TimeOut_ms)
		{
			int nRet = -1;
			int nTotalRead = 0;
			int nExitLiveviewCount = 0;
			int nOfflinePicCount = 0;
			int nPlaybackEndCount = 0;

			if(DEBUG && DEBUG_VERBOSE){
				Log.v(TAG, "readDataFromRemote(): Start! size="+DataSize[0]+", ");
			}

			// While receiving, only -3 keeps this loop going. Any other result ends it after one
			// read, so the caller can get fewer bytes than it asked for.
			while(nTotalRead < DataSize[0])
			{
				arrReadTmp[0] = DataSize[0] - nTotalRead;
				nRet = PPPP_APIs.PPPP_Read(SessionHandle, Channel, pAVDataTmp, arrReadTmp, TimeOut_ms);
				if(DEBUG && DEBUG_VERBOSE){
					Log.v(TAG, "readDataFromRemote(): Take "+pAVDataTmp.length+", consume "+nTotalRead);
				}
				try{
					System.arraycopy(pAVDataTmp, 0, DataBuf, nTotalRead, arrReadTmp[0]);
				}catch(Exception e){
					Log.e(TAG, "readDataFromRemote(): out of buffer size!");
					break;
				}
				nTotalRead += arrReadTmp[0];
				if(bRecving){
					// Once playback has ended, the fourth timeout in one call gives up with
					// nRecvSize -1. On channel 1, 5213 is reported on the 11th timeout and after
					// every 10 more.
					if (nRet == -3) {
						if(m_bPlaybackEnd){
							if(nPlaybackEndCount >= 3) {
								Log.i(TAG, "readDataFromRemote(): timeout");
								nRecvSize[0] = -1;
								break;
							}else{
								nPlaybackEndCount ++;
							}
						}

						if(m_nAVDataChannel == 1){
							if(nOfflinePicCount >= 10) {
								nOfflinePicCount = 0;
								updateAVListenerInfo(5213, 0, 0);
							}
							nOfflinePicCount ++;
						}
						continue;
					}
					else if (nRet < 0) {
						Log.w(TAG, "ThreadRecvAVData, readDataFromRemote nRet="+nRet);
					}
					totalReceiveByte += arrReadTmp[0];
					break;
				}else{

					// After stopThread(), two non-zero results in a row end the read as a timeout
					// with nRecvSize -2.
					if(nRet == 0)
						nExitLiveviewCount = 0;
					else
						nExitLiveviewCount++;

					if(nExitLiveviewCount >= 2){
						nRet = -3;
						nRecvSize[0] = -2;
						break;
					}
				}
			}
			return nRet;
		}

		@Override
		public void run() {
			super.run();
			Log.d(TAG, this + " start.");

			AVFrameHead stFrameHead = new AVFrameHead();

			bRecving = true;

			while (m_bRunning) {

				// On channel 3, reading pauses while 50 or more video frames are queued, checking
				// again every 45 ms.
				if(m_nAVDataChannel == 3
						&& m_fifoVideo.getNum() >= 50){
					try {
						Thread.sleep(45);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// Each packet is a 4-byte stream I/O header giving type and body size. The body is
				// then read into the same buffer, over the header.
				nRecvSize[0] = 4;
				nRet = readDataFromRemote(
						m_handleSession,
						m_nAVDataChannel,
						pAVData,
						nRecvSize,
						500);

				if (nRecvSize[0] == -1) {
					break;
				}

				if(nRet == -13){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet == -12){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet == -14){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_CALLED! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet == -11){
					m_nConnInfo = 5006;
					updateAVListenerInfo(5006, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_INVALID_SESSION_HANDLE! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet < 0){
					Log.w(TAG, this+" Un-handle! nRet="+nRet+", "+m_devID);
				}

				if (nRecvSize[0] > 0) {

					pStreamIOHead.setData(pAVData);
					nCurStreamIOType = pStreamIOHead.getStreamIOType();
					nRecvSize[0] = pStreamIOHead.getDataSize();

					// A negative size, or one larger than the 512 KiB buffer, ends the loop as a
					// connection failure (5006).
					if (nRecvSize[0] < 0 || nRecvSize[0] > pAVData.length) {
						m_nConnInfo = 5006;
						updateAVListenerInfo(5006, nRet, 0);	//Add for notifying P2P status
						Log.e(TAG, this+" out of buffer! nRecvSize="+nRecvSize[0]+"(>"+pAVData.length
								+"), nCurStreamIOType="+nCurStreamIOType);
						break;
					}

					long nRecStartTime = System.currentTimeMillis();

					nRet = readDataFromRemote(
							m_handleSession,
							m_nAVDataChannel,
							pAVData,
							nRecvSize,
							500);

					long nRecStopTime = System.currentTimeMillis();

					if (nRecvSize[0] == -1) {
						break;
					}

					if(nRet == -13){
						m_nConnInfo = 5006;
						Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet == -12){
						m_nConnInfo = 5006;
						Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet == -14){
						m_nConnInfo = 5006;
						Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_CALLED! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet == -11){
						m_nConnInfo = 5006;
						Log.w(TAG, this+" ERROR_PPPP_INVALID_SESSION_HANDLE! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet < 0){
						Log.w(TAG, this+" Un-handle! nRet="+nRet+", "+m_devID);
					}

					if (nRecvSize[0] > 0 && m_bRunning && bRecving) {

						// The division runs first: 60000 bytes in 300 ms gives 1000/300 = 3, times
						// 60000 = 180000. Reads over 1000 ms give 0 and are ignored. Each positive
						// sample is averaged half-and-half with the old value.
						if(nRecvSize[0] > 0 && (nRecStopTime - nRecStartTime > 0)){
							int bps = (int)(1000 / (nRecStopTime - nRecStartTime) *  nRecvSize[0]);
							avgBps = (avgBps > 0 && bps > 0) ? (avgBps + bps)/2 : (bps > 0 ? bps : avgBps);
						}

						if (nRecvSize[0] > pAVData.length) {
							m_nConnInfo = 5006;
							updateAVListenerInfo(5006, nRet, 0);	//Add for notifying P2P status
							Log.e(TAG, this+" out of buffer! nRecvSize="+nRecvSize[0]+"(>"+pAVData.length
									+"), nCurStreamIOType="+nCurStreamIOType);
							break;
						}

						//解密处理
						if(enableAES){
							DecryptPacket(nCurStreamIOType, pAVData, nRecvSize[0]);
						}

						if (nCurStreamIOType == 3){
							// models 4 and 10 only queue audio while the sound is on
							if((mParam.getModel() != 4 && mParam.getModel() != 10)
										|| m_SoundOn){
								m_fifoAudio.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
							}
						}
						else if (nCurStreamIOType == 2) {
							stFrameHead.setData(pAVData, 0);
							if(m_nAVDataChannel == 1){
								m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
								// When fetching a single picture on channel 1, reading stops after
								// the first frame whose flag is 0.
								if(isGetRealPic() && stFrameHead.getFlag() == 0){
									break;
								}
							} else if (m_nAVDataChannel == 3) {
								m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
							}

						} else if (nCurStreamIOType == 5) {
							stFrameHead.setData(pAVData, 0);

							// The frame flag plus one is kept as the download percentage.
							downloadPercent = Integer.valueOf(String.valueOf(stFrameHead.getFlag() + 1));

							unpackVideoPackageAndNotify(stFrameHead);

						} else {
							Log.w(TAG, this+" receive unknow stream I/O type => "+nCurStreamIOType);
						}
					}else{
						Log.w(TAG, this+" nRecvSize="+nRecvSize[0]+", m_bRunning="+m_bRunning+", bRecving="+bRecving);
					}
				}else{
					Log.w(TAG, this+" nRecvSize="+nRecvSize[0]);
				}

				// After a stop request, any failed read ends the loop at once. The buffer check
				// only logs what was left unread.
				if(!bRecving && nRet < 0){
					int[] WriteSize = new int[1];
					int[] ReadSize = new int[1];
					int ret = PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, WriteSize, ReadSize);
					Log.w(TAG, this+" PPPP_Check_Buffer ReadSize="+ReadSize[0]+", ret="+ret);
					break;
				}

				// The grace period counts from stopThread(). Channel 3 is force-closed after 3.5
				// s, and channels 1 and 4 after 8 s; the loop keeps reading until then.
				if(!bRecving){
					long nExitTickSpan = (System.currentTimeMillis()-nExitTick0);

					Log.w(TAG, this+" m_nAVDataChannel="+m_nAVDataChannel+", nExitTickSpan="+nExitTickSpan);
					switch (m_nAVDataChannel) {
					case 1:
						if(nExitTickSpan >= 8000)
							PPPP_APIs.PPPP_ForceClose(m_handleSession);
						break;
					case 3:
						if(nExitTickSpan >= 3500)
							PPPP_APIs.PPPP_ForceClose(m_handleSession);
						break;
					case 4:
						if(nExitTickSpan >= 8000)
							PPPP_APIs.PPPP_ForceClose(m_handleSession);
						break;
					default:
						break;
					}

				}
			}//while

			m_threadRecvAVData = null;

			// Picture and channel-4 downloads only stop the downloader. Otherwise both players
			// stop, and the downloader stops only for ".mp4" recordings.
			if (m_bGetRealPic || m_nAVDataChannel == 4) {
				try{
					if (m_threadDownload != null)
						m_threadDownload.bDownloading = false;
				}catch(NullPointerException e){

				}
			}else{
				try{
					if(m_threadPlayAudio != null)
						m_threadPlayAudio.bPlaying = false;
					if(m_threadPlayVideo != null)
						m_threadPlayVideo.bPlaying = false;
					if(m_threadDownload != null && getVideoSubName().equals(".mp4"))
						m_threadDownload.bDownloading = false;
				}catch(NullPointerException e){

				}
			}

			Log.d(TAG, this+" exit.");

		}

		/**
		 * Drops the 16-byte frame header by shifting the buffer left and queues the rest (size
		 * minus 16). Progress is then reported as I/O control 8 with the file queue's byte total.
		 */
		private void unpackVideoPackageAndNotify(AVFrameHead head) {

			System.arraycopy(pAVData, 16, pAVData, 0,
					pAVData.length - 16);

			m_fifoFile.addLast(nCurStreamIOType, pAVData, nRecvSize[0] - 16);

			Ex_IOCTRLPlayRecordResp resp=
					new Ex_IOCTRLPlayRecordResp(head.getPercentage(), m_fifoFile.getTotalReceiveByte());

			updateRecvIOCtrl(8, resp.getByte());

			if(DEBUG && DEBUG_VERBOSE){
				Log.v(TAG, "unpackVideoPackageAndNotify(): File_nNum=" + m_fifoFile.getNum() + " DataSize="
						+ (nRecvSize[0] - 16)+" "+resp.getPercentage()+"%");
			}
		}

		/**
		 * Only sets the flag and grace start time; run() keeps reading until a read fails or the
		 * session is force-closed.
		 */
		public void stopThread() {
			if(DEBUG){
				Log.v(TAG, "stopThread(): "+this+" @ "+dev_id1);
			}
			bRecving = false;
			nExitTick0 = System.currentTimeMillis();
			str_log = " ThreadRecvAVData, 2, stopThread()";
		}

	}

	class ThreadRecvIOCtrl extends Thread{

		@Override
		public String toString() {
			return getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());
		}
	}
}
