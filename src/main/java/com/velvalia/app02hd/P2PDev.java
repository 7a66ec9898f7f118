/*
 * Keeps one peer-to-peer session with a camera over PPPP_APIs and runs its streams. ThreadConnect
 * opens the session and starts ThreadRecvIOCtrl, which answers the password challenge and stores
 * the AES session key. Once authorized, startAV launches ThreadStartAV, which starts
 * ThreadRecvAVData on the selected data channel, plus the audio and video players, and then asks
 * the device to stream. Outgoing commands are framed by sendIOCtrl and scrambled by EncryptPacket;
 * incoming packets are restored by DecryptPacket. Received audio, video and file data pass through
 * FIFO queues to the player and download threads, and results reach the registered IAVListener and
 * IRecvIOCtrlListener objects. The threads coordinate through shared volatile flags: m_bRunning
 * stops them all, each thread has its own flag, and m_handleSession >= 0 marks an open session.
 */
package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Environment;
import android.util.Log;
import android.view.Surface;

import com.p2p.extend.AVFrameHead;
import com.p2p.extend.AVIOCtrlHead;
import com.p2p.extend.AVStreamIOHead;
import com.p2p.extend.Ex_AuthHead;
import com.p2p.extend.Ex_DayTime_t;
import com.p2p.extend.Ex_IOCTRLAVStream;
import com.p2p.extend.Ex_IOCTRLArmSetting;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.extend.Ex_IOCTRLDoorLockSetting;
import com.p2p.extend.Ex_IOCTRLGetOnetDevInfoResp;
import com.p2p.extend.Ex_IOCTRLMotionMask;
import com.p2p.extend.Ex_IOCTRLPlayRecord;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.extend.Ex_IOCTRLSensorSetup;
import com.p2p.extend.Ex_IOCTRLTimestamp;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.syrevio.util.AESCodec;
import com.syrevio.util.AdpcmCodec;
import com.syrevio.util.H264Codec;
import com.syrevio.util.HwH264Decoder;
import com.util.FWVersion;
import com.velvalia.model.ModelHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Manages the P2P connection to a camera device: session, audio/video streams,
 * playback and download, intercom and manual recording.
 */
@SuppressWarnings({ "rawtypes", "unused" })
public class P2PDev {
	// The identity hash in the tag keeps log lines from different P2PDev instances apart.
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	// Both flags start false, so the Log calls guarded by DEBUG are skipped, and verbose logging
	// needs both flags set.
	private boolean DEBUG = false,DEBUG_VERBOSE = false;
	
	//厂商识别
	private final String mCustomerModelName;
	public static BufferedWriter bw = null;
	public static FileWriter fw = null;
	// Static, so every instance and every worker thread overwrites the same string; it only ever
	// holds the latest status message from any device.
	public static String  str_log ;
	public static boolean b_log_switch = false;
	public static String PREFIX_DWS_AS = "AS";

	// Static and shared by all instances. startConn, audioStart, videoStart, intercomStart and
	// manuRecStart refuse to act while it is false, and ThreadStartAV aborts with
	// CONN_INFO_NO_NETWORK. setNetworkAvailable on any one instance changes it for all.
	public static boolean ms_bNetworkAvailable = false;
	
	private static final String HEXES = "0123456789ABCDEF";
	// Size of the AV receive buffers (512 KiB). A stream packet whose declared size exceeds it
	// makes ThreadRecvAVData report CONN_INFO_SESSION_CLOSED and exit.
	public static final int MAX_SIZE_BUF = 524288;
	// Size of the IO-control receive buffers. A control packet declaring more than 5120 bytes ends
	// ThreadRecvIOCtrl in the same way.
	public static final int MAX_SIZE_IOCTRL_BUF = 5120;
	
	// m_nConnMode takes one of these from st_PPPP_Session.getMode() after a successful connect. It
	// is reported to listeners together with the online count.
	public final static int CONN_MODE_P2P			= 0;
	public final static int CONN_MODE_RLY			= 1;
	public final static int CONN_MODE_UNKNOWN		= -1;

	// These codes go to listeners as codeInfo and are kept in m_nConnInfo. ThreadStartAV treats
	// 5002 to 5005 (no network through connect fail) as final failures, and getP2PDevStateStr
	// turns them into text.
	public final static int CONN_INFO_UNKNOWN = 5000;
	public final static int CONN_INFO_CONNECTING = 5001;
	public final static int CONN_INFO_NO_NETWORK = 5002;
	public final static int CONN_INFO_CONNECT_WRONG_DID = 5003;
	public final static int CONN_INFO_CONNECT_WRONG_PWD = 5004;
	public final static int CONN_INFO_CONNECT_FAIL = 5005;
	public final static int CONN_INFO_SESSION_CLOSED = 5006;
	public final static int CONN_INFO_NOT_INITIALIZED = 5007;
	public final static int CONN_INFO_CONNECTE_COUNTDOWN = 5008;
	public final static int CONN_INFO_CONNECTED = 5009;

	// getAmarmStatus returns the first three values. The STATUS_INFO codes are notifications from
	// the video and IO threads; for example, RESOLUTION carries width and height as cmdType and
	// value.
	public static final int STATUS_UNKNOW = -1;
	public static final int STATUS_DISABLE = 0;
	public static final int STATUS_ENABLE = 1;
	public static final int STATUS_INFO_AV_ONLINENUM = 5111;
	public static final int STATUS_INFO_AV_RESOLUTION = 5112;
	public static final int STATUS_INFO_CAM_INDEX_FROM_DEV = 5113;
	public static final int STATUS_INFO_REMOTE_RECORDING = 5114;
	public static final int STATUS_INFO_GET_FRAME = 5115;
	public static final int THREAD_JOIN_TIMEOUT = 500;
	
	// Position of the current frame in its group: 0 on an I-frame, then counted modulo 20 for each
	// P-frame. The backlog-dropping code in myDoVideoData reads and rewrites it.
	public int frameIndex = 0;
	// Set by the video thread at least every 3 seconds from the last decoded bitmap height: above
	// 480 means true. It picks the backlog (4 or 10 queued packets) at which P-frames start being
	// dropped.
	public boolean isHD = false;
	// When true, myDoVideoData trims the video FIFO whenever it backs up past the isHD-dependent
	// threshold.
	public boolean bNeedDropPFrame = false;
	
	//----------------------------------------------
	protected static boolean m_bInitAudio = false;
	// Static lock, also used with the static m_bInitAudio flag in spirit. Every ThreadPlayVideo on
	// the software-decoder path holds it for its whole decode loop, so across all instances one
	// software decoder loop runs at a time. The hardware path skips it unless a snapshot is being
	// grabbed.
	protected static Object  m_syncObj = new Object();
	
	protected boolean ms_bWaitApConnected = false;
	
	long _id = 0;
	String cam_name = "";
	String dev_id1 = "";
	protected String view_pwd = "";
	protected Bitmap snapshot = null;
	private byte[] snapshotRaw = null;
	protected String strModelOfDevInfo = "";
	// The identifier passed to PPPP_Connect. assembleUID copies dev_id1 into it, and startConn
	// does nothing while it is null or empty.
	String m_devID = "";
	// While it is negative, sendIOCtrl_stopCurCam and sendIOCtrl_chgCamIndex skip the stop
	// commands for the old camera.
	public int m_nCurCamIndex = -1; // current camera index
	// Held in seconds: parseVideoName multiplies it by 1000 to get milliseconds, and
	// sendIOCtrl_download sends it times 1000. ThreadDownload writes nothing while it is 0.
	long m_playbackUTCTime = 0; // UTC time of current playback
	// Also the channel ThreadRecvAVData reads from. sendIOCtrl_playback and sendIOCtrl_download
	// refuse to send unless it matches their channel.
	byte	m_nAVDataChannel = CHANNEL_AVDATA_DtoC; // real video/audio:1, playback:3, download(file):4
	int	m_nConnInfo = CONN_INFO_UNKNOWN;
	int m_nConnMode = CONN_MODE_UNKNOWN;
	// Delay ThreadConnect sleeps before each PPPP_Connect attempt; 0 means no delay.
	int mWaitTime_ms = 0;

	//报警总次数
	int mEventReportedCount = 0;
	// True while one frame is being grabbed from the live stream. In this mode ThreadRecvAVData
	// exits after queuing the first I-frame, and ThreadPlayVideo decodes a snapshot or times out.
	volatile boolean m_bGetRealPic = false;
	public volatile boolean m_bEnterLiveView = false;
	protected volatile boolean m_bPlaybackPause = false;
	protected volatile boolean m_bPlaybackEnd = false;
	protected volatile boolean m_bDownloadEnd = false;//download end
	protected volatile boolean m_SoundOn = true;
	// While true, ThreadPlayAudio empties the audio FIFO on every pass and plays nothing. The loop
	// spins without sleeping for as long as the flag stays set.
	protected boolean m_SoundDrop = false;
	volatile boolean m_bDownloadStart = false;
	volatile boolean m_finalVideoData = false;
	protected volatile boolean enablePTZ = false;
	protected volatile boolean enableIntercom = false;
	/** 加密模式，false: 明文传输  true: 加密传输 */
	volatile boolean enableAES = true;
	
	// Reset by setSurface and decodeVideo and set by the first I-frame. The hardware path feeds no
	// frames to the decoder until it is true.
	boolean getIFrame = false;
	// Status variables
	boolean m_bStartAV = false; // Start A/V thread!
	boolean	m_bEmailAlert = false;
	boolean	m_bEventNotify = false;
	boolean	m_bManuRecStatus = false;
	boolean	m_bAutoDelRec = false;
	boolean	m_bSoftAP = false;
	private boolean bArmedReceived = false;
	private boolean	m_bArmed = false;
	// XOR key written into byte 8 of the next outgoing IO-control packet. After each use it
	// becomes byte 0 of that packet XOR the key. Example: an 8-byte payload gives byte 0 = 24
	// (0x18), so key 0x02 becomes 0x1A.
	byte	m_nextXorKeyForIO = 2;
	byte	m_nextXorKeyForAudio = 3;
	// -1 means no session. Most senders check for >= 0 instead of calling PPPP_Check;
	// abnormalDisconn and stopConn reset it to -1.
	int m_handleSession = -1; // If connected!
	// Filled by myDoAuth when the device confirms the password, decrypted with the view password
	// as key. It is zeroed by resetAuthorizeStatus before each connect attempt. Only its first 16
	// bytes serve as the AES-128 key.
	byte	m_bytSessionKey[] = new byte[32];  // 用于加解密交互数据包，用户和设备同时知晓
	protected volatile boolean m_bSessionKeyOk = false; // 只要正确的解析到新的AES KEY，就设置为true。
	//是否 已经收到过 密码验证的回应包。
	protected volatile boolean m_bAuthRespFromDev = false; // signal that the application has received authorization response from device
	// ThreadConnect.run sets it true and stopConn sets it false. Every worker loop tests it, so
	// clearing it ends all of them without joining.
	volatile boolean m_bRunning = false;  //控制各个Thread的运行状态

	// Result of codec setup in decodeVideo. A negative value makes myDoVideoData skip every H.264
	// frame.
	private int m_nInitHwH264Decoder = -1;
	protected static FileOutputStream m_FileOutput  = null;
	
	protected AudioTrack m_AudioTrack = null;
	// Each list is guarded by synchronizing on the list itself. Callbacks run while that lock is
	// held, so a register or unregister call from another thread waits until the notification
	// finishes.
	protected LinkedList<IAVListener> m_avListener = new LinkedList<IAVListener>();
	protected LinkedList<IRecvIOCtrlListener> m_recvIOCtrlListener = new LinkedList<IRecvIOCtrlListener>();
	private ThreadConnect m_threadConnect = null;
	private ThreadStartAV m_threadStartAV = null;
	private ThreadRecvAVData m_threadRecvAVData = null;
	private ThreadRecvIOCtrl m_threadRecvIOCtrl = null;
	private ThreadPlayAudio m_threadPlayAudio = null;
	private ThreadPlayVideo m_threadPlayVideo = null;
	private ThreadDownload m_threadDownload = null;
	private ThreadIntercom m_threadIntercom = null;
	
	// Static, so every instance pushes to and drains the same audio queue; startAV, audioStart and
	// the stop paths all empty it.
	public static FIFO m_fifoAudio = new FIFO();
	// Real-Time-Receive Audio and Video Data
	protected FIFO m_fifoVideo = new FIFO();
	// for download
	protected FIFO m_fifoFile = new FIFO();
	// Set from the frame-head flag plus one for each stream-type-5 file packet, and reset to 0
	// when startAV begins a download.
	protected int downloadPercent = 0;
	// The file at this path is deleted, and the field set to null, by manuel_stopDownload and by
	// the stopThread of ThreadDownload and ThreadIntercom.
	public String save_videoName = null;
	
	// Codes sent to listeners through updateAVListenerInfo. For example, the video thread sends
	// OM_GET_ONE_PIC_TIMEOUT when a snapshot never arrives and OM_IOCTRL_RECORD_PLAY_END when
	// playback runs dry.
	public static final int OM_GET_ONE_PIC_FROM_STREAM = 5210;
	public static final int OM_IOCTRL_RECORD_PLAY_END = 5211;
	public static final int OM_SHOW_DEVICE_VIDEO = 5212;
	public static final int OM_SHOW_OFFLINE_PIC = 5213;
	public static final int OM_GET_ONE_PIC_TIMEOUT = 5214;
	public static final int OM_SNAPSHOT_DECODE=5215;
	public static final int OM_UPDATE_LAST_PIC_FROM_STREAM=5216;
	
	// changeDateTime uses these to choose between sending a UTC seconds count and sending
	// broken-down local time fields.
	private static final int COMMAND_TYPE_GM8126 = 0; 
	private static final int COMMAND_TYPE_OV788 = 1; 
	
	public String tag = "master reconnect";
	// startAV handles the first three types. Any other value, including AV_TYPE_PLAYBACK_LOCAL,
	// makes it return after clearing the FIFOs, without starting a thread.
	public static final int AV_TYPE_REALAV = 1;
	public static final int AV_TYPE_PLAYBACK = 2;
	public static final int AV_TYPE_DOWNLOAD = 3;
	public static final int AV_TYPE_PLAYBACK_LOCAL = 4;
	private Surface displaySurface= null;
	// Channel numbers for PPPP_Read and PPPP_Write. Commands and replies use channel 0, and
	// intercom audio goes to the device on channel 2.
	public final static byte CHANNEL_IOCTRL			= 0;
	public final static byte CHANNEL_AVDATA_DtoC	= 1;
	public final static byte CHANNEL_AVDATA_CtoD	= 2;
	public final static byte CHANNEL_PLAYBACK_DtoC= 3;
	public final static byte CHANNEL_DOWNLOAD_DtoC	= 4;
	 //设备信息
	private  Ex_IOCTRLDeviceInfoResp stDevInfo = null;
	
	private final FWVersion mFWVerLocalImage = FWVersion.create(false, new byte[]{
	});
	private final FWVersion mFWVerSupported = FWVersion.create(false, new byte[]{
	});
	
	private HwH264Decoder m_decoder = null;
	// Created lazily. decodeVideo sets m_decoder to null after uninit, so the next call here
	// builds a fresh decoder.
	private HwH264Decoder getDecoder() {
		if(m_decoder == null)
			m_decoder =new HwH264Decoder();
		return m_decoder;
	}
	private ModelHelper mParam;

	public P2PDev() {
		mCustomerModelName = "SMART";
		mParam = new ModelHelper();
	}

	// Only takes effect when the hardware decoder is enabled. It initializes the decoder at
	// 640x480 on the given surface, and if that fails it waits 300 ms and tries once more,
	// ignoring the second result. Clearing getIFrame makes decoding wait for the next I-frame.
	public void setSurface(Surface surface){
		displaySurface = surface;
		if(HwH264Decoder.isUseHardwareDecoer()){
			getIFrame = false;
			if(getDecoder().init(surface, 640, 480) != true){
			   try {
				   Thread.sleep(300);
			   } catch (InterruptedException e) {
					e.printStackTrace();
			   }
			  getDecoder().init(surface, 640, 480);
			}
		}
	}


	public void assembleUID() {
		// Must run after setDev_id1 and before startConn, because the connect thread only uses
		// m_devID.
		m_devID = dev_id1;
	}
	
	private boolean isNullField(String strField)
	{
		return (strField == null || strField.length() == 0);
	}
    
