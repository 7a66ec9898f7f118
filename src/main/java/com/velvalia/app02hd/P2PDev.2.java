package com.velvalia.app02hd;

import android.util.Log;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLArmSetting;
import com.p2p.extend.Ex_IOCTRLDoorLockSetting;
import com.p2p.extend.Ex_IOCTRLMotionMask;
import com.p2p.extend.Ex_IOCTRLPlayRecord;
import com.p2p.extend.Ex_IOCTRLSensorSetup;
import com.p2p.extend.Ex_IOCTRLTimestamp;
import com.velvalia.model.ModelHelper;
import java.util.Arrays;

/**
 * Issues IO-control commands over the session in m_handleSession. Most senders return -5000 when
 * not connected or not authorized, and feature-gated ones return -5003 when the device lacks the
 * feature.
 */
public class P2PDev {
	public static String str_log;
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false;
    String dev_id1 = "";
    public int m_nCurCamIndex = -1;
	long m_playbackUTCTime = 0;
	byte m_nAVDataChannel = 1;
	boolean m_bEmailAlert = false, m_bEventNotify = false, m_bManuRecStatus = false, m_bAutoDelRec = false, m_bSoftAP = false;
	private boolean m_bArmed = false;
	int m_handleSession = -1;

	private ModelHelper mParam;

