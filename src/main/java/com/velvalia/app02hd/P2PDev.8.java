package com.velvalia.app02hd;

import android.util.Log;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.Ex_IOCTRLArmSetting;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.velvalia.model.ModelHelper;

public class P2PDev
{

	/**
	 * This is static, so all instances share it and the last response handled by any device
	 * overwrites it.
	 */
	public static String str_log;
	/**
	 * The identity hash is appended so log lines from different P2PDev instances can be told
	 * apart.
	 */
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode()); 
	
	String dev_id1 ="";
	protected String strModelOfDevInfo = "";
	String m_devID = "";
	
	int mEventReportedCount = 0;
	
	/**
	 * This is written by the receive thread. It is volatile so other threads read the latest value
	 * without locking.
	 */
	protected volatile boolean m_bDownloadEnd = false;//download end
	
	boolean m_bEmailAlert = false;
	boolean m_bEventNotify = false;
	boolean m_bManuRecStatus = false;
	boolean m_bAutoDelRec = false;
	boolean m_bSoftAP = false;
	private boolean bArmedReceived = false;
	private boolean m_bArmed = false;
	private ThreadDownload m_threadDownload = null;
	private Ex_IOCTRLDeviceInfoResp stDevInfo = null;
	private ModelHelper mParam;
	
	/**
	 * This is a thread that decodes IO-control packets (a 16-byte header followed by a payload)
	 * into a fixed 5120-byte buffer.
	 */
	class ThreadRecvIOCtrl extends Thread
	{
		byte[] pIOData = new byte[5120];
	
		/**
		 * The parameter hides the field of the same name. Every read in this method uses the
		 * buffer that is passed in.
		 */
		void myDoIOCtrl(int handleSession, byte[] pIOData)
		{
			// The header is always read from offset 0, and the payload always starts at offset 16.
			AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
			stIOCtrlHead.setData(pIOData, 0);
			
			int nDataSize = stIOCtrlHead.getDataSize();
			// The header is 16 bytes, so the payload can be at most 5104 bytes with the 5120-byte
			// buffer. A negative or larger size would make the payload copies below throw, so such
			// a packet is logged and dropped.
			if (nDataSize < 0 || nDataSize > pIOData.length - 16) {
				Log.d(TAG, "IOCtrl data size out of range: " + nDataSize);
				return;
			}
			
			// The payload follows the 16-byte header; most responses are copied out and forwarded by type.
			switch (stIOCtrlHead.getIOCtrlType()) {
            case 0: {
                if (stIOCtrlHead.getDataSize() >= 4) {
                    // The camera index is a little-endian int in the first 4 payload bytes. The
                    // size check above ensures those bytes are inside the payload.
                    int nCamIndex = Packet.byteArrayToInt_Little(pIOData, 16);

                    System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex);
					str_log = "AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex;
                    // The camera index is passed on as the third argument together with the
                    // constants 5113 and 0.
                    updateAVListenerInfo(5113, 0, nCamIndex);
                }
                break;
            }

            case 6: // IOCTRL_TYPE_DEVINFO_RESP
                if (stIOCtrlHead.getDataSize() >= 56)
                {
                    // The payload is copied into its own array, so the forwarded data is not
                    // affected when the receive buffer is reused.
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    
                	stDevInfo = new Ex_IOCTRLDeviceInfoResp();
                    stDevInfo.setData(data, 0);

                    strModelOfDevInfo = stDevInfo.getModel();
                    
                	// mParam must be set before the first device-info response arrives, because it
                	// is used here without a null check.
                	mParam.parseModel(strModelOfDevInfo);
                	
                    System.out.println("IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo=" + strModelOfDevInfo + 
                    	" dev_id=" + m_devID);
                    
					// The record status comes from the device-info response, not from the on/off
					// response. Case 18 only logs it.
					m_bManuRecStatus = stDevInfo.getTotal() > 0;
					str_log = "IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo=" + strModelOfDevInfo + 
					" dev_id=" + m_devID;
                    updateRecvIOCtrl(6, data);
                }
                break;
            case 8: // IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP
                if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 12){
                		// This response is parsed directly from the receive buffer at the payload
                		// offset. The forwarded copy is made separately below.
                		Ex_IOCTRLPlayRecordResp stPlayResp = new Ex_IOCTRLPlayRecordResp(pIOData, 16);
                		
                		int state = stPlayResp.getCmd();
                		Log.d(TAG,this+", AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP@"+Integer.toHexString(state));
                		if(state == 16){
                			// The end flag is cleared before the download thread starts, so the
                			// new thread does not see the previous download's end state.
                			m_bDownloadEnd = false;
                			// A new download thread starts only when none exists, so a repeated
                			// state 16 (or state 0 for ".mp4") never starts a second one.
                			if (m_threadDownload == null) {  
                       			 m_threadDownload = new ThreadDownload(stPlayResp.getFileSize());  
                       			 m_threadDownload.start();  
                       		}
                		}else if(state == 20){
                			// State 20 marks the download as ended before stopping it. State 19
                			// stops it without setting the flag, which leaves the two cases
                			// distinguishable.
                			m_bDownloadEnd = true;
                			manuel_stopDownload(false);
                		}else if(state == 19){
                			manuel_stopDownload(false);
                		}else if (state == 0){
                			// States 0 and 4 only affect the download when the video extension is
                			// ".mp4". For other extensions they are forwarded and nothing else
                			// happens.
                			if(getVideoSubName().equals(".mp4")){
                				m_bDownloadEnd = false;
                				if (m_threadDownload == null) {  
                           			 m_threadDownload = new ThreadDownload(stPlayResp.getFileSize());  
                           			 m_threadDownload.start();  
                           		}
                			}
                		}else if (state == 4){
                			if(getVideoSubName().equals(".mp4"))
                				m_bDownloadEnd = true;
                		}
                		
                		// For ".mp4" a state-20 response ends processing here, so listeners never
                		// get type 8 for it. Every other state, and every state for other
                		// extensions, is still copied and forwarded.
                		if(getVideoSubName().equals(".mp4"))
                			if(state == 20)
                				break;
                		//copy data
                		byte[] data = new byte[stIOCtrlHead.getDataSize()];
                        System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                        updateRecvIOCtrl(8, data);
               		}
               	}
                
            	break;            	
            case 11: // LISTEVENT response
                if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 12){
                		//copy data
                		byte[] data = new byte[stIOCtrlHead.getDataSize()];
                        System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                        updateRecvIOCtrl(11, data);
                        
                        System.out.println("LISTEVENT RESP DataSize="+data.length);
						str_log = "LISTEVENT RESP DataSize="+data.length;
                	}
                }
                break;
            case 12:
            	if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 24){
                		//copy data
                		byte[] data = new byte[stIOCtrlHead.getDataSize()];
                        System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                        // Types 12 and 48 both add to mEventReportedCount, once per accepted
                        // packet.
                        mEventReportedCount++;
                        updateRecvIOCtrl(12, data);
                	}
                }
            	break;
            case 18: // IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP
            	if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 8){                		
                		// The flags are payload bytes 0, 1, 3 and 4 (buffer offsets 16, 17, 19,
                		// 20), and payload byte 2 is not read. The 8-byte minimum keeps all four
                		// inside the payload.
                		m_bEmailAlert = pIOData[16] != 0;
                		m_bEventNotify = pIOData[17] != 0;
                		m_bAutoDelRec = pIOData[19]!=0;
                		m_bSoftAP = pIOData[20]!=0;
                        System.out.println(" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email="+
                         m_bEmailAlert + ", event="+m_bEventNotify+
						 ", Recable=" + m_bManuRecStatus + ", m_bAutoDelRec=" + m_bAutoDelRec + ", m_bSoftAP=" + m_bSoftAP);
						 str_log =" IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP,email="+
                         m_bEmailAlert + ", event="+m_bEventNotify+
						 ", Recable=" + m_bManuRecStatus + ", m_bAutoDelRec=" + m_bAutoDelRec + ", m_bSoftAP=" + m_bSoftAP;

                        // This type is forwarded with null data, so listeners must read the flag
                        // fields set above rather than a payload.
                        updateRecvIOCtrl(18, null);
                	}
                }
            	break;
            case 22:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(22, data);
                }
                break;
            case 26:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(26, data);
                }
                break;
            case 28:
                if (stIOCtrlHead.getDataSize() >= 4) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(28, data);
                }
                break;
            case 30:
                if (stIOCtrlHead.getDataSize() >= 4) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(30, data);
                }
                break;
            case 34:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(34, data);
                }
                break;
            case 40:
            	if(stIOCtrlHead.getDataSize() >= 8){
            		byte[] data = new byte[stIOCtrlHead.getDataSize()];
            		System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());                		
            		updateRecvIOCtrl(40, data);
        		}
            	break;
            case 46:
                if (stIOCtrlHead.getDataSize() >= 264) {
            		byte[] data = new byte[stIOCtrlHead.getDataSize()];
            		System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());                		
            		updateRecvIOCtrl(46, data);
        		}
            	break;
            case 48:
            	if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 8){
                		//copy data
                		byte[] data = new byte[stIOCtrlHead.getDataSize()];
                        System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                        mEventReportedCount++;
                        updateRecvIOCtrl(48, data);
                	}
                }
            	break;
            case 50:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(50, data);
                }
                break;
            case 57:
                if (stIOCtrlHead.getDataSize() >= 16) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(57, data);
                }
                break;
            case 68:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(68, data);
                }
                break;
            case 72:
                if (stIOCtrlHead.getDataSize() >= 1) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(72, data);
                }
                break;
            case 74: {
                // Type 74 has no minimum size. A zero-size payload is forwarded as an empty array.
                byte[] data = new byte[stIOCtrlHead.getDataSize()];
                System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                updateRecvIOCtrl(74, data);
                break;
            }
            case 78:
                if (stIOCtrlHead.getDataSize() >= 2) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(78, data);
                }
                break;
            case 82:
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(82, data);
                }
                break;
            case 86:
                if (stIOCtrlHead.getDataSize() >= 40) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(86, data);
                }
                break;
            case 101: { // IOCTRL_TYPE_GET_ONET_DEVINFO_RESP
            	System.out.println("P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize="+stIOCtrlHead.getDataSize());
				str_log = "P2PDev IOCTRL_TYPE_GET_ONET_DEVINFO_RESP updateRecvIOCtrl datasize="+stIOCtrlHead.getDataSize();
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 32) {
                	byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    
                    // The payload is forwarded before it is parsed for the log message.
                    updateRecvIOCtrl(101, data);
                    Ex_IOCTRLGetOnetDevInfoResp stOnetresp = new Ex_IOCTRLGetOnetDevInfoResp(data, 0);
                    System.out.println("P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + dev_id1 +
                        "\nUser Login:" + stOnetresp.getUser_login() +
                        "\nUser Active:" + stOnetresp.getUser_active() +
                        "\nSD file count:" + stOnetresp.getSD_file_count() +
                        "\nSD overwrite count:" + stOnetresp.getSD_overwrite_count() +
                        "\nNet Lan IP:" + stOnetresp.getNetLanIP() +
                        "\nNet Wan IP:" + stOnetresp.getNetWanIP());
                    
					str_log = "P2PDev.IOCTRL_TYPE_GET_ONET_DEVINFO_RESP, dev_id:" + dev_id1 +
                        "\nUser Login:" + stOnetresp.getUser_login() +
                        "\nUser Active:" + stOnetresp.getUser_active() +
                        "\nSD file count:" + stOnetresp.getSD_file_count() +
                        "\nSD overwrite count:" + stOnetresp.getSD_overwrite_count() +
                        "\nNet Lan IP:" + stOnetresp.getNetLanIP() +
                        "\nNet Wan IP:" + stOnetresp.getNetWanIP();
                }
                break;
            }
            case 107:
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 12) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(107, data);
                }
                break;
            case 109:
                if (stIOCtrlHead.getDataSize() > 0 && stIOCtrlHead.getDataSize() >= 12) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(109, data);
                }
                break;
            case 111: {
                System.out.println("IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize="+stIOCtrlHead.getDataSize());
				str_log = "IOCTRL_TYPE_UPGRADE_FIRMWARE_RESP, datasize="+stIOCtrlHead.getDataSize();
                if (stIOCtrlHead.getDataSize() >=8){

                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());

                    updateRecvIOCtrl(111,data);
                }
                break;
            }
            case 113: {
                if (stIOCtrlHead.getDataSize() >=8){

                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());

                    updateRecvIOCtrl(113 , data);
                }
                break;
            }
            case 115: {
                if (stIOCtrlHead.getDataSize() >=8){

                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());

                    updateRecvIOCtrl(115, data);
                }
                break;
            }
            case 129:{
                if (stIOCtrlHead.getDataSize() >=8){

                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());

                    updateRecvIOCtrl(129, data);
                }
                break;
            }
            case 143: {
                // Type 143 has no minimum size, so an empty payload is forwarded as an empty
                // array.
                byte[] data = new byte[stIOCtrlHead.getDataSize()];
                System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                updateRecvIOCtrl(143, data);
                break;
            }
            case 155: {
                // Type 155 has no minimum size, so an empty payload is forwarded as an empty
                // array.
                byte[] data = new byte[stIOCtrlHead.getDataSize()];
                System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                updateRecvIOCtrl(155, data);
                break;
            }
            case 157: {
                if (stIOCtrlHead.getDataSize() >= 8) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(157, data);
                }
                break;
            }
            case 161: {
                if (stIOCtrlHead.getDataSize() >= 16) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(161, data);
                }
                break;
            }
            case 163: {
                if (stIOCtrlHead.getDataSize() >= 16) {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(163, data);
                }
                break;
            }

            case 177:
            case 179:
            case 181: {

                // The three pairing types share this branch and keep their own type code when
                // forwarded. An empty payload is dropped.
                if (stIOCtrlHead.getDataSize() > 0) {
                    byte[] pairingResp = new byte[stIOCtrlHead.getDataSize()];

                    System.arraycopy(pIOData, 16, pairingResp, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(stIOCtrlHead.getIOCtrlType(), pairingResp);
                }
                break;
            }

            case 187:
            case 189: {
                if (stIOCtrlHead.getDataSize() >= 44) {
                    byte[] aResp = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, aResp, 0, stIOCtrlHead.getDataSize());

                    // The armed state is stored and bArmedReceived is set before listeners are
                    // notified, so a listener reading these fields sees the new value.
                    Ex_IOCTRLArmSetting mArmSetting = new Ex_IOCTRLArmSetting(aResp);
                    m_bArmed = mArmSetting.getEnable();
                    bArmedReceived = true;

                    updateRecvIOCtrl(stIOCtrlHead.getIOCtrlType(), aResp);
                }
                break;
            }
            // Unknown types are dropped without logging.
            default:
            	break;
            }
		}
		
	};

}