    // ThreadConnect calls this before every connect attempt, so settings cached from a previous
    // session are not reported for the new one.
    private void resetCameraParameters()
    {
    	m_bEmailAlert	= false;
    	m_bEventNotify	= false;
    	m_bManuRecStatus= false;
    	m_bAutoDelRec	= false;
    	m_bSoftAP		= false;
    	m_bArmed		= false;
    	bArmedReceived	= false;
    }
    
    // The key is wiped together with both flags, so isAuthorized and isViewPwdOK read "waiting"
    // until the next handshake finishes.
    private void resetAuthorizeStatus()
    {
    	m_bSessionKeyOk = false;
    	m_bAuthRespFromDev = false;
    	Arrays.fill(m_bytSessionKey, (byte) 0);
    }
    
    private boolean checkPPPPSessionInfo()
    {
        // The session counts as connected only while PPPP_Check on the current handle succeeds;
        // with the handle at -1 this is whatever PPPP_Check returns for that handle.
        return getPPPPSession() != null;
		
	}	
	
    public void resetEventCount()
    {
    	mEventReportedCount = 0;
    }
	public int getEventCount()
	{
		return mEventReportedCount;
	}				
	
	public boolean isEmailAlert()	
	{
		return m_bEmailAlert;
	}
	
	public boolean isEventNotify()	
	{
		return m_bEventNotify;
	}
	
	public boolean isManuRecable()	
	{
		return m_bManuRecStatus;
	}
	
	public boolean isAutoDelRec()	
	{
		return m_bAutoDelRec;
	}
	
	
    public boolean isConnected()
    {
        return checkPPPPSessionInfo();
    }
    
    public boolean isAuthorized()
    {
		return m_bSessionKeyOk;
	}
    
	public boolean isStartAV()
	{
		// True once ThreadStartAV has run, even if authorization then failed, as long as the
		// session still checks out.
		return isConnected() && m_bStartAV;
	}

	public boolean isDownload(){
		return m_threadDownload != null && m_threadDownload.bDownloading;
	}
    
	public boolean isRecvIOCtrlAlive()
	{
		DebugLog.d(TAG, "isRecvIOCtrlAlive, null?" + (m_threadRecvIOCtrl == null) + " Alive:" + (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.isAlive()) + " bRecving:" + (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.bRecvingIO) + " m_bRunning:" + m_bRunning);
		// All three conditions are needed: the object exists, the thread is alive, and its receive
		// flag has not been cleared by stopThread.
		return (m_threadRecvIOCtrl != null) && (m_threadRecvIOCtrl.isAlive()) && (m_threadRecvIOCtrl.bRecvingIO); 
	}
	
	public boolean isPTZ()
	{
		return enablePTZ;
	}
	
	public boolean isIntercom()
	{
		return enableIntercom;
	}

	public boolean isGetRealPic()
	{
		return m_bGetRealPic;
	}

	public int isViewPwdOK()
	{
    	// Four outcomes: 0 means the device answered and the key was decrypted; 1 means it
    	// answered without a usable key, as with a wrong password; -1 means a key exists without
    	// the answer flag; -2 means still waiting.
    	if(m_bAuthRespFromDev){		
    		if(isAuthorized())
    			return 0;
    		return 1;
    	}
    	else {
    		if(isAuthorized())
    			return -1;
    		return -2;
    	}
	}
	// 设置回放暂停标识
	public void setPlaybackPause(boolean bPause){
		m_bPlaybackPause = bPause;
	}
	// 重置回放结束标识
	public void setPlaybackEnd(boolean bEnd){
		m_bPlaybackEnd = bEnd;
	}

	public void setSound(boolean bSoundOn){
		m_SoundOn = bSoundOn;
	} 

	public void setSoundDrop(boolean bSoundDrop){
		m_SoundDrop = bSoundDrop;
	} 
	
	public void setNetworkAvailable(boolean available)
	{
		ms_bNetworkAvailable = available;
	}
	
	public int getDownloadPercent(){
		return downloadPercent;
	}
	
	public long getTotalReceiveAvData()	{		
		// 0 when no receiver thread exists. Otherwise, bytes counted from non-timeout reads while
		// that receiver was active.
		return m_threadRecvAVData != null ? m_threadRecvAVData.totalReceiveByte : 0;
	}
	
    public long getAvgReceiveAvDataBps() 
    {
		// Running average kept by ThreadRecvAVData; 0 before any timed read or when no receiver
		// exists.
		long avg = 0;
		if(m_threadRecvAVData != null)
			avg = m_threadRecvAVData.getAvgBps();		
		return avg;
    }
    
    public long getReceiveStartTime() 
    {
		// -1 when there is no receiver. Otherwise, the time the receiver was created or last told
		// to stop, which is the start of its forced-close window.
		long time = -1;
		if(m_threadRecvAVData != null)
			time = m_threadRecvAVData.nExitTick0;		
		return time;
    }   
    
	public int getFifoVideo(){	    			
		return m_fifoVideo.getNum();
	}
	
	public int getFifoAudio(){	    			
		return m_fifoAudio.getNum();
	}
	