	/**
	 * Gated on isSupportMotionMask(). The query payload comes from Ex_IOCTRLMotionMask and is sent
	 * as command 162.
	 */
	public int sendIOCtrl_fetchMotionMaskStatus(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isSupportMotionMask()){
				nRet = -5003;
			}else{
				byte[] bytData = Ex_IOCTRLMotionMask.getByteToQueryStatus();
				nRet = sendIOCtrl(m_handleSession, 162, bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_fetchMotionMaskStatus(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_fetchTimeStampStatus(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isSupportTimeStamp()){
				nRet = -5003;
			}else{
				byte[] bytData = Ex_IOCTRLTimestamp.getByteToQueryStatus();
				nRet = sendIOCtrl(m_handleSession, 
								  114, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_fetchTimeStampStatus(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_fetchSensorList(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			// Only models 16 and 18 get the sensor list; every other model gets -5003 without
			// anything being sent.
			if(mParam.getModel() != 16 &&
			   mParam.getModel() != 18){
				nRet = -5003;
			}else{
				byte[] bytData = Ex_IOCTRLSensorSetup.getBytsForSensorList();
				nRet = sendIOCtrl(m_handleSession, 
								  180, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_fetchSensorList(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_fetchArmSetting(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			// No feature check here. An all-zero 8-byte payload is sent as command 188.
			byte[] bytData = new byte[8];
			nRet = sendIOCtrl(m_handleSession, 
							  188, 
							  bytData, bytData.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchArmSetting(): ret=" + nRet);
		}
		return nRet;
	}

	public int sendIOCtrl_fetchDoorLockSetting(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isRVDP()){
				nRet = -5003;
			}else{
				byte[] bytData = Ex_IOCTRLDoorLockSetting.getByteToQueryStatus();
				nRet = sendIOCtrl(m_handleSession, 
								  156, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_fetchDoorLockSetting(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_setMotionMaskBits(int bits_mask_day, int bits_mask_night){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isSupportMotionMask()){
				nRet = -5003;
			}else{				
				Ex_IOCTRLMotionMask mMaskIOCTRL = new Ex_IOCTRLMotionMask();
				mMaskIOCTRL.setMask(bits_mask_day, bits_mask_night);
				byte[] bytData = mMaskIOCTRL.getByte();
				nRet = sendIOCtrl(m_handleSession, 
								  160, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_setMotionMaskBits(" + 
							Integer.toBinaryString(bits_mask_day) + ", " + 
							Integer.toBinaryString(bits_mask_night) + "): " + 
							"ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_setTimeStampFeatures(boolean bEnableDisp, int nPosition, int nBoardColor, 
											   int nFontColor, int nFormat){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isSupportTimeStamp()){
				nRet = -5003;
			}else{
				Ex_IOCTRLTimestamp mTimeStampIOCTRL = new Ex_IOCTRLTimestamp(bEnableDisp, 
																			 nPosition, 
																			 nBoardColor, 
																			 nFontColor, 
																			 nFormat);
				byte[] bytData = mTimeStampIOCTRL.getBytes();
				nRet = sendIOCtrl(m_handleSession, 
								  112, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_setTimeStampFeatures(" + 
							bEnableDisp + ", " + 
							nPosition + ", " + 
							nBoardColor + ", " + 
							nFontColor + ", " + 
							nFormat + "): " + 
							"ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_unlockDoor(int nLockNo, byte[] bytKey){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isRVDP()){
				nRet = -5003;
			}else{
				// The key must fit the 16 bytes after offset 8 (8 + 16 = 24). A null key or one
				// longer than 16 bytes returns -5002 before anything is sent. A shorter key leaves
				// the rest of the buffer zero.
				if(bytKey == null || bytKey.length > 16){
					nRet = -5002;
				}else{
					byte[] bytData = new byte[24];// lock number + password
					Arrays.fill(bytData, (byte) 0);
					bytData[0] = (byte) nLockNo;
					// password starts at byte 8
					System.arraycopy(bytKey, 
									 0, 
									 bytData, 
									 8, 
									 bytKey.length);
					nRet = sendIOCtrl(m_handleSession, 
									  142, 
									  bytData, bytData.length, 4);
					DebugLog.d(TAG, "sendIOCtrl_unlockDoor(" + 
								 nLockNo + "): " + 
								 "ret=" + nRet);
				}
			}
		}
		return nRet;
	}

	public int sendIOCtrl_enableOutdoorBell(boolean enable){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!isRVDP()){
				nRet = -5003;
			}else{
				byte[] bytData = new byte[8];
				Arrays.fill(bytData, (byte) 0);
				// The enable flag goes in byte 1; byte 0 stays zero.
				bytData[1] = enable ? (byte)1 : (byte)0;
				nRet = sendIOCtrl(m_handleSession, 
								  159, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_enableOutdoorBell(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_toggleMelodyTrack(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!mParam.isSupportMelody()){
				nRet = -5003;
			}else{
				byte[] bytData = new byte[8];
				Arrays.fill(bytData, (byte) 0);
				bytData[0] = (byte)1;
				nRet = sendIOCtrl(m_handleSession, 
								  154, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_toggleMelodyTrack(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_toggleMelodyVolume(){
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			if(!mParam.isSupportMelody()){
				nRet = -5003;
			}else{
				byte[] bytData = new byte[8];
				Arrays.fill(bytData, (byte) 0);
				// Byte 0 is 3 here and the command is 73, unlike the melody track toggle (byte 0 =
				// 1, command 154).
				bytData[0] = (byte)3;
				nRet = sendIOCtrl(m_handleSession, 
								  73, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_toggleMelodyVolume(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_enableOneLockMode(boolean enable){		
		int nRet = -5000;
		if(isConnected() && isAuthorized()){
			// One-lock mode is accepted only for model 14.
			if(mParam.getModel() != 14){
				nRet = -5003;
			}else{
				byte[] bytData = new byte[8];
				Arrays.fill(bytData, (byte) 0);
				bytData[0] = enable ? (byte)1 : (byte)0;
				nRet = sendIOCtrl(m_handleSession, 
								  158, 
								  bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_enableOneLockMode(): ret=" + nRet);
			}
		}
		return nRet;
	}

	/**
	 * m_nCurCamIndex is left unchanged, so a later sendIOCtrl_chgCamIndex to the same index sends
	 * nothing.
	 */
	public void sendIOCtrl_stopCurCam(boolean bAlsoAudio){
		if(m_handleSession >= 0 && isAuthorized()){
			if(m_nCurCamIndex >= 0){
				Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
				byte[] bytIOData = stIOCtrlAV.getBytes();
				// stop video
				sendIOCtrl(m_handleSession, 
									   2, 
									   bytIOData, bytIOData.length, 
									   4);
				// Waits 10 ms between the video and audio stop commands. An interrupt is caught
				// and the next command is still sent.
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(bAlsoAudio){
					// stop audio
					sendIOCtrl(m_handleSession, 
										   4, 
										   bytIOData, bytIOData.length, 
										   4);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			System.out.println(" sendIOCtrl_stopCurCam, m_nCurCamIndex=" + m_nCurCamIndex);
			str_log = " sendIOCtrl_stopCurCam, m_nCurCamIndex=" + m_nCurCamIndex;
		}
	}

	/**
	 * Does nothing when the index is unchanged. A negative new index stops the current stream but
	 * keeps m_nCurCamIndex, so a later stop still targets the old camera.
	 */
	public void sendIOCtrl_chgCamIndex(int nCamIndexNew, boolean bAlsoAudio){
		if(m_handleSession >= 0 && isAuthorized()){
			System.out.println(" sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex + ",camIndexNew="+nCamIndexNew);
			str_log = " sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex + ",camIndexNew="+nCamIndexNew;
			if(m_nCurCamIndex != nCamIndexNew){
				if(m_nCurCamIndex >= 0){
					Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
					byte[] bytIOData = stIOCtrlAV.getBytes();
					// stop the current camera's video
					sendIOCtrl(m_handleSession, 
										   2, 
										   bytIOData, bytIOData.length, 
										   4);
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(bAlsoAudio){
						sendIOCtrl(m_handleSession, 
											   4, 
											   bytIOData, bytIOData.length, 
											   4);
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				// m_nCurCamIndex is updated before the start command is sent, whatever that
				// command returns.
				if(nCamIndexNew >= 0){
					m_nCurCamIndex = nCamIndexNew;
					Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(nCamIndexNew);
					byte[] bytIOData = stIOCtrlAV.getBytes();
					// start the new camera's video
					sendIOCtrl(m_handleSession, 
										   1, 
										   bytIOData, bytIOData.length, 
										   4);
					if(bAlsoAudio){
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						sendIOCtrl(m_handleSession, 
											   3, 
											   bytIOData, bytIOData.length, 
											   4);
					}
				}
				System.out.println(" sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex);
				str_log = " sendIOCtrl_chgCamIndex, m_nCurCamIndex=" + m_nCurCamIndex;
			}
		}
	}

	/**
	 * In get mode the payload is null with length 0. In set mode two commands are sent: 13 carries
	 * eValue and 15 carries nValue, each in byte 0 of a 4-byte buffer.
	 */
	public int sendIOCtrl_on_off(boolean isGet, byte eValue, byte nValue){
		int nRet;
		if(m_handleSession >= 0 && isAuthorized()){
			if(isGet){
				// The cached flags are cleared before the query, so no value from an earlier reply
				// remains.
				m_bEmailAlert = m_bEventNotify = m_bManuRecStatus = m_bAutoDelRec = m_bSoftAP = false;
				nRet = sendIOCtrl(m_handleSession, 
				   			   17, 
				   			   null, 0, 4);
			}else{// set
				byte[] bytData = new byte[4];
				Arrays.fill(bytData, (byte)0);
				bytData[0] = eValue;
				int nRet1 = sendIOCtrl(m_handleSession, 
								  13, 
								  bytData, 
								  bytData.length, 
								  4);
				try {
					Thread.sleep(4);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// The buffer is reused, so it is zeroed again before nValue is written.
				Arrays.fill(bytData, (byte)0);
				bytData[0] = nValue;
				int nRet2 = sendIOCtrl(m_handleSession, 
								 15, 
								 bytData, 
								 bytData.length, 
								 4);
				System.out.println(" sendIOCtrl_on_off(set, .) nRet1=" + nRet1 + ", nRet2=" + nRet2);
				str_log = " sendIOCtrl_on_off(set, .) nRet1=" + nRet1 + ", nRet2=" + nRet2;
				nRet = nRet1 & nRet2;
			}
		}else{
			nRet = -5000;
		}
		return nRet;
	}

	public int sendIOCtrl_playback(int nPlaybackCmd){
		int nRet = -5000;
		// Sent only while m_nAVDataChannel is 3. The current camera index fills both index
		// arguments.
		if(m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == 3){
			byte[] bytData = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex, m_nCurCamIndex, nPlaybackCmd, m_playbackUTCTime);
			nRet = sendIOCtrl(m_handleSession, 7, bytData, bytData.length, 4);
		}
		return nRet;
	}

	public int sendIOCtrl_download(int nPlaybackCmd){
		int nRet = -5000;
		if(m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == 4){
			// Requires channel 4, and the time is scaled by 1000 here but not in
			// sendIOCtrl_playback. For example, 1700 becomes 1700000.
			byte[] bytData = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex, m_nCurCamIndex, nPlaybackCmd, m_playbackUTCTime*1000);
			nRet = sendIOCtrl(m_handleSession, 7, bytData, bytData.length, 4);
		}
		return nRet;
	}


	/**
	 * Passes nIOCtrlType and the buffer through unchanged. nBuffSize is used as given, not taken
	 * from the array length.
	 */
	public int sendIOCtrl_outer(int nIOCtrlType, byte[] byt8DataRef, int nBuffSize){
		int retCode = -5000;
		if(DEBUG){
			if(m_handleSession < 0 || !isAuthorized()){
				Log.d(TAG, "sendIOCtrl_outer(" + nIOCtrlType + "): " + 
						 "retCode=" + retCode + " @ " + dev_id1);
			}
	    }	
	    if(m_handleSession >= 0 && isAuthorized()){
	    	retCode = sendIOCtrl(m_handleSession, nIOCtrlType, byt8DataRef, nBuffSize, 4);
			if(DEBUG){
				Log.d(TAG, "sendIOCtrl_outer(" + nIOCtrlType + "): " + 
							 "retCode=" + retCode + " @ " + dev_id1);
			}
		}
		return retCode;
	}

	//----- PTZ
	public void sendIOCtrl_PTAction(int PTCMD){
		// Byte 1 is fixed at 4. updateRecvIOCtrl sees the payload before it is sent. No session or
		// authorization check is made.
		byte[] bytData = new byte[8];
		Arrays.fill(bytData, (byte)0);
		bytData[0] = (byte)PTCMD;
		bytData[1] = 4;
		updateRecvIOCtrl(9, bytData);
		sendIOCtrl(m_handleSession, 9, bytData, bytData.length, 4);
	}

	/**
	 * Same as the one-argument form, but byte 1 takes stepOrPosition, truncated to its low 8 bits.
	 */
	public int sendIOCtrl_PTAction(int PTCMD, int stepOrPosition) {
		int nRetCode = 0;
		byte[] bytData = new byte[8];
		Arrays.fill(bytData, (byte)0);
		bytData[0] = (byte)PTCMD;
		bytData[1] = (byte)stepOrPosition;
		updateRecvIOCtrl(9, bytData);
		nRetCode = sendIOCtrl(m_handleSession, 9, bytData, bytData.length, 4);
		return nRetCode;
	}
		
	/**
	 * Byte 1 mirrors ActivityLiveView.i_onItem_PT when it is 0, 1 or 2. Any other value leaves
	 * byte 1 at 0.
	 */
	public void sendIOCtrl_PTAction_new(int PTCMD){
		byte[] bytData = new byte[8];
		Arrays.fill(bytData, (byte)0);
		bytData[0] = (byte)PTCMD;
		
		// byte 1 carries the PT mode selected in the live view
		if( ActivityLiveView.i_onItem_PT==0 ){
		bytData[1] = 0;
		}else if( ActivityLiveView.i_onItem_PT==1 ){
		bytData[1] = 1;
		}else if( ActivityLiveView.i_onItem_PT==2 ){
		bytData[1] = 2;
		}
		updateRecvIOCtrl(9, bytData);
		sendIOCtrl(m_handleSession, 9, bytData, bytData.length, 4);
	}

	public int sendIOCtrl_SirenSetting(int volume, int duration_in_sec){
		int ret = -5000;
		if(isConnected() && isAuthorized()){
			Ex_IOCTRLArmSetting mArmSetting = new Ex_IOCTRLArmSetting();
			// The siren command reuses the cached m_bArmed, so it restates the current arm state
			// instead of changing it.
			byte[] byt = mArmSetting.getBytes(m_bArmed, volume, duration_in_sec);
			ret = sendIOCtrl(m_handleSession, 
							 186, 
							 byt, byt.length, 4);
		}else{
			ret = -5000;
		}
		return ret;
	}
	
	public int sendIOCtrl_ArmSetting(boolean enable, String passwd){
		int ret = -5000;
		if(isConnected() && isAuthorized()){
			Ex_IOCTRLArmSetting mArmSetting = new Ex_IOCTRLArmSetting();
			byte[] byt = mArmSetting.getBytes(enable, passwd);
			ret = sendIOCtrl(m_handleSession, 
							 186, 
							 byt, byt.length, 4);
			// The cached arm state changes only on a positive return. Zero or negative leaves
			// m_bArmed as it was.
			if(ret > 0){
				m_bArmed = enable;
			}
			DebugLog.d(TAG, "sendIOCtrl_ArmSetting(): ret=" + ret);
		}else{
			ret = -5000;
		}
		return ret;
	}

	/**
	 * Starts video with no session or authorization check. m_nCurCamIndex is not updated, so the
	 * stop and change methods do not know about this stream.
	 */
	public int sendIOCtrl_PlayVideo(int camIndex, int resolution, int callAnswer) {
		int ret = 0;
		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(camIndex, resolution, callAnswer);
		byte[] bytIOData = stIOCtrlAV.getBytes();
		
		ret = sendIOCtrl(m_handleSession, 1, bytIOData, bytIOData.length, 4);

		return ret;
	}
}