    public int []  getPpppBuffer()
    {
    	// Index 0 holds the write-buffer figure and index 1 the read-buffer figure that
    	// PPPP_Check_Buffer reports for the current AV channel.
    	int []WriteSize = new int[1];
    	int []ReadSize = new int[1];
    	int BuffersSize []=new int[2];
    	PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, WriteSize, ReadSize );
		BuffersSize[0] = WriteSize[0];
		BuffersSize[1] = ReadSize[0];
		return   BuffersSize;
    }
    
    // -1: arm status not received yet
    public int getAmarmStatus() 
    {
    	// bArmedReceived is set only after an arm GET or SET response has been parsed, so
    	// STATUS_UNKNOW is returned until then.
    	if(bArmedReceived){
    		if(m_bArmed){
    			return STATUS_ENABLE;
    		}
    		return STATUS_DISABLE;
    	}
    		return STATUS_UNKNOW;
    }   
    
	public synchronized boolean initAudioDev(int nSampleRate, int nChannel, int nNetDataBitwidth) {
		// Returns false when the track is already set up and also on failure. The "already set up"
		// flag is static, so a track initialized by any instance blocks this one. nChannel 1
		// selects stereo and anything else mono; nNetDataBitwidth 1 selects 16-bit and anything
		// else 8-bit. The call (8000, 0, 1) gives 8 kHz mono 16-bit.
		boolean bRet = false;
		if(m_bInitAudio == false) {
			int channel = nChannel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int bitwidth =  nNetDataBitwidth == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
			int minBufSize = AudioTrack.getMinBufferSize(nSampleRate, 
														channel, 
														bitwidth);

			// If the platform rejects the parameters, no track is built and m_bInitAudio stays
			// false, so a later call can retry.
			if(minBufSize != AudioTrack.ERROR_BAD_VALUE && minBufSize != AudioTrack.ERROR){
				bRet = true;
				try{
					m_AudioTrack = new AudioTrack(
											    AudioManager.STREAM_MUSIC,
											    nSampleRate,
												channel,
												bitwidth,
												minBufSize,
												AudioTrack.MODE_STREAM);
				}
				catch (IllegalArgumentException iae){
					iae.printStackTrace();
					// When the constructor throws, the method returns false before setting the
					// flag, so the caller sees the same state as before the call.
					return false;
				}
				System.out.println("Initial AudioTrack sampleRate:" + nSampleRate + " channel:" + channel + " audioFomat:" + bitwidth + " miniBufSize:" + minBufSize);
				str_log = "Initial AudioTrack sampleRate:" + nSampleRate + " channel:" + channel + " audioFomat:" + bitwidth + " miniBufSize:" + minBufSize;

				// Set only after the AudioTrack exists, which is why deinitAudioDev can rely on
				// the flag to find a track to release.
				m_bInitAudio = true;
			}
		}		
		return bRet;
	}
	
	public synchronized void deinitAudioDev() {
		// A playing track is stopped and flushed before release. If stop throws, the method
		// returns early, the track is not released and m_bInitAudio stays true.
		if(m_bInitAudio == true) {
			if(m_AudioTrack != null) {	
				if(m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					try{
						m_AudioTrack.stop();
					}
					catch (IllegalStateException ise){
						ise.printStackTrace();
						return;
					}			
					m_AudioTrack.flush();
				}
				m_AudioTrack.release();
				m_AudioTrack = null;
			}
			m_bInitAudio = false;
		}
	}
	
	public static int initAll()
	{
		// Static; must run once before any instance connects. It sets up the PPPP library and the
		// AES codec and returns PPPP_Initialize's result.
		String strPara = "";
        int nRet = PPPP_APIs.PPPP_Initialize(strPara.getBytes());
		AESCodec.AES_Init();
		return nRet;
    }
	
	public static int deinitAll()
	{
		// Static counterpart of initAll; it shuts down both libraries for every instance at once.
		str_log = "[ P2PDev-- deinitAll() --------------End-------------------- ]";
		int nRet = PPPP_APIs.PPPP_DeInitialize();
		AESCodec.AES_Deinit();
		return nRet;
	}
	
	// 注册数据接收监听
	public void regAVListener(IAVListener listener)
	{
		// Null and already-registered listeners are ignored. New ones are appended, so
		// notifications reach listeners in registration order.
		synchronized (m_avListener) {
		if(listener != null){
			if(!m_avListener.contains(listener)){
					m_avListener.addLast(listener);
				}
			}
		}
	}
			
	// 取消数据接收监听
	public void unregAVListener(IAVListener listener)
	{
		// Matches by identity (==) rather than equals and removes only the first match.
		synchronized (m_avListener) {
			if( listener != null && !m_avListener.isEmpty()){
				for(int i=0; i< m_avListener.size(); i++){
					IAVListener curListener = m_avListener.get(i);
					if(curListener == listener){
						m_avListener.remove(i);
						break;
					}
				}
			}
		}
	}
	
	public void regRecvIOCtrlListener(IRecvIOCtrlListener listener)
	{
		// Same rules as regAVListener: null and duplicates are ignored, and order of registration
		// is kept.
		synchronized (m_recvIOCtrlListener) {
			if(listener != null)
				if(!m_recvIOCtrlListener.contains(listener))
					m_recvIOCtrlListener.addLast(listener);
		}

	}
	
	public void unregRecvIOCtrlListener(IRecvIOCtrlListener listener)
	{
		// Identity match, first occurrence only; an empty list or a null argument changes nothing.
		synchronized (m_recvIOCtrlListener) {
			if(listener != null && !m_recvIOCtrlListener.isEmpty()){
				for(int i=0; i<m_recvIOCtrlListener.size(); i++){
					IRecvIOCtrlListener curListener = m_recvIOCtrlListener.get(i);
					if(curListener == listener){
						m_recvIOCtrlListener.remove(i);
						break;
					}
				}
			}
		}

	}
	
	private void updateAVListenerInfo(int codeInfo, int cmdType, int value)
	{
		// Called from worker threads. Each listener receives this P2PDev as the source, and the
		// list lock is held throughout.
		synchronized (m_avListener) {
			for(int i=0; i<m_avListener.size(); i++){
				IAVListener curListener = m_avListener.get(i);
				curListener.updateAVInfo(codeInfo, this, cmdType, value);
			}
		}

	}

	private void doSomethingBeforeUpdateAVInfo(int codeInfo)
	{
		if ( codeInfo == CONN_INFO_SESSION_CLOSED ) {
			new Thread(new Runnable() 
			{				
				@Override
				public void run() {
					abnormalDisconn();
				}
			}).start();
		}
	}
	
	private void updateAVListenerInfo2(int codeInfo, int cmdType, int value)
	{
		// Same fan-out as updateAVListenerInfo but through updateAVInfo2; the video thread uses it
		// for the remote-recording state.
		synchronized (m_avListener) {
			for(int i=0; i<m_avListener.size(); i++){
				IAVListener curListener = m_avListener.get(i);
				curListener.updateAVInfo2(codeInfo, this, cmdType, value);
			}
		}

	}

	private void updateAVListenerVFrame(Bitmap bmp)
	{
		// In the hardware path the bitmap is null, which tells listeners that a frame went to the
		// surface rather than into a bitmap.
		synchronized (m_avListener) {
			for(int i=0; i<m_avListener.size(); i++){
				IAVListener curListener = m_avListener.get(i);
				curListener.updateVFrame(bmp  ,this);
			}
		}
	}

	private void  updateRecvIOCtrl(int streamType, byte[] bytBuf)
	{
		// Despite the parameter name, callers pass the IO-control type number. Besides replies
		// from the device, it also echoes outgoing pan-tilt commands and reports download results
		// produced inside this class.
		synchronized (m_recvIOCtrlListener) {
			for(int i=0; i<m_recvIOCtrlListener.size(); i++){
				IRecvIOCtrlListener curListener = m_recvIOCtrlListener.get(i);
				curListener.onRecvIOCtrlData(streamType, this, bytBuf);
			}
		}
	}
	
	// Returned by this class itself when it refuses to send. Other negative results come straight
	// from PPPP_Write.
	public static final int ER_ANDROID_NULL 				= -5000;
	public static final int ER_ANDROID_WRONG_PWD    		= -5001;
	public static final int ER_ANDROID_CMD_INVALID  		= -5002;
	public static final int ER_ANDROID_CMD_NOTSUPPORT  		= -5003;
	public static final int ER_ANDROID_CMD_WAS_BUSY  		= -5004;

	public int sendIOCtrl_fetchMotionMaskStatus(){
		// Same pattern as the other feature commands: ER_ANDROID_NULL without a connected and
		// authorized session, ER_ANDROID_CMD_NOTSUPPORT when the model lacks the feature,
		// otherwise the PPPP_Write result. The device's reply arrives as type 163 and is forwarded
		// to listeners.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isSupportMotionMask()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
			}else{
				byte[] bytData = Ex_IOCTRLMotionMask.getByteToQueryStatus();
				nRet = sendIOCtrl(m_handleSession, 162, bytData, bytData.length, 4);
				DebugLog.d(TAG, "sendIOCtrl_fetchMotionMaskStatus(): ret=" + nRet);
			}
		}
		return nRet;
	}

	public int sendIOCtrl_fetchTimeStampStatus(){
		// Queries the time-stamp overlay settings; the reply arrives as type 115 and is forwarded
		// to listeners unchanged.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isSupportTimeStamp()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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
		// Only the two WAPPCS and WAPPESR models may ask for their sensor list. The reply types
		// handled together in myDoIOCtrl (177, 179, 181) are forwarded as received.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(mParam.getModel() != ModelHelper.DEV_MODE_WAPPCS &&
			   mParam.getModel() != ModelHelper.DEV_MODE_WAPPESR){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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
		// The query payload is eight zero bytes. myDoIOCtrl parses the reply to update m_bArmed
		// and bArmedReceived before forwarding it.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			byte[] bytData = new byte[8];
			nRet = sendIOCtrl(m_handleSession, 
							  Ex_IOCTRLArmSetting.GET_ARM_REQ, 
							  bytData, bytData.length, 4);
			DebugLog.d(TAG, "sendIOCtrl_fetchArmSetting(): ret=" + nRet);
		}
		return nRet;
	}

	public int sendIOCtrl_fetchDoorLockSetting(){
		// Limited to the models isRVDP lists; the type 157 reply is forwarded once it carries at
		// least 8 bytes.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isRVDP()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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
		// Day and night masks are packed by Ex_IOCTRLMotionMask; the reply comes back as type 161
		// and is forwarded to listeners.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isSupportMotionMask()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isSupportTimeStamp()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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
		// The key must be non-null and at most 16 bytes. The 24-byte payload puts the low byte of
		// nLockNo at index 0 and the key from index 8, zero-padded. Example: a 6-byte key fills
		// bytes 8 to 13, and bytes 14 to 23 stay 0.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isRVDP()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
			}else{
				if(bytKey == null || bytKey.length > 16){
					nRet = ER_ANDROID_CMD_INVALID;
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
		// Byte 1 carries the on or off choice and the other seven bytes stay zero; limited to the
		// models isRVDP lists.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!isRVDP()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
			}else{
				byte[] bytData = new byte[8];
				Arrays.fill(bytData, (byte) 0);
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
		// Byte 0 = 1 selects the track toggle on type 154, while the volume toggle below sends
		// byte 0 = 3 on type 73.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!mParam.isSupportMelody()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(!mParam.isSupportMelody()){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
			}else{
				byte[] bytData = new byte[8];
				Arrays.fill(bytData, (byte) 0);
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
		// Accepted for the GMAPP3E model only; byte 0 carries 1 to enable or 0 to disable.
		int nRet = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			if(mParam.getModel() != ModelHelper.DEV_MODE_GMAPP3E){
				nRet = ER_ANDROID_CMD_NOTSUPPORT;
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

	public void sendIOCtrl_stopCurCam(boolean bAlsoAudio){
		// Checks the raw handle rather than PPPP_Check. When no camera is selected it sends
		// nothing but still logs. The selected index is left unchanged, and the 10 ms pauses space
		// the stop-video (2) and stop-audio (4) commands.
		if(m_handleSession >= 0 && isAuthorized()){
			if(m_nCurCamIndex >= 0){
				Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
				byte[] bytIOData = stIOCtrlAV.getBytes();
				// stop video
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

	public void sendIOCtrl_chgCamIndex(int nCamIndexNew, boolean bAlsoAudio){
		// Nothing happens when the index is unchanged. The old camera is stopped (2, then 4 if
		// audio) and the new one started (1, then 3 if audio). Example: 0 to 1 with audio sends 2
		// and 4 for camera 0, then 1 and 3 for camera 1. A negative new index stops the old camera
		// and leaves the selected index as it was.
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

	public int sendIOCtrl_on_off(boolean isGet, byte eValue, byte nValue){
		int nRet;
		if(m_handleSession >= 0 && isAuthorized()){
			// Get mode clears the five cached flags and sends type 17 with no payload; myDoIOCtrl
			// refills four of them from the type 18 reply.
			if(isGet){
				m_bEmailAlert = m_bEventNotify = m_bManuRecStatus = m_bAutoDelRec = m_bSoftAP = false;
				nRet = sendIOCtrl(m_handleSession, 
				   			   17, 
				   			   null, 0, 4);
			}else{// set
				// Set mode sends type 13 with eValue and then type 15 with nValue, 4 ms apart.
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
				Arrays.fill(bytData, (byte)0);
				bytData[0] = nValue;
				int nRet2 = sendIOCtrl(m_handleSession, 
								 15, 
								 bytData, 
								 bytData.length, 
								 4);
				System.out.println(" sendIOCtrl_on_off(set, .) nRet1=" + nRet1 + ", nRet2=" + nRet2);
				str_log = " sendIOCtrl_on_off(set, .) nRet1=" + nRet1 + ", nRet2=" + nRet2;
				// The bitwise AND of the two results is negative only when both are negative.
				// Example: -1 & 20 = 20, while -3 & -5 = -7.
				nRet = nRet1 & nRet2;
			}
		}else{
			nRet = ER_ANDROID_NULL;
		}
		return nRet;
	}

	public int sendIOCtrl_playback(int nPlaybackCmd){
		int nRet = ER_ANDROID_NULL;
		// Refused unless the current data channel is playback. The stored UTC seconds go to the
		// device unscaled, unlike the download variant.
		if(m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC){
			byte[] bytData = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex, m_nCurCamIndex, nPlaybackCmd, m_playbackUTCTime);
			nRet = sendIOCtrl(m_handleSession, 7, bytData, bytData.length, 4);
		}
		return nRet;
	}

	public int sendIOCtrl_download(int nPlaybackCmd){
		int nRet = ER_ANDROID_NULL;
		// Refused unless the download channel is active. The stored seconds are multiplied by 1000
		// before being packed.
		if(m_handleSession >= 0 && isAuthorized() && m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC){
			byte[] bytData = Ex_IOCTRLPlayRecord.parseConent(m_nCurCamIndex, m_nCurCamIndex, nPlaybackCmd, m_playbackUTCTime*1000);
			nRet = sendIOCtrl(m_handleSession, 7, bytData, bytData.length, 4);
		}
		return nRet;
	}


	public int sendIOCtrl_outer(int nIOCtrlType, byte[] byt8DataRef, int nBuffSize){
		int retCode = ER_ANDROID_NULL;
		if(DEBUG){
			if(m_handleSession < 0 || !isAuthorized()){
				Log.d(TAG, "sendIOCtrl_outer(" + nIOCtrlType + "): " + 
						 "retCode=" + retCode + " @ " + dev_id1);
			}
	    }	
	    // General pass-through for callers that build their own payload. It needs an open handle
	    // and authorization, and otherwise returns ER_ANDROID_NULL.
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
		// No session or authorization check here; sendIOCtrl itself returns ER_ANDROID_WRONG_PWD
		// without a key. Byte 1 is fixed at 4.
		byte[] bytData = new byte[8];
		Arrays.fill(bytData, (byte)0);
		bytData[0] = (byte)PTCMD;
		bytData[1] = 4;
		// Listeners receive the command as type 9 before it is written, even if the write later
		// fails.
		updateRecvIOCtrl(9, bytData);
		sendIOCtrl(m_handleSession, 9, bytData, bytData.length, 4);
	}

	public int sendIOCtrl_PTAction(int PTCMD, int stepOrPosition) {
		// Same as the single-argument form, but byte 1 holds the low byte of stepOrPosition and
		// the write result is returned.
		byte[] bytData = new byte[8];
		Arrays.fill(bytData, (byte)0);
		bytData[0] = (byte)PTCMD;
		bytData[1] = (byte)stepOrPosition;
		updateRecvIOCtrl(9, bytData);
		return sendIOCtrl(m_handleSession, 9, bytData, bytData.length, 4);
	}
		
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
		int ret = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			Ex_IOCTRLArmSetting mArmSetting = new Ex_IOCTRLArmSetting();
			// The current m_bArmed is sent along with the siren values, so the armed state is
			// resent unchanged.
			byte[] byt = mArmSetting.getBytes(m_bArmed, volume, duration_in_sec);
			ret = sendIOCtrl(m_handleSession, 
							 Ex_IOCTRLArmSetting.SET_ARM_REQ, 
							 byt, byt.length, 4);
		}else{
			ret = ER_ANDROID_NULL;
		}
		return ret;
	}
	
	public int sendIOCtrl_ArmSetting(boolean enable, String passwd){
		int ret = ER_ANDROID_NULL;
		if(isConnected() && isAuthorized()){
			Ex_IOCTRLArmSetting mArmSetting = new Ex_IOCTRLArmSetting();
			byte[] byt = mArmSetting.getBytes(enable, passwd);
			ret = sendIOCtrl(m_handleSession, 
							 Ex_IOCTRLArmSetting.SET_ARM_REQ, 
							 byt, byt.length, 4);
			// m_bArmed changes locally as soon as the write succeeds, before the device's reply.
			// The later reply overwrites it with the device's view.
			if(ret > 0){
				m_bArmed = enable;
			}
			DebugLog.d(TAG, "sendIOCtrl_ArmSetting(): ret=" + ret);
		}else{
			ret = ER_ANDROID_NULL;
		}
		return ret;
	}

	public int sendIOCtrl_PlayVideo(int camIndex, int resolution, int callAnswer) {
		// Sends start-video (type 1) for the given camera without checking the handle;
		// ThreadStartAV uses it after authorization.
		Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(camIndex, resolution, callAnswer);
		byte[] bytIOData = stIOCtrlAV.getBytes();
		
		return sendIOCtrl(m_handleSession, 1, bytIOData, bytIOData.length, 4);
	}

	// Packet layout: 20-byte header (length, stream type, command, data size) followed by the data
	private int sendIOCtrl(int handleSession, int nIOCtrlType, byte[] pIOData, int nIODataSize, int nStreamIOType) {
		int nRet;
		// Example: type 162 with an 8-byte payload makes a 28-byte packet. Bytes 0 to 2 hold 24,
		// byte 3 = 4, byte 4 = 0xA2, byte 5 = 0, byte 6 = 8, and the payload starts at byte 20.
		// Byte 3 overwrites the top byte of the length, so the length must fit in 24 bits.
		if (nIODataSize >= 0 && nIOCtrlType >= 0) {
			// Stream type 1 carries the password handshake and may be sent before a session key
			// exists; every other stream type needs authorization.
			if (nStreamIOType != 1 && !isAuthorized()) {
				nRet = ER_ANDROID_WRONG_PWD;
			} else {
				int nSize = nIODataSize + 20;
				byte[] packet = new byte[nSize];
				Arrays.fill(packet, (byte) 0);
				byte[] byt = Packet.intToByteArray_Little(nIODataSize + 16);
				System.arraycopy(byt, 0, packet, 0, 4);
				packet[3] = (byte) nStreamIOType;
				packet[4] = (byte) nIOCtrlType;
				packet[5] = (byte) (nIOCtrlType >>> 8);
				// With null data the size bytes stay 0 and nothing is copied, so the packet is a
				// bare 20-byte header.
				if (pIOData != null) {
					packet[6] = (byte) nIODataSize;
					packet[7] = (byte) (nIODataSize >>> 8);
					System.arraycopy(pIOData, 0, packet, 20, nIODataSize);
				}
				// Encryption comes after framing, so the payload XOR and the AES block over bytes
				// 4 to 19 both act on the finished packet. Handshake packets go out in the clear.
				if (enableAES && nStreamIOType != 1) {
					EncryptPacket(packet, nSize);
				}
				nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_IOCTRL, packet, nSize);
				Log.d(TAG, "sendIOCtrl(): nRet=" + nRet + ", handleSession=" + handleSession
						+ ", nStreamIOType=" + nStreamIOType + ", nIOCtrlType=0x" + Integer.toHexString(nIOCtrlType));
			}
		} else {
			nRet = ER_ANDROID_NULL;
		}
		return nRet;
	}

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
			nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_AVDATA_CtoD, packet, nSize);
		}
		System.out.println(" sendData(PPPP_Write) nRet=" + nRet);
		str_log = " sendData(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	private int sendPCMAudioDataToDevice(int handleSession, byte[] pData, int nDataSize, int audioPara, byte flag) {
		// Used by the intercom. The codec bytes 0xFF and 0x04 form 0x04FF = 1279, the same ID
		// ThreadPlayAudio treats as PCM. Byte 7 carries the caller's flag, bytes 9 to 11 the
		// audioPara bytes, and bytes 12 to 15 the payload length. It is encrypted whether or not
		// enableAES is set.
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
			nRet = PPPP_APIs.PPPP_Write(handleSession, CHANNEL_AVDATA_CtoD, packet, nSize);
		}
		System.out.println(" send Audio Data(PPPP_Write) nRet=" + nRet);
		str_log = " send Audio Data(PPPP_Write) nRet=" + nRet;
		return nRet;
	}

	private synchronized void waitThreadStop() {
		if (DEBUG) Log.d(TAG, "waitThreadStop():  @ " + dev_id1);

		// Most stopThread calls here only clear a flag and return; ThreadStartAV's joins.
		// ThreadConnect and ThreadIntercom are not touched.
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

		// Sends no stop commands and does not close the PPPP handle. It only stops the workers and
		// forgets the handle, so ThreadConnect's next pass sees -1 and reconnects.
		if (m_handleSession >= 0) {
			waitThreadStop();
			m_bStartAV = false;
			m_handleSession = -1;
		}
	}

	public void startConn(int waitTime_ms) {
		if (DEBUG) Log.d(TAG, "startConn(" + waitTime_ms + "): " + m_threadConnect + " @ " + dev_id1);
		// Does nothing without a device ID or while the network is flagged unavailable. A second
		// call while the connect thread exists only sets bManuReconnect, which cuts the current
		// retry wait short.
		if (!isNullField(m_devID) && ms_bNetworkAvailable) {
			mWaitTime_ms = waitTime_ms;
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

		int nRet = ER_ANDROID_NULL;

		// for immediately receiving message
		PPPP_APIs.PPPP_Connect_Break();

		// Clearing m_bRunning first makes every worker loop end on its next check, even before its
		// own stop method is called.
		m_bRunning = false;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();

			// Stop audio (4) and stop video (2) go out before the close. A forced close is chosen
			// by the caller; the return value is the close result, or ER_ANDROID_NULL when no
			// session was open.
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
			// The connect thread is only told to stop when it is alive; it clears m_threadConnect
			// itself when its loop ends.
			if (m_threadConnect != null && m_threadConnect.isAlive()) {
				m_threadConnect.stopThread();
				m_threadConnect = null;
			}
		} catch (NullPointerException ne) {
			ne.printStackTrace();
		}
		// stop thread
		waitThreadStop();
		if (m_threadIntercom != null) {
			// The intercom thread is only flagged, not joined; its loop also ends because
			// m_bRunning is already false.
			m_threadIntercom.bIntercoming = false;
			m_threadIntercom = null;
		}
		m_bStartAV = false;
		return nRet;
	}

	public void startAV(int avType, int camIndex, long playTimeUTC, boolean callanswer, int videoFormat) {
		// The parameters are passed on in a different order, and cancelOthersAudioNotification is
		// fixed at 0.
		startAV(avType, videoFormat, camIndex, playTimeUTC, 0, callanswer);
	}

	public void startAV(int avType, int videoFormat, int camIndex, long playTimeUTC, int cancelOthersAudioNotification, boolean callanswer) {
		if (DEBUG) Log.d(TAG, "startAV(): avType=" + avType
				+ ", camIndex=" + camIndex + ", playTimeUTC=" + playTimeUTC + "Call answer=" + cancelOthersAudioNotification);

		synchronized (this) {
		// Ignored while a start thread still exists, which is between a call and the moment
		// ThreadStartAV clears its own reference at the end of run.
		if (m_threadStartAV == null) {
			m_fifoVideo.removeAll();
			m_fifoAudio.removeAll();
			m_fifoFile.removeAll();
			
			if (avType == AV_TYPE_REALAV) {
				// A running snapshot grab is stopped first, then the method waits a full second
				// before switching to live view.
				if (m_bGetRealPic) {
					stopGetOnePicFromRealStream(); //stop background video
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				m_nCurCamIndex = camIndex;
				m_nAVDataChannel = CHANNEL_AVDATA_DtoC; // real channel
				m_playbackUTCTime = 0;
			} else if (avType == AV_TYPE_PLAYBACK) {//playBack
				m_nCurCamIndex = camIndex;
				m_nAVDataChannel = CHANNEL_PLAYBACK_DtoC; // playback
				m_playbackUTCTime = playTimeUTC;
			} else if (avType == AV_TYPE_DOWNLOAD) { //download
				m_nCurCamIndex = camIndex;
				m_nAVDataChannel = CHANNEL_DOWNLOAD_DtoC; // (file)
				m_playbackUTCTime = playTimeUTC;
				downloadPercent=0;
			} else {
				// Unknown types return here after the three FIFOs have already been emptied.
				return;
			}

			// videoFormat becomes the requested resolution and callanswer decides whether
			// ThreadStartAV starts audio for live view.
			m_threadStartAV = new ThreadStartAV(videoFormat, callanswer, cancelOthersAudioNotification);
			m_threadStartAV.start();
		}
		}
	}

	public int stopAV() {
		if (DEBUG) Log.d(TAG, "stopAV(): m_threadStartAV=" + m_threadStartAV + " @ " + dev_id1);

		// Only the pause flag is reset when no session is open; everything else needs a handle.
		m_bPlaybackPause = false;
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0) {
			// Worker flags are cleared before any command, so the receiver stops queuing while the
			// device is being told to stop.
			if (m_threadPlayAudio != null) m_threadPlayAudio.bPlaying = false;
			if (m_threadRecvAVData != null) m_threadRecvAVData.bRecving = false;
			if (m_threadDownload != null) m_threadDownload.bDownloading = false;
			
			if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
				// Playback stop is command 3 through sendIOCtrl_playback, sent before the generic
				// stop-video and stop-audio commands.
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

			// The return value is the stop-audio write result; the other writes are not reported.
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

	public void manuel_stopDownload(boolean manual_cancel) {
		if (manual_cancel) {
			// Command 19 tells the device to cancel. The IO thread calls this with false when the
			// device itself reports end (20) or cancel (19).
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
			// Only save_videoName is removed here; the temporary file that ThreadDownload writes
			// is renamed or deleted by that thread after its loop ends.
			File f = new File(save_videoName);
			if (f.exists())
				f.delete();
			save_videoName = null;
		}
	}

	public int audioStart() {
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			// The player thread exists before start-audio (3) is sent, so the first packets
			// already find a consumer.
			synchronized (this){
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
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			// Stop-audio is sent before the player is stopped. The FIFO is emptied again
			// afterwards for packets that arrived in between.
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

		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0 && ms_bNetworkAvailable){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			// Start-video for the selected camera; it only sends the command and starts no
			// threads.
			nRet = sendIOCtrl(m_handleSession, 1, 
					bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

	public int videoStop() {
		if (DEBUG) Log.d(TAG, "videoStop(): ");

		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0){
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			// Stop-video, then the video FIFO is emptied so stale frames are not shown when video
			// resumes.
			nRet = sendIOCtrl(m_handleSession, 2, 
					bytIOData, bytIOData.length, 4);
			
			m_fifoVideo.removeAll();
		}
		return nRet;
	}

	public int intercomStart() {
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			// Only one intercom at a time. The recording thread starts only when the start-talk
			// command (19) was written without error. A second call returns ER_ANDROID_NULL.
			if (m_threadIntercom == null) {
				
				Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
				byte[] bytIOData = stIOCtrlAV.getBytes();
				nRet = sendIOCtrl(m_handleSession, 19, bytIOData, bytIOData.length, 4);

				if (nRet >= 0) {
					m_threadIntercom = new ThreadIntercom();
					m_threadIntercom.start();
				}
			}
		}
		return nRet;
	}

	public int intercomStop() {
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			// Returns 0 whatever the write returned. ThreadIntercom.stopThread sleeps 800 ms and
			// then joins, so this call blocks for at least that long.
			sendIOCtrl(m_handleSession, 20, bytIOData, bytIOData.length, 4);
			if (m_threadIntercom != null) {
				m_threadIntercom.stopThread();
				m_threadIntercom = null;
			}
			nRet = 0;
		}
		return nRet;
	}
	
	public int manuRecStart() {
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			// Manual recording on the device: 41 starts it and 42 (below) stops it, both for the
			// selected camera.
			nRet = sendIOCtrl(m_handleSession, 41, bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

	public int manuRecStop() {
		int nRet = ER_ANDROID_NULL;
		if (m_handleSession >= 0 && ms_bNetworkAvailable) {
			Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(m_nCurCamIndex);
			byte[] bytIOData = stIOCtrlAV.getBytes();
			nRet = sendIOCtrl(m_handleSession, 42, bytIOData, bytIOData.length, 4);
		}
		return nRet;
	}

    // XORs the payload with a per-packet key, then AES-encrypts the 16 header bytes after the stream head
    void EncryptPacket(byte[] pData, int nDataSize) {
        // Works in place. Packets shorter than the 20-byte header are left as they are, and the
        // stream type is read from byte 3.
        int nHeadLen = 20;
        if (nDataSize < nHeadLen) {
            return;
        }
        AVStreamIOHead stStreamIOHead = new AVStreamIOHead();
        stStreamIOHead.setData(pData);
        switch (stStreamIOHead.getStreamIOType()) {
            case 3: {
                AVFrameHead stFrameHead = new AVFrameHead();
                stFrameHead.setData(pData, 4);
                if (stFrameHead.getDataSize() > 0) {
                    // Audio uses key 0, so the XOR pass leaves the samples unchanged and only the
                    // AES step below scrambles the header.
                    pData[8] = 0;
                    m_nextXorKeyForAudio = (byte) (pData[0] ^ pData[8] & 0xff);
                    for (int ii = nHeadLen; ii < stFrameHead.getDataSize() + nHeadLen; ii++) {
                        pData[ii] ^= pData[8] & 0xff;
                    }
                }
            }
            break;
            case 4: {
                AVIOCtrlHead stAVIOCtrlHead = new AVIOCtrlHead();
                stAVIOCtrlHead.setData(pData, 4);
                if (stAVIOCtrlHead.getDataSize() > 0) {
                    // The key written to byte 8 is the one the receiver reads back as its XOR key.
                    // Then the next key is derived from byte 0 (the low length byte) and this key.
                    pData[8] = m_nextXorKeyForIO;
                    m_nextXorKeyForIO = (byte) (pData[0] ^ pData[8] & 0xff);
                    for (int ii = nHeadLen; ii < stAVIOCtrlHead.getDataSize() + nHeadLen; ii++) {
                        pData[ii] ^= pData[8] & 0xff;
                    }
                }
            }
            break;
            default:
                break;
        }

        byte[] out_Encry = new byte[32];
        byte[] in_PlainText = new byte[16];
        Arrays.fill(out_Encry, (byte) 0);
        // Bytes 0 to 3 (length and stream type) stay in the clear so the receiver can frame the
        // packet. Only the next 16 bytes go through AES-128 with the first 16 key bytes.
        System.arraycopy(pData, 4, in_PlainText, 0, 16);
        int nSize = AESCodec.AES_Encrypt(128, in_PlainText, 16, m_bytSessionKey, 16, out_Encry);
        // If AES reports no output, the header stays unencrypted and the packet is still sent.
        if (nSize > 0) {
            System.arraycopy(out_Encry, 0, pData, 4, 16);
        }
    }

    // Reverses EncryptPacket: AES-decrypts the 16-byte head, then XORs the payload with the head's key
    int DecryptPacket(int nStreamIOType, byte[] pData, int nDataSize) {
        // pData starts at the 16-byte head, after the 4-byte stream head that the receivers read
        // separately. It returns 0 on success, -1 for unknown stream types, and -2 for short
        // packets, AES failure or a size mismatch.
        switch (nStreamIOType) {
            case 2:
            case 3: {
                if (nDataSize < 16) {
                    return -2;
                }
                byte[] in_EncryText = new byte[16];
                byte[] out_Plain = new byte[32];
                System.arraycopy(pData, 0, in_EncryText, 0, 16);
                if (AESCodec.AES_Decrypt(128, in_EncryText, 16, m_bytSessionKey, 16, out_Plain) <= 0) {
                    return -2;
                }
                // The decrypted head replaces the encrypted one before the size check, so a -2 for
                // a size mismatch still leaves the head decrypted in the buffer.
                System.arraycopy(out_Plain, 0, pData, 0, 16);
                AVFrameHead stFrameHead = new AVFrameHead();
                stFrameHead.setData(out_Plain, 0);
                byte XorKey = stFrameHead.getXorKey();
                // The head's data size plus 16 must equal the bytes received. Example: a head
                // declaring 100 bytes requires exactly 116.
                if (stFrameHead.getDataSize() + 16 != nDataSize) {
                    return -2;
                }
                for (int ii = 16; ii < nDataSize; ii++) {
                    pData[ii] ^= XorKey & 0xff;
                }
            }
            break;
            case 4: {
                if (nDataSize < 16) {
                    return -2;
                }
                byte[] in_EncryText = new byte[16];
                byte[] out_Plain = new byte[32];
                System.arraycopy(pData, 0, in_EncryText, 0, 16);
                if (AESCodec.AES_Decrypt(128, in_EncryText, 16, m_bytSessionKey, 16, out_Plain) <= 0) {
                    return -2;
                }
                System.arraycopy(out_Plain, 0, pData, 0, 16);
                AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
                stIOCtrlHead.setData(out_Plain, 0);
                byte XorKey = stIOCtrlHead.getXorKey();
                int nEnd = stIOCtrlHead.getDataSize() + 16;
                if (nEnd != nDataSize) {
                    return -2;
                }
                for (int ii = 16; ii < nDataSize; ii++) {
                    pData[ii] ^= XorKey;
                }
            }
            break;
            default:
                return -1;
        }
        return 0;
    }

    public int startGetOnePicFromRealStream() {
        // Returns -1 for the DWS, DWH and unknown models or when a grab is already running, and -2
        // without an authorized session or when the request fails. It asks for an HD stream from
        // camera 0 without starting audio or going through ThreadStartAV.
        if (mParam.getModel() == ModelHelper.DEV_MODE_DWS || mParam.getModel() == ModelHelper.DEV_MODE_DWH || mParam.getModel() == ModelHelper.DEV_MODE_UNKW || m_bGetRealPic) {
            return -1;
        }
        if (m_handleSession < 0 || !isAuthorized()) {
            return -2;
        }

        Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0, Ex_IOCTRLAVStream.QualityHd, Ex_IOCTRLAVStream.AUDIO_NOTIFY_NOT_CONSUME);
        byte[] bytIOData = stIOCtrlAV.getBytes();
        int nRet = sendIOCtrl(m_handleSession, 1, bytIOData, bytIOData.length, 4);
        if (nRet < 0) {
            return -2;
        }

        m_nCurCamIndex = 0;
        m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
        m_playbackUTCTime = 0;
        m_bGetRealPic = true;
        // Only the receiver and video player are started. The receiver exits after queuing the
        // first I-frame, and the player decodes it or gives up.
        synchronized (this) {
            if (m_threadRecvAVData == null) {
                m_threadRecvAVData = new ThreadRecvAVData();
                m_threadRecvAVData.start();
            }
            if (m_threadPlayVideo == null) {
                m_threadPlayVideo = new ThreadPlayVideo();
                m_threadPlayVideo.start();
            }
        }
        System.out.println("  startGetOnePicFromRealStream, 2");
        return 0;
    }

    public void stopGetOnePicFromRealStream() {
        // Clearing bRecving before sending stop-video lets the receiver wind down while the device
        // stops streaming.
        if (!m_bGetRealPic) {
            return;
        }
        if (m_threadRecvAVData != null) {
            m_threadRecvAVData.bRecving = false;
        }
        Ex_IOCTRLAVStream stIOCtrlAV = new Ex_IOCTRLAVStream(0);
        byte[] bytIOData = stIOCtrlAV.getBytes();
        sendIOCtrl(m_handleSession, 2, bytIOData, bytIOData.length, 4);
        synchronized (this) {
            if (m_threadRecvAVData != null) {
                m_threadRecvAVData.stopThread();
                m_threadRecvAVData = null;
            }
            if (m_threadPlayVideo != null) {
                m_threadPlayVideo.stopThread();
                m_threadPlayVideo = null;
            }
            m_fifoVideo.removeAll();
        }
        m_bGetRealPic = false;
    }

    private st_PPPP_Session getPPPPSession() {
        // A new session struct is filled on each call; null means PPPP_Check reported non-zero for
        // the current handle.
        st_PPPP_Session SInfo = new st_PPPP_Session();
        if (PPPP_APIs.PPPP_Check(m_handleSession, SInfo) != 0) {
            return null;
        }
        return SInfo;
    }

    public static String getHex(byte[] raw, int pos, int size) {
        // Formats size bytes starting at pos as "XX " pairs; nLen only sizes the builder. Example:
        // {0x0A, 0xFF} with pos 0 and size 2 gives "0A FF ". pos + size must not exceed
        // raw.length.
        if (raw == null) {
            return null;
        }
        int nLen = raw.length;
        if (nLen > size) {
            nLen = size;
        }
        final StringBuilder hex = new StringBuilder(nLen * 2);
        for (int kk = pos; kk < pos + size; kk++) {
            hex.append(HEXES.charAt((raw[kk] & 0xf0) >> 4))
                    .append(HEXES.charAt(raw[kk] & 0xf)).append(" ");
        }
        return hex.toString();
    }

    public boolean isOvSerial() {
        return false;
    }

    public boolean isSensorCam() {
        return false;
    }

    public boolean isDdv() {
        return checkDdv(getDev_id1());
    }

    public boolean isRVDP() {
        // These six models gate the door-lock, bell and lock-status commands, and they make
        // ThreadPlayAudio use smaller buffers.
        switch (mParam.getModel()) {
            case ModelHelper.DEV_MODE_GMAPP3D:
            case ModelHelper.DEV_MODE_GMAPP3E:
            case ModelHelper.DEV_MODE_GMAPP3F:
            case ModelHelper.DEV_MODE_RVDP_JS:
            case ModelHelper.DEV_MODE_RVDP_ES:
            case ModelHelper.DEV_MODE_RVDP_DSI:
                return true;
            default:
                return false;
        }
    }

    public boolean isSupportMotionMask() {
        return mParam.isSupportMotionMask();
    }

    public boolean isSupportTimeStamp() {
        return mParam.isSupportTimeStamp();
    }

    public boolean isSupportFirmwareUpgrade() {
        // WAPP is always eligible. The listed GM models need device info, a device firmware newer
        // than mFWVerSupported (compareTo == 1), and a local image newer than the device's. All
        // other models return false.
        switch (mParam.getModel()) {
            case ModelHelper.DEV_MODE_WAPP:
                return true;
            case ModelHelper.DEV_MODE_GMAPP:
            case ModelHelper.DEV_MODE_GMPT:
            case ModelHelper.DEV_MODE_GMAPP2:
            case ModelHelper.DEV_MODE_GMPT2:
            case ModelHelper.DEV_MODE_GMAPP3:
            case ModelHelper.DEV_MODE_GMPT3:
            case ModelHelper.DEV_MODE_GMAPP4:
            case ModelHelper.DEV_MODE_GMAPP5:
                if (stDevInfo != null) {
                    if (stDevInfo.getFWVersionObj().compareTo(mFWVerSupported) != 1) {
                        DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support version! " + stDevInfo.getFWVersionObj());
                        return false;
                    }

                    if (mFWVerLocalImage.compareTo(stDevInfo.getFWVersionObj()) != 1) {
                        DebugLog.i(TAG, "isSupportFirmwareUpgrade(): This is the latest version! " + stDevInfo.getFWVersionObj());
                        return false;
                    }
                } else {
                    DebugLog.v(TAG, "isSupportFirmwareUpgrade(): No data! ");
                    return false;
                }

                return true;
            default:
                DebugLog.v(TAG, "isSupportFirmwareUpgrade(): Not support device! " + stDevInfo);
                return false;
        }
    }

    public boolean isSupportFirmwareUpgradeAutomatically() {
        // Needs both the model flag and device info. The device info's own need-upgrade check
        // decides, and a false result is only logged.
        if (!mParam.isSupportFirmwareAutoUpgraid()) {
            return false;
        }

        if (stDevInfo != null) {
            if (!stDevInfo.firmwareNeedUpgrade()) {
                DebugLog.i(TAG, "isSupportFirmwareUpgradeAutomatically(): This is the latest version! " + stDevInfo.getFWVersionObj());
            }

            return stDevInfo.firmwareNeedUpgrade();
        } else {
            DebugLog.v(TAG, "isSupportFirmwareUpgradeAutomatically(): No data! ");
            return false;
        }
    }

    public boolean supportSetupWizard() {
        return false;
    }

    public boolean supportCloud() {
        return false;
    }

    public boolean useBlockStyleAdvanceSetting() {
        return false;
    }

    public String getCam_name() {
        return cam_name;
    }

    public void setCam_name(String cam_name) {
        this.cam_name = cam_name;
    }

    public String getDev_id1() {
        return dev_id1;
    }

    public void setDev_id1(String dev_id1) {
        this.dev_id1 = dev_id1;
    }

    public String getView_pwd() {
        return view_pwd;
    }

    public void setView_pwd(String view_pwd) {
        this.view_pwd = view_pwd;
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public int getBatteryMode() {
        return -1;
    }

    public Bitmap getSnapshot() {
        return snapshot;
    }

    public String getDownloadVideoTempName() {
        String name = "";
        // Empty when no download thread exists; otherwise the temporary name, which is set only
        // once that thread's run has started.
        if (m_threadDownload != null) {
            name = m_threadDownload.getVideoTempName();
        }
        return name;
    }

    public String getDownloadVideoName() {
        String name = "";
        if (m_threadDownload != null) {
            name = m_threadDownload.getVideoName();
        }
        return name;
    }

    public ModelHelper getModelHelper() {
        return mParam;
    }

    public String getVideoSubName() {
        return mParam.getVideoSubName();
    }

    public boolean renameDownloadVideo(String oldname, String newname) {
        // Null or empty names are rejected. Both names are resolved inside getStoragePath, which
        // also creates the folder if needed.
        if (oldname == null || newname == null || oldname.equals("") || newname.equals("")) {
            return false;
        }
        File from = new File(getStoragePath(), oldname);
        File to = new File(getStoragePath(), newname);
        boolean b = from.renameTo(to);
        Log.v("", "rename " + oldname + "" + newname + "" + b);
        return b;
    }

    public boolean deleteDownloadVideo(String oldname) {
        if (oldname == null || oldname.equals("")) {
            return false;
        }
        File from = new File(getStoragePath(), oldname);
        return from.delete();
    }

    public void deleteAllDownloadFiles() {
        File f = new File(getStoragePath());
        deleteRecursive(f);
    }

    void deleteRecursive(File fileOrDirectory) {
        // Depth-first: children are deleted before their directory, because a directory must be
        // empty for delete to succeed.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) deleteRecursive(child);
        fileOrDirectory.delete();
    }

    public String parseVideoName(long utcTime) {
        // utcTime is in seconds and is turned into milliseconds, then formatted in the device's
        // default time zone after the "video_" prefix.
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(utcTime * 1000);

        SimpleDateFormat sdFormat = new SimpleDateFormat("", Locale.US);
        sdFormat.setTimeZone(TimeZone.getDefault());
        return "video_" + sdFormat.format(time.getTime());
    }

    public String getStoragePath() {
        File mediaStorage = null;
        // An ID split by '-' into exactly three parts gets its own subfolder named after the
        // middle part. Example: "ABCD-123456-EFGHI" maps to record/123456/. Other IDs share
        // record/. The returned path ends with '/'.
        String did = dev_id1;
        String[] sp = did.split("-");
        if (sp.length == 3) {
            String camName = "" + sp[1];
            mediaStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" + camName);
        } else {
            mediaStorage = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/record");
        }

        // A failed mkdirs only returns false, and a SecurityException is swallowed, so callers may
        // get a path that does not exist.
        if (!mediaStorage.exists()) {
            try {
                mediaStorage.mkdirs();
            } catch (SecurityException se) {

            }
        }
        return mediaStorage.getAbsoluteFile().toString() + "/";
    }

    public File getEventFile(String filename) {
        // filename must parse as a long holding UTC seconds; otherwise Long.valueOf throws. The
        // result is null unless the built path is an existing regular file.
        File storageDir = new File(getStoragePath() + parseVideoName(Long.valueOf(filename)) + getVideoSubName());
        if (!storageDir.isFile() || !storageDir.exists()) {
            storageDir = null;
        }
        return storageDir;
    }

    private static int getCommandType(String did) {
        // OV788 is chosen when either ID check matches, otherwise GM8126; the choice only affects
        // changeDateTime.
        int type = COMMAND_TYPE_GM8126;
        if (checkSensorCam(did) || checkDdv(did)) {
            type = COMMAND_TYPE_OV788;
        }
        return type;
    }

    public static boolean checkOvSerial(String did) {
        // False for a null ID, otherwise true when either of the two ID checks matches.
        return (did != null && (checkSensorCam(did) || checkDdv(did)));
    }

    public static boolean checkSensorCam(String did) {
        return (did != null && did.startsWith(""));
    }

    public static boolean checkDdv(String did) {
        return (did != null && did.startsWith(""));
    }

    public boolean isAudioSupported() {
        return mParam.isSupportAudio();
    }

    public boolean isBatterySupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }

    public boolean isEmailSupported() {
        return mParam.isSupportEmailNotify();
    }

    public boolean isAdvancedSettingSupported() {
        return mParam.isSupportAdvancedSetting();
    }

    public boolean isCloudSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }

    public boolean isChangePasswordSupported() {
        return
                mParam.getModel() != ModelHelper.DEV_MODE_DWH &&
                        mParam.getModel() != ModelHelper.DEV_MODE_DWS &&
                        mParam.getModel() != ModelHelper.DEV_MODE_UNKW &&
                        !getDev_id1().equalsIgnoreCase("");
    }

    public boolean isEventListSupported() {
        return mParam.getModel() != ModelHelper.DEV_MODE_UNKW;
    }

    public boolean isPtzZeroSupported() {
        return mParam.isSupportPTZ();
    }

    public boolean isSetupWizardSupported() {
        return checkSensorCam(getDev_id1()) || checkDdv(getDev_id1());
    }

    public void changeDateTime() {

        // Both branches send type 53 through sendIOCtrl_outer, so nothing is sent without
        // authorization.
        switch (getCommandType(getDev_id1())) {
            case COMMAND_TYPE_GM8126:
                // GM8126 devices get the current UTC time as seconds, packed little-endian.
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("gmt"));
                byte[] utc = Packet.longToByteArray_Little(cal.getTimeInMillis() / 1000);
                sendIOCtrl_outer(53, utc, utc.length);
                break;
            case COMMAND_TYPE_OV788:
                int year, month, day, hour, minute, second;
                Calendar c = Calendar.getInstance();
                year = c.get(Calendar.YEAR);
                // OV788 devices get local calendar fields. The month is made 1-based because
                // Calendar.MONTH counts from 0.
                month = c.get(Calendar.MONTH) + 1;
                day = c.get(Calendar.DAY_OF_MONTH);
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
                second = c.get(Calendar.SECOND);

                DebugLog.v("", "changeDateTime(OV788) = " + year + " " + month + " " + day + "  " + hour + " " + minute + " " + second);
                byte[] req = Ex_DayTime_t.parseContentSensorCam(year, month, day, hour, minute, second);
                sendIOCtrl_outer(53, req, req.length);
                break;
        }
    }

    public static String getCameraSsid(String dev_id) {
        // Takes characters 4 to 10 of the ID, which throws if the ID is shorter than 11. Example:
        // "ABCD-123456-EFGHI" gives "-123456".
        if (dev_id != null) {
            if (checkDdv(dev_id)) {
                return "" + dev_id.substring(4, 11);
            } else if (checkSensorCam(dev_id)) {
                return "SensorCam" + dev_id.substring(4, 11);
            }
        }
        return null;
    }

    public static boolean isCameraAp(String ssid) {
        return
                ssid.startsWith("") ||
                        ssid.startsWith("SensorCam-") ||
                        ssid.startsWith("") ||
                        ssid.startsWith("");
    }

	class ThreadPlayAudio extends Thread {
		public boolean DEBUG = P2PDev.this.DEBUG;
		public String TAG = P2PDev.class.getSimpleName() + "."
				+ this.getClass().getSimpleName()
				+ "@" + Integer.toHexString(hashCode());
		/**
		 * RVDP models wait for 8 queued packets and use a 2048-byte PCM buffer; other models wait
		 * for 25 and use 4200 bytes.
		 */
		private final int MAX_AUDIO_BUF_NUM = isRVDP() ? 8 : 25;
		private final int MIN_AUDIO_BUF_NUM = 1;
		private final int MAX_AUDIOBUF = isRVDP() ? 2048 : 4200;
		/**
		 * Each 160-byte ADPCM block decodes to 640 bytes of 16-bit PCM, four times its size.
		 */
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
			// Jitter buffer: playback starts only once the queue reaches the maximum count. The
			// threshold then drops to 1 so the queue drains, and when the queue runs empty it goes
			// back to the maximum. Example: 10 queued packets gives silence, 25 starts playback,
			// and 0 triggers rebuffering.
			int nAUDIO_BUF_NUM = MAX_AUDIO_BUF_NUM;
			System.out.println("----ThreadPlayAudio going...");
			str_log="----ThreadPlayAudio going...";
			bPlaying = true;
			while (m_bRunning && bPlaying) {

				if (m_SoundDrop == true) {
					m_fifoAudio.removeAll();
					continue;
				}

				if (m_fifoAudio.getNum() < nAUDIO_BUF_NUM) {
					if (1 == nAUDIO_BUF_NUM)
						nAUDIO_BUF_NUM = MAX_AUDIO_BUF_NUM;

					try {
						Thread.sleep(4);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Each empty pass writes 640 zero bytes, which is 40 ms at 8 kHz mono 16-bit,
					// and only while the track is playing.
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

				// During a playback pause, queued audio stays in the FIFO and is played after
				// resume.
				if (m_bPlaybackPause && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
					try {
						Thread.sleep(6);
					} catch (InterruptedException e) {
						e.printStackTrace();
						continue;
					}
					continue;
				}

				byte[] audioData = m_fifoAudio.removeHead();
				// Packets shorter than the 16-byte frame head are dropped.
				if (null != audioData && audioData.length >= 16) {
					stFrameHead.setData(audioData, 0);

					/**** Initialize audio device ****/
					if (bFirst) {
						// The first usable packet sets up the track. The GMAPP and GMAPP4 models
						// take the channel choice from the frame head's ADPCM pre-sample field;
						// the others use mono. The decoder is reset from the same head, and the
						// thread gets urgent-audio priority.
						deinitAudioDev();
						bFirst = false;

						boolean bRet = false;
						if (mParam.getModel() == ModelHelper.DEV_MODE_GMAPP
								|| mParam.getModel() == ModelHelper.DEV_MODE_GMAPP4) {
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
								+ stFrameHead.getAdpcmPreSample()
								+ ",AudioIndex="
								+ stFrameHead.getAdpcmAudioIndex());
						str_log="--initAudioDev(.)=" + bRet
								+ ",AdpcmPreSample="
								+ stFrameHead.getAdpcmPreSample()
								+ ",AudioIndex="
								+ stFrameHead.getAdpcmAudioIndex();
						AdpcmCodec.resetDecoder(
								stFrameHead.getAdpcmPreSample(),
								stFrameHead.getAdpcmAudioIndex());
						android.os.Process
								.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
					}
					/********************/

					// strip the 16-byte frame head
					int nAudioDataSize = audioData.length - 16;
					// The payload is shifted into place so myDoAudioData can read from index 0.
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
				// The track is stopped and flushed but not released; releasing it is left to
				// deinitAudioDev.
				if (m_AudioTrack != null
						&& m_AudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
					try {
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

			// No join: the loop ends at its next check. The shared audio queue is drained here so
			// the player cannot pick up stale data.
			bPlaying = false;

			while (!m_fifoAudio.isEmpty()) {
				m_fifoAudio.removeHead();
			}
			str_log="   ThreadPlayAudio stopThread. 2";
		}

		private void myDoAudioData(int handleSession, int nCodecID,
				long nDevTimestamp, byte[] bytAudioData, int nAudioDataSize) {

			// 1279 is raw PCM written directly, 1280 is ADPCM decoded block by block, and any
			// other codec ID is ignored.
			switch (nCodecID) {
			case 1279: // PCM
				m_AudioTrack.write(bytAudioData, 0, nAudioDataSize);
				break;

			case 1280: { // ADPCM
				int nSize = 0;

				// Only whole 160-byte blocks are decoded; a remainder is dropped. Example: 500
				// bytes gives 3 blocks, 1920 PCM bytes, and 20 bytes ignored.
				for (int i = 0; i < nAudioDataSize / ADPCM_ENCODE_BYTE_SIZE; i++) {
					int nLeft = nAudioDataSize - i * ADPCM_ENCODE_BYTE_SIZE;
					// move the next encoded block to the start of the buffer
					System.arraycopy(bytAudioData, i == 0 ? 0
							: ADPCM_ENCODE_BYTE_SIZE, bytAudioData, 0, nLeft);

					AdpcmCodec.decode(bytAudioData, ADPCM_ENCODE_BYTE_SIZE,
							bufTmp);

					// pRaw is flushed before it would overflow. With the 2048-byte buffer, three
					// blocks (1920 bytes) fit, and a fourth forces a write of 1920 and then starts
					// again at 640.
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
		/**
		 * The microphone is captured at 8 kHz, mono, 16-bit, the same format the intercom packets
		 * declare as PCM.
		 */
		private static final int SAMPLE_RATE_IN_HZ = 8000;
		volatile boolean bIntercoming = false;

		int nMinBufSize = 0;
		int nReadBytes = 0;
		int nPackHead = 0;
		byte[] inBuf;
		byte[] outBuf;
		/**
		 * Copied into byte 7 of every intercom audio packet.
		 */
		byte flag = 2;
		{
			// 640 bytes is 40 ms of audio at this format, and it is also the size of one read.
			inBuf = new byte[640];
			outBuf = new byte[nPackHead + 160];
		}

		@Override
		public void run() {
			// The ADPCM encoder is reset, but the samples are sent as raw PCM through
			// sendPCMAudioDataToDevice.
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

				// The effects are switched on only where the device offers them, since each create
				// call returns null when the effect is unavailable.
				setAEC(recorder,true);
				removeBackgroundNoise(recorder,true);
				controlGain(recorder,true);
				recorder.startRecording();
			}

			bIntercoming = true;
			while (m_bRunning && bIntercoming) {
				// Each pass reads up to 640 bytes, sends whatever was read, and then sleeps 20 ms.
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
			// isON is ignored here; gain control is enabled whenever it can be created.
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
				// The 800 ms sleep runs before the flag is cleared, so recording continues during
				// it. The join then blocks until the loop finishes its current read and sleep.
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

		/**
		 * fileSize comes from the device's play-control reply; 0 means the size is unknown and
		 * completion is judged by m_bDownloadEnd.
		 */
		public ThreadDownload(int fileSize) {
			TOTAL_SIZE = fileSize;
		}

		@Override
		public void run() {
			// Waits half a second, removes any old final file, and prepares a fresh temporary
			// file. When the size is known the file is pre-sized, then opened in "rws" mode so
			// every write reaches storage.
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
				File f_mp4 = new File(getStoragePath() + videoName);
				if (f_mp4.exists())
					f_mp4.delete();

				File fTmp = new File(getStoragePath() + videoTemp);
				// An existing temporary file is deleted here and recreated by the RandomAccessFile
				// constructor, which creates missing files in this mode.
				if (fTmp.exists()) {
					fTmp.delete();
				} else {
					fTmp.getParentFile().mkdirs();
					fTmp.createNewFile();
				}
				raf = new RandomAccessFile(fTmp, "rws");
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
				// Chunks are written in arrival order and only after a nonzero playback time has
				// been set; an empty queue costs a 50 ms sleep.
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
				if (raf != null)
					raf.close();
				Log.d(TAG, this + " Download complete FIFO receive "
						+ m_fifoFile.getTotalReceiveByte() + " byte cache:"
						+ videoCacheSize);

			} catch (IOException e) {
				Log.e(TAG, this + " close file " + videoTemp + " IOException:"
						+ e.toString());
			}

			if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC
					|| (getVideoSubName().equals(".mp4") && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)) {
				Log.v(TAG, this + "Check receive data, content size:"
						+ TOTAL_SIZE + " total receive:"
						+ m_fifoFile.getTotalReceiveByte());
				// With a known size, the file is complete only when the bytes written match
				// exactly. Example: 1,000,000 of 1,000,000 renames the file and reports 0x14;
				// 999,000 deletes it and reports 0x15.
				if (TOTAL_SIZE > 0) {
					downloadVideoRenameOrDelete(videoCacheSize == TOTAL_SIZE);

					if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
						byte[] data = new byte[12];
						Arrays.fill(data, (byte) 0x00);
						data[0] = (byte) (videoCacheSize == TOTAL_SIZE ? 0x14
								: 0x15);
						// The result reaches listeners as a synthetic type 8 reply, like a device
						// play-control response.
						updateRecvIOCtrl(8,
								data);
					}
				} else {
					// Without a size, the device's end flag decides between keeping and deleting
					// the file.
					downloadVideoRenameOrDelete(m_bDownloadEnd);
				}
			}

			m_threadRecvAVData = null;
			Log.d(TAG, this + " exit.");
		}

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
			// No join; the loop ends at its next check, and the outcome is still decided at the
			// end of run.
			bDownloading = false;
			str_log="===ThreadDownload, 1, stopThread()";

			// Pending chunks are discarded, so once this is called they are never written.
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
	
	public boolean isBatteryLifeEstimationSupported() {
		return false;
	}
	
	public static String findDidInStringArrays(String arrays){
		String mDID=null;
		// Strings shorter than 17 characters are rejected before matching.
		if(arrays==null||arrays.length()<17)
			return null;
		
	    // Four letters, six digits and five letters with dashes make 17 characters. Example: "xx
	    // ABCD-123456-EFGHI yy" yields "ABCD-123456-EFGHI", the first match only.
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
	
	public String getP2PDevStateStr(int connInfo, int errCode) {
		// Returns null for codes without text, such as NOT_INITIALIZED and COUNTDOWN. errCode
		// matters only for CONNECT_FAIL, where -6 reads "not online"; ThreadConnect also stops
		// retrying on -6.
		String str = null;
		switch (connInfo) {
		case CONN_INFO_UNKNOWN:
			str = "unknown";
			break;
		case CONN_INFO_CONNECTING:
			str = "connecting";
			break;
		case CONN_INFO_NO_NETWORK:
			str = "no network";
			break;
		case CONN_INFO_CONNECT_WRONG_DID:
			str = "wrong did";
			break;
		case CONN_INFO_CONNECT_WRONG_PWD:
			str = "wrong password";
			break;
		case CONN_INFO_CONNECT_FAIL:
			if (-6 == errCode) {
				str = "not online";
				break;
			}
			str = "connect fail";
			break;
		case CONN_INFO_SESSION_CLOSED:
			str = "session closed";
			break;
		case CONN_INFO_CONNECTED:
			str = "connected";
			break;
		default:
			break;
		}
		return str;
	}
    
    /* 视频图像 */
    class ThreadPlayVideo extends Thread
	{
		private final int COE_BIG = 10, COE_SMALL = 6;
		volatile boolean bPlaying = false;
		long mTick1 = 0L;
		AVFrameHead stFrameHead = new AVFrameHead();
		boolean bFirstFrame_video = true;
		int out_4para[] = new int[4];
		/**
		 * 1920 x 1080 x 2 bytes, enough for one 1080p RGB565 frame.
		 */
		public final static int MAX_FRAMEBUF = 4147200;
		byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
		int bmpWidth = 0, bmpHeight = 0, bmpSizeInBytes = 0;
		/**
		 * Starts at 640x480 and is replaced whenever the software decoder reports a different
		 * width.
		 */
		Bitmap bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
		ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
		/**
		 * Anchor pair for pacing: the first device timestamp and the local time it was seen.
		 */
		long m_nFirstTickLocal_video = 0, m_nTick2_video = 0, m_nFirstTimestampDevice_video = 0;
		long nLastDevTimeStamp = 0;
		/**
		 * Counts empty polls while grabbing a snapshot; it is reset whenever a packet is found.
		 */
		int fifoempty_count = 0;
		
		@Override
		public void run() 
		{
			super.run();
			Log.d(TAG, this + " start.");
			
			// The hardware path runs without the static lock unless a snapshot is being grabbed.
			// The software path holds m_syncObj for the whole loop.
			if (useHardwareDecoder() && !m_bGetRealPic)
			{
				decodeVideo();
			}
			else {
				synchronized (P2PDev.m_syncObj) {
					decodeVideo();
				}
			}

			Log.d(TAG, this + " exit.");
		}
		
		// channel 3 is playback, which always uses the software codec
		boolean useHardwareDecoder()
		{
			return HwH264Decoder.isUseHardwareDecoer() && m_nAVDataChannel != CHANNEL_PLAYBACK_DtoC;
		}
		
		void decodeVideo()
		{
			// Each new loop waits for a fresh I-frame before the hardware decoder receives data.
			getIFrame = false;
			
			if(useHardwareDecoder())
			{
				m_nInitHwH264Decoder = 1;
			}
			else
			{
				// A negative init result makes myDoVideoData skip every frame until the next
				// decodeVideo.
				m_nInitHwH264Decoder = H264Codec.InitCodec((byte) 1);
			}
			
			bytBuffer.clear();
			bPlaying = true;
			
			while (m_bRunning && bPlaying) {
				if (m_fifoVideo.isEmpty() == false) {
					fifoempty_count = 0;
					// Resetting the device anchor during a pause makes getDiffTimeStamp re-anchor
					// on the first frame after resume, so the pause does not count as lag.
					if (m_bPlaybackPause && m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)
					{
						m_nFirstTimestampDevice_video = 0;
						try {
							Thread.sleep(6);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
					if (mTick1 == 0) mTick1 = System.currentTimeMillis();
					
					byte[] videoData = m_fifoVideo.removeHead();
					if (videoData != null)
						myDoVideoData(m_handleSession, videoData);
				} else {
					// With the queue empty, live view polls every 4 ms. A snapshot grab gives up
					// after 151 empty polls of 20 ms (about 3 s) and reports a timeout. Playback
					// that has ended reports the end and exits.
					if(!m_bPlaybackEnd || m_nAVDataChannel != CHANNEL_PLAYBACK_DtoC)
					{
						if(!m_bGetRealPic){	// 实时模式
							try {
								Thread.sleep(4);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						else {
							if (fifoempty_count <= 150) { // 超时1.5s退出
								fifoempty_count++;
								try {
									Thread.sleep(20);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							else {
								System.out.println("P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+ dev_id1);
								str_log = "P2PDrv.ThreadPlayVIdeo, Get One Picture Timeout(1.5s) dev_id:"+ dev_id1;
								updateAVListenerInfo(OM_GET_ONE_PIC_TIMEOUT, 0, 0);
								break;
							}
						}
					}
					else
					{
						updateAVListenerInfo(OM_IOCTRL_RECORD_PLAY_END, 0, 0);
						break;
					}
				}

			}
			
			// The decoder is torn down and forgotten, so the next getDecoder call builds a new
			// one.
			if(useHardwareDecoder())
			{
				getDecoder().uninit();
				m_decoder = null;
			}
			else
			{
				H264Codec.UninitCodec();
			}
		}
		
		int getTimeCoefficient(int size){
			int coef =  1000;
				if(size > COE_BIG){
					coef =  1000 - (size - COE_BIG)*100;
				}else if(size < COE_SMALL){
					coef =  1000 + (COE_SMALL - size)*1000;
				}
			if(coef <= 0){
				coef = 0;
			}
			return coef;
		}
		
		public void stopThread() {
			if (DEBUG)
			{
				Log.v(TAG, "stopThread(): " + this +
						" @ " + dev_id1);
			}
			// No join; the queue is drained so the loop sees it empty and exits on its next flag
			// check.
			bPlaying = false;
			
			while(!m_fifoVideo.isEmpty())
			{
				m_fifoVideo.removeHead();
			}
		}
		
		private void myDoVideoData(int handleSession, byte[] pAVData) 
		{
			stFrameHead.setData(pAVData, 0);
			
			long tick2 = System.currentTimeMillis();
			// At least every 3 seconds, and on every packet until the first I-frame, listeners get
			// the online count, the last resolution and the remote-recording flag, and isHD is
			// recomputed.
			if(tick2 - mTick1 > 3000 || bFirstFrame_video)
			{
				mTick1 = tick2;
				
				/* 通知帐号在线人数 */
				updateAVListenerInfo(STATUS_INFO_AV_ONLINENUM, stFrameHead.getOnlineNum(), m_nConnMode);
				/* 通知视频分辨率 */
				updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
				
				/* 通知设备录像状态 */
				updateAVListenerInfo2(STATUS_INFO_REMOTE_RECORDING, 0, stFrameHead.isRemoteRecording());
				
				if(bmpHeight <= 480)
				{
					isHD = false;
				}
				else
				{
					isHD = true;
				}
					
			}

					int codecId = stFrameHead.getCodecID();
					switch (codecId)
					{
						case 3:	// H.264
							if (DEBUG && DEBUG_VERBOSE)
							{
								Log.v(TAG, "myDoVideoData(): AUTH_AV_IO_Proto.CODECID_V_H264");
							}

							if (m_nInitHwH264Decoder < 0) break;

							// A flag of 0 marks an I-frame; everything before the first one is
							// discarded, since P-frames cannot be decoded alone.
							if (bFirstFrame_video)
							{
								if (stFrameHead.getFlag() == 0)
								{
									bFirstFrame_video = false;
								}
								else
								{
									// 直到收到I帧后，再显示视频
									break;
								}
							}
							
							if(stFrameHead.getFlag() == 0)
							{
								frameIndex = 0;
							}
							else
							{
								frameIndex = (frameIndex+1)%20;
							}
							
							// The index of the trim branch follows from (queued + frameIndex) %
							// 21. Example: 5 queued with frameIndex 3 gives 8 > 3, so 2 are
							// removed. 18 queued with frameIndex 3 gives 0, so 2 are removed and
							// frameIndex becomes 19. 20 queued with frameIndex 5 gives 4, so 16
							// are removed.
							if(bNeedDropPFrame)
							{
								boolean needDrop = false;
								if(true == isHD)
								{
									if(m_fifoVideo.getNum() >= 4)	// 高清视频
									{
										needDrop = true;
									}
								}
								else
								{
									if(m_fifoVideo.getNum() >= 10)	// 标清视频
									{
										needDrop = true;
									}
								}
								
								if(true == needDrop)
								{
									if( ((m_fifoVideo.getNum()+ frameIndex)%21) > frameIndex )
									{
										m_fifoVideo.removeRemainCount(2);
										frameIndex = (m_fifoVideo.getNum()+frameIndex)%21 - 2;
									}
									else
									{
										if( (m_fifoVideo.getNum()+frameIndex)%21 == 0)
										{
											m_fifoVideo.removeRemainCount(2);
											frameIndex = 19;	
										}
										else
										{
											int remainFrameCount = m_fifoVideo.getNum() - ( (m_fifoVideo.getNum()+frameIndex)%21 );
											m_fifoVideo.removeRemainCount(remainFrameCount);
											frameIndex = (m_fifoVideo.getNum()+frameIndex)%21 - remainFrameCount;
										}
									}
								}
							}
							
							if (pAVData.length < 16) break;
							
							int nFrameSize = stFrameHead.getDataSize();
							// The declared frame size is capped to the bytes actually present
							// after the 16-byte head.
							if (nFrameSize > pAVData.length - 16)
								nFrameSize = pAVData.length - 16;
							
							if (stFrameHead.getFlag() == 0)
							{
								getIFrame = true;
								if (DEBUG && DEBUG_VERBOSE)
									Log.v(TAG, "myDoVideoData(): I frame, size=" + nFrameSize);
							}
							else
							{
								if (DEBUG && DEBUG_VERBOSE)
									Log.v(TAG, "myDoVideoData(): P frame, size=" + nFrameSize);
							}

							// strip the 16-byte frame header
							System.arraycopy(pAVData, 16, pAVData, 0, pAVData.length - 16);
							
							// A decode call may consume only part of the data. The rest is moved
							// to the front and the loop repeats until nothing is left or the
							// thread is stopped.
							while(nFrameSize > 0)	// 有可能一次只读到一帧的部分数据
							{
								int consumed_bytes = 0;
								// The hardware path applies only to the live channel. During a
								// snapshot grab the I-frame is software-decoded into a bitmap, and
								// the packet is abandoned after that.
								if(HwH264Decoder.isUseHardwareDecoer() && m_nAVDataChannel == CHANNEL_AVDATA_DtoC)
								{
									getDiffTimeStamp();
									if (isGetRealPic() && getIFrame)
									{
										snapshot = decodeSnapshot(pAVData, nFrameSize);
										updateAVListenerVFrame(snapshot);
										break;
									}
									
									if(getIFrame)
									{
										// The whole frame is handed to the hardware decoder at
										// once, so consumed_bytes below is set to the full frame
										// size.
										getDecoder().decodeFrame(pAVData, nFrameSize);
										int width = getDecoder().getWidth();
										int height = getDecoder().getHeight();
										if(width > 0 && height > 0)
										{
											updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, width, height);
										}
										
										updateAVListenerInfo(STATUS_INFO_GET_FRAME, 0, getDecoder().getDecodeOutputCount());
										updateAVListenerVFrame(null);
									}
									
									consumed_bytes = nFrameSize;
								}
								else
								{
									// Returns the bytes consumed. In out_4para, index 0 > 0 means
									// a picture came out, and indexes 2 and 3 hold its width and
									// height.
									consumed_bytes = H264Codec.H264Decode(out_bmp565, pAVData, nFrameSize, out_4para);
									if (DEBUG && DEBUG_VERBOSE)
										Log.v(TAG, "myDoVideoData(): H264Codec.H264Decode consumed_bytes=" + consumed_bytes);
									
									if (consumed_bytes < 0 || !m_bRunning || !bPlaying) break;
									
									if (out_4para[0] > 0) 
									{
										
										// On a width change the bitmap and buffer view are resized
										// to width x height x 2. Example: 1280x720 needs 1,843,200
										// bytes of the frame buffer.
										if(out_4para[2] > 0 && out_4para[2] != bmpWidth)
										{
											if(bmpWidth != 0)
												H264Codec.H264Decode(out_bmp565, pAVData,
														nFrameSize, out_4para);
											bmpWidth = out_4para[2];
											bmpHeight = out_4para[3];
											bmpSizeInBytes = bmpWidth * bmpHeight * 2;

											bmpLast = null;
											bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
											bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
											
											/* 通知视频分辨率 */
											updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
										}
										
										// When the device clock is ahead of local playback, the
										// thread sleeps 1 ms per millisecond of lead. It skips
										// leads of 3000 ms or more and is not used in snapshot
										// mode.
										long nDiffTimeStamp = getDiffTimeStamp();
										if(!m_bGetRealPic)
										{
											if(nDiffTimeStamp < 3000)
											{
												for(int kk=0; kk < nDiffTimeStamp; kk++)
												{
													if (m_bRunning && bPlaying)
													{
														
														try {
															Thread.sleep(1);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
													}
													else
													{
														break;
													}
												}
											}
										}
										
										bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
										bmpLast.copyPixelsFromBuffer(bytBuffer);
										
										if (DEBUG && DEBUG_VERBOSE)
											Log.v(TAG, "myDoVideoData(): updateAVListenerVFrame, " + bmpLast);
										
										// 更新视频界面
										snapshot = bmpLast;
										updateAVListenerVFrame(snapshot);
										
										updateAVListenerInfo(STATUS_INFO_GET_FRAME, 0, 0);
									}
								}

								nFrameSize -= consumed_bytes;
								if (nFrameSize > 0)
									System.arraycopy(pAVData, consumed_bytes, pAVData, 0, nFrameSize);
								else
									nFrameSize = 0;

								if (!m_bRunning || !bPlaying) break;
							}
							break;
					}
		}
		
		private long getDiffTimeStamp()
		{
			// The anchors are set on the first frame and again whenever the local clock or the
			// device timestamp goes backward. Example: anchors of 10000 (device) and 500000
			// (local), then a frame stamped 10200 at local 500150 gives 200 - 150 = 50 ms to wait.
			long nCurDevTimeStamp = stFrameHead.getTimeStamp();
			
			m_nTick2_video = System.currentTimeMillis();
			
			if(0 == m_nFirstTimestampDevice_video
					|| 0 == m_nFirstTickLocal_video)
			{
				m_nFirstTimestampDevice_video = nCurDevTimeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}
			
			if(m_nTick2_video < m_nFirstTickLocal_video
					|| nCurDevTimeStamp < m_nFirstTimestampDevice_video)
			{
				m_nFirstTimestampDevice_video = nCurDevTimeStamp;
				m_nFirstTickLocal_video = m_nTick2_video;
			}
			
			// A repeated playback timestamp is pushed 45 ms forward so identical stamps are still
			// spaced out.
			if(m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC
					&& nCurDevTimeStamp==nLastDevTimeStamp)
			{
				nCurDevTimeStamp+=45;
			}
			nLastDevTimeStamp = nCurDevTimeStamp;
			
			long nDiffCurDev = nCurDevTimeStamp - m_nFirstTimestampDevice_video;
			long nDiffLocalts = m_nTick2_video - m_nFirstTickLocal_video;
			return nDiffCurDev - nDiffLocalts;
		}
		
		private Bitmap decodeSnapshot(byte avDataNoFrameHead[], int avDataSize)
		{
			// Uses its own buffers and its own codec setup and teardown per call. If decoding
			// fails, the 640x480 bitmap it started with is returned blank.
			Bitmap bmpLast = null; 
			
			if(avDataNoFrameHead == null)
			{
				return null;
			}
			
			int out_4para[] = new int[4];
			final int MAX_FRAMEBUF = 4147200;
			byte[] out_bmp565 = new byte[MAX_FRAMEBUF];
			ByteBuffer bytBuffer = ByteBuffer.wrap(out_bmp565);
			
			bmpLast = Bitmap.createBitmap(640, 480, Bitmap.Config.RGB_565);
			int bmpWidth = 0, bmpHeight = 0, bmpSizeInBytes = 0;
			
			if(H264Codec.InitCodec((byte) 1) >= 0)
			{
				int consumed_bytes = H264Codec.H264Decode(out_bmp565, avDataNoFrameHead, avDataSize, out_4para);
				
				if (consumed_bytes >= 0) 
				{
					if (out_4para[0] > 0) 
					{
						if(out_4para[2] > 0 && out_4para[2] != bmpWidth)
						{
							if(bmpWidth != 0)
								H264Codec.H264Decode(out_bmp565, avDataNoFrameHead,
										avDataSize, out_4para);
							bmpWidth = out_4para[2];
							bmpHeight = out_4para[3];
							bmpSizeInBytes = bmpWidth * bmpHeight * 2;

							bmpLast.recycle();
							bmpLast = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.RGB_565);
							bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
							
							/* 通知视频分辨率 */
							updateAVListenerInfo(STATUS_INFO_AV_RESOLUTION, bmpWidth, bmpHeight);
						}
						
						bytBuffer = ByteBuffer.wrap(out_bmp565, 0, bmpSizeInBytes);
						bmpLast.copyPixelsFromBuffer(bytBuffer);
					}
					else
					{
						Log.e(TAG, "Decode snapshot raw data failure....");
					}
				}
				H264Codec.UninitCodec();
			}
			
			return bmpLast;
		}
		
		public String toString()
		{
        	return this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
        }
	}
	
	/* 接收IO控制命令 */
	class ThreadRecvIOCtrl extends Thread
	{
		/**
		 * pIOData holds the current packet; pIODataTmp is the scratch buffer each read lands in
		 * before being appended.
		 */
		byte[] pIOData = new byte[MAX_SIZE_IOCTRL_BUF];
		byte[] pIODataTmp = new byte[MAX_SIZE_IOCTRL_BUF];
		int[] nRecvSize = new int[1];
		int nCurStreamIOType = 0;
		int nRet = 0, arrReadTmp[] = new int[1];
		volatile boolean bRecvingIO = false;

		AVStreamIOHead pStreamIOHead = new AVStreamIOHead();
		AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();

        // note : (RetReadSize == DataSize) 返回 0。
        // 失败 返回错误码  (PPPP_ERROR_NETWORK_DISCONNECT==-14) 网络已断开，PPPP_ERROR_PEER_BREAK==-11  网络对端断开了本次连接
        // PPPP_ERROR_EXIT==-12  本次Session已停止，可能是Session中断了，或者本地主动 Close掉本次Session
        // PPPP_ERROR_REMOTE_NO_REQ==-13  远端没有请求的 数据通道
        int readDataFromRemote(int SessionHandle, byte Channel, byte[] DataBuf, int[] DataSize, int TimeOut_ms)
        {
            // Reads repeatedly until DataSize bytes have been gathered. arrReadTmp goes in as the
            // bytes wanted and comes back as the bytes got, and those bytes are appended whatever
            // the return code.
            int nRet = -1;
            int nReadSize = 0;   // 从设备读到的数据量
            int nExitLiveviewCount = 0;  // 不在接收IO时，读取远端无效包（ret!=0的情况），达到2次，就退出此次 读包动作
            while(nReadSize < DataSize[0])
            {
                arrReadTmp[0] = DataSize[0] - nReadSize; // 本次期望读取到的数据量

                // 从设备获取指定通道和指定大小的数据包，若获取不到就阻塞等待(有设置超时)
                nRet = PPPP_APIs.PPPP_Read(SessionHandle, Channel, pIODataTmp, arrReadTmp, TimeOut_ms);
                System.arraycopy(pIODataTmp, 0, DataBuf, nReadSize, arrReadTmp[0]);
                nReadSize += arrReadTmp[0];
                if(bRecvingIO)
                {   //正在接收IO时，不判断超时次数
                    if(nRet == -3)
                    {   // 超时返回 -3，不能退出本次 读包动作，
                        continue;
                    }//if(nRet == -3)
                    break;
                }
                else
                {
                    if(nRet == 0)
                    {
                        nExitLiveviewCount = 0;
                    }
                    else
                    {
                        nExitLiveviewCount++;
                    }
                    // 不在接收IO时，读取远端无效包（ret!=0的情况），达到2次，就退出此次 读包动作
                    if(nExitLiveviewCount >= 2)
                    {   // 设置为-2，表示不是网络数据包出错，而是读不到包的策略
                        nRet = -3;
                        nRecvSize[0] = -2;
                        break;
                    }
                }
            }//while
            return nRet;
        }

        /**
         * Two-step framing: read the 4-byte stream head, take its size, then read that many bytes
         * into the same buffer, so pIOData then starts at the 16-byte IO head. Example: a head
         * declaring 28 means a 16-byte head plus 12 bytes of payload.
         */
        @Override
        public void run() {
            super.run();
            bRecvingIO = true;
            do
            {
                nRecvSize[0] = 4;
                nRet = readDataFromRemote(m_handleSession, CHANNEL_IOCTRL, pIOData, nRecvSize, 500);
                // 远端没有请求的 数据通道
                if (nRet == -13) {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                else if (nRet == -12) // 本次Session已停止，可能是Session中断了，或者本地主动 Close掉本次Session
                {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                else if (nRet == -14) // 网络已断开
                {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                else if (nRet == -11) // 网络对端断开了本次连接
                {
                    m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                    updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                    break;
                }
                if (nRecvSize[0] > 0) {
                    pStreamIOHead.setData(pIOData);
                    nCurStreamIOType = pStreamIOHead.getStreamIOType();
                    nRecvSize[0] = pStreamIOHead.getDataSize();

                    // A declared size above the 5120-byte buffer is treated as a broken session
                    // rather than read.
                    if (nRecvSize[0] > pIOData.length) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    nRet = readDataFromRemote(m_handleSession, CHANNEL_IOCTRL, pIOData, nRecvSize, 500);
                    // 远端没有请求的 数据通道
                    if (nRet == -13) {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    else if (nRet == -12) // 本次Session已停止，可能是Session中断了，或者本地主动 Close掉本次Session
                    {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    else if (nRet == -14) // 网络已断开
                    {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    else if (nRet == -11) // 网络对端断开了本次连接
                    {
                        m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                        updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                        break;
                    }
                    if (nRecvSize[0] > 0) {
                        if (nRecvSize[0] > pIOData.length) {
                            m_nConnInfo = CONN_INFO_SESSION_CLOSED;
                            updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);  // 接收IOCtrl线程停止,
                            break;
                        }
                        if (nCurStreamIOType == 1) // 验证信息/协商密码
                        {
                            myDoAuth(m_handleSession, pIOData);
                        }
                        else {
                            // A packet that fails decryption is dropped and only noted in str_log.
                            if (enableAES) {
                                // 解码出错，存在错误日志
                                int n = DecryptPacket(nCurStreamIOType, pIOData, nRecvSize[0]);
                                if (n < 0) {
                                    str_log = "ThreadRecvIOCtrl, DecryptPacket n=" + n;
                                } else {
                                    myDoIOCtrl(m_handleSession, pIOData);
                                }
                            } else {
                                myDoIOCtrl(m_handleSession, pIOData);
                            }
                        }
                    }
                }
            } while (m_bRunning && bRecvingIO);

            try
            {
                // When the receiver ends, the audio, video, AV-receive and download loops are
                // flagged to stop as well.
                if(m_threadPlayAudio!=null)
                {
                    m_threadPlayAudio.bPlaying = false;
                }
                if(m_threadPlayVideo!=null)
                {
                    m_threadPlayVideo.bPlaying = false;
                }
                if(m_threadRecvAVData!=null)
                {
                    m_threadRecvAVData.bRecving = false;
                }
                if(m_threadDownload!=null)
                {
                    m_threadDownload.bDownloading = false;
                }
            }
            catch (NullPointerException npe) {
            }
        }

        public void stopThread() {
            if (DEBUG)
                Log.v(TAG, "stopThread(): " + this + " @ " + dev_id1);
            // No join; the thread ends after its current read returns, which can take up to the
            // 500 ms read timeout.
            bRecvingIO = false;
        }


        void myDoAuth(int handleSession, byte[] pIOData)
        {
            Ex_AuthHead stAuthHead = new Ex_AuthHead();
            stAuthHead.setData(pIOData);
            System.out.println("myDoAuth, AuthType=" + stAuthHead.getAuthType());

            str_log = "myDoAuth, AuthType=" + stAuthHead.getAuthType();

            // Type 1 is the challenge, answered by encrypting it with the view password. Type 3
            // confirms the password and carries the session key. Type 4 reports a wrong password.
            // Types 3 and 4 both set m_bAuthRespFromDev, which ThreadStartAV waits for.
            switch(stAuthHead.getAuthType())
            {
                case 1:  // 验证密码
                {
                    int nSize = 0;
                    byte[] out_Encry = new byte[32];
                    // The password bytes use the platform's default charset, and their count is
                    // the key length given to AES.
                    byte[] bytViewPwd = view_pwd.getBytes();
                    byte[] in_PlainText = new byte[16+4];


                    Arrays.fill(out_Encry, (byte) 0x00);
                    // 跳过16字节的头，取其后16字节的数据
                    System.arraycopy(pIOData, 16, in_PlainText, 0, 16);
                    nSize = AESCodec.AES_Encrypt(128, in_PlainText, 16, bytViewPwd, bytViewPwd.length, out_Encry);
                    if(nSize > 0)
                    {
                        // The reply goes out as stream type 1 with control type 2, so it is sent
                        // unencrypted even though no session key exists yet.
                        sendIOCtrl(m_handleSession, 2, out_Encry, 16, 1);
                    }
                }
                break;
                case 3:  // 验证正确
                {
                    if(stAuthHead.getDataSize() >= 16)
                    {
                        byte[] bytViewPwd = view_pwd.getBytes();
                        byte[] in_EncryText = new byte[16+4];
                        System.arraycopy(pIOData, 16, in_EncryText, 0, 16);
                        // The key is decrypted straight into m_bytSessionKey; only a positive
                        // result marks the session authorized and reports CONNECTED.
                        int n = AESCodec.AES_Decrypt(128, in_EncryText, 16, bytViewPwd, bytViewPwd.length, m_bytSessionKey);
                        if(n > 0)
                        {
                            m_bSessionKeyOk = true;

                            m_nConnInfo = CONN_INFO_CONNECTED;
                            updateAVListenerInfo(CONN_INFO_CONNECTED, m_handleSession, 0);
                        }
                    }

                    m_bAuthRespFromDev = true;
                    // Right after the handshake the on and off values are requested; the reply
                    // fills the cached email, event, auto-delete and soft-AP flags.
                    int n = sendIOCtrl_on_off(true, (byte) 0x00, (byte)0x00);
                    System.out.println("  sendIOCtrl_on_off(get,.)=" + n);
                    str_log = "  sendIOCtrl_on_off(get,.)=" + n;

                    // IDs starting with "AS" skip the device-info request (type 5) and take a
                    // fixed model string instead.
                    if(dev_id1.startsWith(PREFIX_DWS_AS))
                    {
                        strModelOfDevInfo = "DWS";
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(8);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        byte[] req = new byte[4];
                        Arrays.fill(req, (byte)0x00);
                        sendIOCtrl(m_handleSession, 5, req, req.length, 4);
                    }//if
                }
                break;
                case 4:  // 验证失败
                {
                    m_nConnInfo = CONN_INFO_CONNECT_WRONG_PWD;
                    updateAVListenerInfo(CONN_INFO_CONNECT_WRONG_PWD, m_handleSession, 0);
                    m_bAuthRespFromDev = true;
                }
                break;
                default:
                {
                }
            }//switch
        }//myDoAuth
	
		void myDoIOCtrl(int handleSession, byte[] pIOData)
		{
			AVIOCtrlHead stIOCtrlHead = new AVIOCtrlHead();
			stIOCtrlHead.setData(pIOData, 0);
			
			int nDataSize = stIOCtrlHead.getDataSize();
			// The guard keeps every copy below within the buffer; each case adds its own minimum
			// size before forwarding.
			if (nDataSize < 0 || nDataSize > pIOData.length - 16) {
				Log.d(TAG, "IOCtrl data size out of range: " + nDataSize);
				return;
			}
			
			// The payload follows the 16-byte header; most responses are copied out and forwarded by type.
			switch (stIOCtrlHead.getIOCtrlType()) {
            case 0: {
                if (stIOCtrlHead.getDataSize() >= 4) {
                    // Payload bytes 0 to 3 hold the camera index as a little-endian int, which
                    // goes to listeners as the value.
                    int nCamIndex = Packet.byteArrayToInt_Little(pIOData, 16);

                    System.out.println("AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex);
					str_log = "AUTH_AV_IO_Proto.IOCTRL_TYPE_PUSH_CamIndex, nCamIndex=" + nCamIndex;
                    updateAVListenerInfo(STATUS_INFO_CAM_INDEX_FROM_DEV, 0, nCamIndex);
                }
                break;
            }

            case 6: // IOCTRL_TYPE_DEVINFO_RESP
                if (stIOCtrlHead.getDataSize() >= Ex_IOCTRLDeviceInfoResp.DATA_LENGTH_MINIMUM)
                {
                    byte[] data = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                    
                	stDevInfo = new Ex_IOCTRLDeviceInfoResp();
                    stDevInfo.setData(data, 0);

                    strModelOfDevInfo = stDevInfo.getModel();
                    
                	// mParam takes its model from this string, and most feature checks and
                	// model-specific branches in this class read it.
                	mParam.parseModel(strModelOfDevInfo);
                	
                    System.out.println("IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo=" + strModelOfDevInfo + 
                    	" dev_id=" + m_devID);
                    
					m_bManuRecStatus = stDevInfo.getTotal() > 0;
					str_log = "IOCTRL_TYPE_DEVINFO_RESP, strModelOfDevInfo=" + strModelOfDevInfo + 
					" dev_id=" + m_devID;
                    updateRecvIOCtrl(6, data);
                }
                break;
            case 8: // IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP
                if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 12){
                		Ex_IOCTRLPlayRecordResp stPlayResp = new Ex_IOCTRLPlayRecordResp(pIOData, 16);
                		
                		// Recognized states: 16 starts the download thread with the file size; 20
                		// marks the end and stops the download; 19 cancels; for ".mp4" files, 0
                		// starts and 4 marks the end.
                		int state = stPlayResp.getCmd();
                		Log.d(TAG,this+", AUTH_AV_IO_Proto.IOCTRL_TYPE_RECORD_PLAYCONTROL_RESP@"+Integer.toHexString(state));
                		if(state == 16){
                			m_bDownloadEnd = false;
                			if (m_threadDownload == null) {  
                       			 m_threadDownload = new ThreadDownload(stPlayResp.getFileSize());  
                       			 m_threadDownload.start();  
                       		}
                		}else if(state == 20){
                			m_bDownloadEnd = true;
                			manuel_stopDownload(false);
                		}else if(state == 19){
                			manuel_stopDownload(false);
                		}else if (state == 0){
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
                		
                		// For ".mp4" files the end state 20 is not forwarded; every other case
                		// with at least 12 bytes reaches listeners as type 8.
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
                        // Both event-report types (12 and 48) add to mEventReportedCount, which
                        // resetEventCount clears.
                        mEventReportedCount++;
                        updateRecvIOCtrl(12, data);
                	}
                }
            	break;
            case 18: // IOCTRL_TYPE_GET_ON_OFF_VALUE_RESP
            	if (stIOCtrlHead.getDataSize() > 0) {
                	if(stIOCtrlHead.getDataSize() >= 8){                		
                		// Payload bytes 0, 1, 3 and 4 become the cached flags; byte 2 is not read,
                		// and m_bManuRecStatus comes from device info. Listeners receive null
                		// data.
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
                // No minimum size here, as in cases 143 and 155; a zero-size reply is forwarded as
                // an empty array.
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
                byte[] data = new byte[stIOCtrlHead.getDataSize()];
                System.arraycopy(pIOData, 16, data, 0, stIOCtrlHead.getDataSize());
                updateRecvIOCtrl(143, data);
                break;
            }
            case 155: {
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
            // Pairing and sensor replies are forwarded under their own type number whenever they
            // carry any data.
            case 181: {

                if (stIOCtrlHead.getDataSize() > 0) {
                    byte[] pairingResp = new byte[stIOCtrlHead.getDataSize()];

                    System.arraycopy(pIOData, 16, pairingResp, 0, stIOCtrlHead.getDataSize());
                    updateRecvIOCtrl(stIOCtrlHead.getIOCtrlType(), pairingResp);
                }
                break;
            }

            case Ex_IOCTRLArmSetting.SET_ARM_RESP:
            case Ex_IOCTRLArmSetting.GET_ARM_RESP: {
                if (stIOCtrlHead.getDataSize() >= Ex_IOCTRLArmSetting.LEN_HEAD) {
                    byte[] aResp = new byte[stIOCtrlHead.getDataSize()];
                    System.arraycopy(pIOData, 16, aResp, 0, stIOCtrlHead.getDataSize());

                    Ex_IOCTRLArmSetting mArmSetting = new Ex_IOCTRLArmSetting(aResp);
                    // Set and get replies both update the cached armed state and mark it received,
                    // so getAmarmStatus stops returning unknown.
                    m_bArmed = mArmSetting.getEnable();
                    bArmedReceived = true;

                    updateRecvIOCtrl(stIOCtrlHead.getIOCtrlType(), aResp);
                }
                break;
            }
            default:
            	break;
            }
		}

		@Override
		public String toString() {
			return getClass().getSimpleName()+"@"+Integer.toHexString(hashCode());
		}
	}//ThreadRecvIOCtrl



	class ThreadRecvAVData extends Thread{
		volatile boolean bRecving = false;
		protected long totalReceiveByte = 0;
		/**
		 * Start of the forced-close window; it is set when the thread object is created and again
		 * by stopThread.
		 */
		long nExitTick0 = System.currentTimeMillis();
		protected long avgBps = 0;

		byte[] pAVData = new byte[MAX_SIZE_BUF];
		byte[] pAVDataTmp = new byte[MAX_SIZE_BUF];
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
			// The value is in received bytes per second, averaged in the run loop.
			return avgBps;
		}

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

			while(nTotalRead < DataSize[0])
			{
				// While receiving, -3 counts as a timeout and the read is retried. After playback
				// has ended, a fourth timeout sets size -1 so run exits. On the live channel the
				// offline-picture notice fires on the 11th timeout and then every 10th, about
				// every 5 s at 500 ms each.
				arrReadTmp[0] = DataSize[0] - nTotalRead;
				nRet = PPPP_APIs.PPPP_Read(SessionHandle, Channel, pAVDataTmp, arrReadTmp, TimeOut_ms);
				if(DEBUG && DEBUG_VERBOSE){
					Log.v(TAG, "readDataFromRemote(): Take "+pAVDataTmp.length+", consume "+nTotalRead);
				}
				// A read that would overflow DataBuf stops gathering with only the bytes collected
				// so far.
				try{
					System.arraycopy(pAVDataTmp, 0, DataBuf, nTotalRead, arrReadTmp[0]);
				}catch(Exception e){
					Log.e(TAG, "readDataFromRemote(): out of buffer size!");
					break;
				}
				nTotalRead += arrReadTmp[0];
				if(bRecving){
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

						if(m_nAVDataChannel == CHANNEL_AVDATA_DtoC){
							if(nOfflinePicCount >= 10) {
								nOfflinePicCount = 0;
								updateAVListenerInfo(OM_SHOW_OFFLINE_PIC, 0, 0);
							}
							nOfflinePicCount ++;
						}
						continue;
					}
					else if (nRet < 0) {
						Log.w(TAG, "ThreadRecvAVData, readDataFromRemote nRet="+nRet);
					}
					// Only non-timeout reads made while receiving add to the total, and a single
					// such read ends the loop.
					totalReceiveByte += arrReadTmp[0];
					break;
				}else{

					// After stopThread, two non-zero results in a row give nRet -3 and size -2,
					// which the caller treats as nothing received.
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
			// The loop runs while m_bRunning is true; bRecving only controls the shutdown branches
			// at the bottom.
			super.run();
			Log.d(TAG, this + " start.");

			AVFrameHead stFrameHead = new AVFrameHead();

			bRecving = true;

			while (m_bRunning) {

				// Playback is throttled: with 50 or more video packets queued, reading pauses 45
				// ms at a time.
				if(m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC
						&& m_fifoVideo.getNum() >= 50){
					try {
						Thread.sleep(45);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				nRecvSize[0] = 4;
				nRet = readDataFromRemote(
						m_handleSession,
						m_nAVDataChannel,
						pAVData,
						nRecvSize,
						500);

				// Size -1 comes only from the end-of-playback timeout rule and ends the thread
				// quietly.
				if (nRecvSize[0] == -1) {
					break;
				}

				if(nRet == -13){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet == -12){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet == -14){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_CALLED! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet == -11){
					m_nConnInfo = CONN_INFO_SESSION_CLOSED;
					updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);	//Add for notifying P2P status
					Log.w(TAG, this+" ERROR_PPPP_INVALID_SESSION_HANDLE! nRet="+nRet+", "+m_devID);
					break;
				}else if(nRet < 0){
					Log.w(TAG, this+" Un-handle! nRet="+nRet+", "+m_devID);
				}

				if (nRecvSize[0] > 0) {

					pStreamIOHead.setData(pAVData);
					nCurStreamIOType = pStreamIOHead.getStreamIOType();
					nRecvSize[0] = pStreamIOHead.getDataSize();

					if (nRecvSize[0] < 0 || nRecvSize[0] > pAVData.length) {
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);	//Add for notifying P2P status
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
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_TIMEOUT! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet == -12){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_REMOTE! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet == -14){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						Log.w(TAG, this+" ERROR_PPPP_SESSION_CLOSED_CALLED! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet == -11){
						m_nConnInfo = CONN_INFO_SESSION_CLOSED;
						Log.w(TAG, this+" ERROR_PPPP_INVALID_SESSION_HANDLE! nRet="+nRet+", "+m_devID);
						break;
					}else if(nRet < 0){
						Log.w(TAG, this+" Un-handle! nRet="+nRet+", "+m_devID);
					}

					if (nRecvSize[0] > 0 && m_bRunning && bRecving) {

						// The division runs first in integers. Example: 20,000 bytes in 40 ms
						// gives 1000/40 = 25, so 500,000, and an old average of 300,000 becomes
						// 400,000. Reads taking over a second give 0 and leave the average
						// unchanged.
						if(nRecvSize[0] > 0 && (nRecStopTime - nRecStartTime > 0)){
							int bps = (int)(1000 / (nRecStopTime - nRecStartTime) *  nRecvSize[0]);
							avgBps = (avgBps > 0 && bps > 0) ? (avgBps + bps)/2 : (bps > 0 ? bps : avgBps);
						}

						if (nRecvSize[0] > pAVData.length) {
							m_nConnInfo = CONN_INFO_SESSION_CLOSED;
							updateAVListenerInfo(CONN_INFO_SESSION_CLOSED, nRet, 0);	//Add for notifying P2P status
							Log.e(TAG, this+" out of buffer! nRecvSize="+nRecvSize[0]+"(>"+pAVData.length
									+"), nCurStreamIOType="+nCurStreamIOType);
							break;
						}

						//解密处理
						if(enableAES){
							// The decrypt result is not checked, so a packet that fails is queued
							// as received.
							DecryptPacket(nCurStreamIOType, pAVData, nRecvSize[0]);
						}

						if (nCurStreamIOType == 3){
							// models 4 and 10 only queue audio while the sound is on
							if((mParam.getModel() != ModelHelper.DEV_MODE_GMAPP && mParam.getModel() != ModelHelper.DEV_MODE_GMAPP4)
										|| m_SoundOn){
								m_fifoAudio.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
							}
						}
						else if (nCurStreamIOType == 2) {
							stFrameHead.setData(pAVData, 0);
							if(m_nAVDataChannel == CHANNEL_AVDATA_DtoC){
								m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
								// In snapshot mode the receiver exits right after queuing the
								// first I-frame.
								if(isGetRealPic() && stFrameHead.getFlag() == 0){
									break;
								}
							} else if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
								m_fifoVideo.addLast(nCurStreamIOType, pAVData, nRecvSize[0]);
							}

						} else if (nCurStreamIOType == 5) {
							stFrameHead.setData(pAVData, 0);

							// For file packets the frame-head flag plus one is taken as the
							// download percentage.
							downloadPercent = stFrameHead.getFlag() + 1;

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

				// After stopThread, a failed read checks the buffer once and ends the thread.
				if(!bRecving && nRet < 0){
					int[] WriteSize = new int[1];
					int[] ReadSize = new int[1];
					int ret = PPPP_APIs.PPPP_Check_Buffer(m_handleSession, m_nAVDataChannel, WriteSize, ReadSize);
					Log.w(TAG, this+" PPPP_Check_Buffer ReadSize="+ReadSize[0]+", ret="+ret);
					break;
				}

				// While stopped reads still succeed, data keeps being drained, and the whole
				// session is force-closed once 8 s (live, download) or 3.5 s (playback) have
				// passed since stopThread.
				if(!bRecving){
					long nExitTickSpan = (System.currentTimeMillis()-nExitTick0);

					Log.w(TAG, this+" m_nAVDataChannel="+m_nAVDataChannel+", nExitTickSpan="+nExitTickSpan);
					switch (m_nAVDataChannel) {
					case CHANNEL_AVDATA_DtoC:
						if(nExitTickSpan >= 8000)
							PPPP_APIs.PPPP_ForceClose(m_handleSession);
						break;
					case CHANNEL_PLAYBACK_DtoC:
						if(nExitTickSpan >= 3500)
							PPPP_APIs.PPPP_ForceClose(m_handleSession);
						break;
					case CHANNEL_DOWNLOAD_DtoC:
						if(nExitTickSpan >= 8000)
							PPPP_APIs.PPPP_ForceClose(m_handleSession);
						break;
					default:
						break;
					}

				}
			}//while

			m_threadRecvAVData = null;

			// Snapshot grabs and downloads stop only the downloader. Other modes stop the audio
			// and video players, and the downloader too for ".mp4" files.
			if (m_bGetRealPic || m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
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

		private void unpackVideoPackageAndNotify(AVFrameHead head) {

			// The 16-byte frame head is stripped before the payload is queued for ThreadDownload.
			System.arraycopy(pAVData, 16, pAVData, 0,
					pAVData.length - 16);

			m_fifoFile.addLast(nCurStreamIOType, pAVData, nRecvSize[0] - 16);

			Ex_IOCTRLPlayRecordResp resp=
					new Ex_IOCTRLPlayRecordResp(head.getPercentage(), m_fifoFile.getTotalReceiveByte());

			// Every file packet sends listeners a synthetic type 8 reply with the percentage and
			// the total bytes received so far.
			updateRecvIOCtrl(8, resp.getByte());

			if(DEBUG && DEBUG_VERBOSE){
				Log.v(TAG, "unpackVideoPackageAndNotify(): File_nNum=" + m_fifoFile.getNum() + " DataSize="
						+ (nRecvSize[0] - 16)+" "+resp.getPercentage()+"%");
			}
		}

		public void stopThread() {
			if(DEBUG){
				Log.v(TAG, "stopThread(): "+this+" @ "+dev_id1);
			}
			// stopThread does not join; the loop keeps draining until the shutdown rules in run
			// end it.
			bRecving = false;
			nExitTick0 = System.currentTimeMillis();
			str_log = " ThreadRecvAVData, 2, stopThread()";
		}

	}

// -------- thread: Start AV ------------------------------
	class ThreadStartAV extends Thread {
		/**
		 * The start thread clears bStarting to abandon its wait. resolution, bAudio and the
		 * notification value are fixed by startAV.
		 */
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

			// Set at the start and again at the end of run, so m_bStartAV is true whether or not
			// authorization succeeded.
			m_bStartAV = true;

			// wait the receiver the Authorize response
			int nCount_10ms = 0;
			// Waits up to 1000 sleeps of 10 ms (about 10 s) for the device's password answer.
			// While a session is open it loops without sleeping or counting, so the limit applies
			// only while no session exists.
			while (bStarting) {
				// Don't show any user interface or handle connect success or fail information if network is unavailable
				if (ms_bNetworkAvailable == false) {
					updateAVListenerInfo(CONN_INFO_NO_NETWORK, 0, 0);
					break;
				}
				if (m_bAuthRespFromDev)
					break; // authorization response received
				else if (m_handleSession >= 0) {
					continue; // connected, keep waiting for the authorization response
				}
				else if (m_nConnInfo > CONN_INFO_CONNECTING && m_nConnInfo <= CONN_INFO_CONNECT_FAIL) {
					// exception break
					updateAVListenerInfo(m_nConnInfo, 0, 0);
					break;
				}

				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (++nCount_10ms >= 1000) {
					break;
				}
			}

			if (isAuthorized()) {
				// Live view gets video plus audio when bAudio is set, and playback always gets
				// both. Downloads start only the receiver, because ThreadDownload is created when
				// the device reports state 16.
				synchronized (this) {
					// start ThreadRecvAVData
					if (m_threadRecvAVData == null) {
						m_threadRecvAVData = new ThreadRecvAVData();
						m_threadRecvAVData.start();
					}

					if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC) {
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
					} else if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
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
				// Start commands go out for live view, and for every channel when the model number
				// is below 4. A failed video start is reported as CONNECT_FAIL.
				if (m_nAVDataChannel == CHANNEL_AVDATA_DtoC || mParam.getModel() < 4) {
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
					if (nRet < 0) {
						m_nConnInfo = CONN_INFO_CONNECT_FAIL;
						updateAVListenerInfo(m_nConnInfo, nRet, 0);
					}
				}

				// playback
				if (m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC) {
					sendIOCtrl_playback(0);
				} // if(m_nAVDataChannel == CHANNEL_PLAYBACK_DtoC)

				// download
				if (m_nAVDataChannel == CHANNEL_DOWNLOAD_DtoC) {
					// 0x10 is 16, the same state the device reports in its play-control reply when
					// a download begins.
					sendIOCtrl_download(0x10);
				}
			} else {
				// Without authorization, an open handle is reported as still connecting and a
				// missing one as a failed connect.
				if (m_handleSession >= 0) {
					m_nConnInfo = CONN_INFO_CONNECTING;
				} else {
					m_nConnInfo = CONN_INFO_CONNECT_FAIL;
				}
				updateAVListenerInfo(m_nConnInfo, 0, 0);
			} // if(isAuthorized())
			m_bStartAV = true;
			// Clearing its own reference lets startAV start a new thread once this run has ended.
			m_threadStartAV = null;
		}// run

		public void stopThread() {
			if (DEBUG)
				Log.v(TAG, "stopThread(): " + ThreadStartAV.this + " @ " + dev_id1);
			// Unlike most stop methods here, this one joins, so the caller waits until run
			// returns.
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
		/**
		 * Set by startConn to cut a retry wait short and consumed by the wait loop.
		 */
		public volatile boolean bManuReconnect = false;
		private volatile boolean bRunningThread = true;

		@Override
		public void run() {
			super.run();

			int nCountConnect = 0;
			int nTIME_COUNT = 10;

			// while接收一下出错的时候的重连
			m_bRunning = true;
			do {
				// While connected it checks every 500 ms for 5 s, then ends if stopped or if the
				// device answered without a usable key; otherwise it keeps watching.
				if (m_handleSession >= 0) {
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
					// A lost or missing session restarts from a clean state: cached settings and
					// the session key are cleared before reconnecting.
					resetCameraParameters();
					resetAuthorizeStatus();

					m_nConnInfo = CONN_INFO_CONNECTING;
					updateAVListenerInfo(CONN_INFO_CONNECTING, 0, 0);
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
						// -4 and -8 count as a wrong ID, and -6 as a plain failure; all three end
						// the thread. Other failures retry after 10 x 250 ms (2.5 s), or 120 x 250
						// ms (30 s) from the third consecutive failure on.
						if (m_handleSession == -4 || m_handleSession == -8) {
							m_nConnInfo = CONN_INFO_CONNECT_WRONG_DID;
							bBreak = true;
						} else {
							m_nConnInfo = CONN_INFO_CONNECT_FAIL;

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

						continue;
					} // if(m_handleSession < 0)
					else {
						// A successful connect resets the failure count and the short retry wait.
						nCountConnect = 0;
						nTIME_COUNT = 10;
					}

					st_PPPP_Session SInfo = new st_PPPP_Session();
					if (PPPP_APIs.PPPP_Check(m_handleSession, SInfo) == 0) {
						m_nConnMode = SInfo.getMode();
					}

					// Create IO Thread
					synchronized (this) {
						// One IO receiver per session; it runs the handshake that ThreadStartAV
						// and the senders depend on.
						if (m_threadRecvIOCtrl == null) {
							m_threadRecvIOCtrl = new ThreadRecvIOCtrl();
							m_threadRecvIOCtrl.start();
						}
					}
				} // if(m_handleSession < 0) else
			} while (bRunningThread);

			// The loop ends only by stopThread, a stop or auth failure while connected, or a final
			// connect error; then the thread clears its own reference.
			m_threadConnect = null;

			if (DEBUG)
				Log.d(TAG, "ThreadConnect.run(): " + ThreadConnect.this + " will done! @ " + dev_id1);
		}


		public void stopThread() {
			// Only clears the loop flag. stopConn also lowers m_bRunning and breaks the pending
			// connect so the thread returns promptly.
			bRunningThread = false;
		}
	}
}
