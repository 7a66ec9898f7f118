package com.velvalia.app02hd;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.Surface;

import com.syrevio.util.AESCodec;
import com.syrevio.util.HwH264Decoder;
import com.p2p.extend.Ex_IOCTRLDeviceInfoResp;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.st_PPPP_Session;
import com.velvalia.model.ModelHelper;
import com.util.FWVersion;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.LinkedList;

public class P2PDev {
	private String TAG = P2PDev.class.getSimpleName() + "@" + Integer.toHexString(hashCode());
	private boolean DEBUG = false,DEBUG_VERBOSE = false;
	
	//厂商识别
	private final String mCustomerModelName;
	public static BufferedWriter bw = null;
	public static FileWriter fw = null;
	public static String  str_log ;
	public static boolean b_log_switch = false;
	public static String PREFIX_DWS_AS = "";

	public static boolean ms_bNetworkAvailable = false;
	
	private static final String HEXES = "0123456789ABCDEF";
	public static final int MAX_SIZE_BUF = 524288;
	public static final int MAX_SIZE_IOCTRL_BUF = 5120;
	
	public final static int CONN_MODE_P2P			= 0;
	public final static int CONN_MODE_RLY			= 1;
	public final static int CONN_MODE_UNKNOWN		= -1;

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

	public static final int STATUS_UNKNOW = -1;
	public static final int STATUS_DISABLE = 0;
	public static final int STATUS_ENABLE = 1;
	public static final int STATUS_INFO_AV_ONLINENUM = 5111;
	public static final int STATUS_INFO_AV_RESOLUTION = 5112;
	public static final int STATUS_INFO_CAM_INDEX_FROM_DEV = 5113;
	public static final int STATUS_INFO_REMOTE_RECORDING = 5114;
	public static final int STATUS_INFO_GET_FRAME = 5115;
	public static final int THREAD_JOIN_TIMEOUT = 500;
	
	public int frameIndex = 0;
	public boolean isHD = false;
	public boolean bNeedDropPFrame = false;
	
	//----------------------------------------------
	protected static boolean m_bInitAudio = false;
	protected static Object  m_syncObj = new Object();
	
	protected boolean ms_bWaitApConnected = false;
	
	long _id = 0;
	String cam_name = "";
	String dev_id1 = "";
	protected String view_pwd = "";
	protected Bitmap snapshot = null;
	private byte[] snapshotRaw = null;
	protected String strModelOfDevInfo = "";
	String m_devID = "";
	public int m_nCurCamIndex = -1;
	long m_playbackUTCTime = 0;
	byte	m_nAVDataChannel = CHANNEL_AVDATA_DtoC;
	int	m_nConnInfo = CONN_INFO_UNKNOWN;
	int m_nConnMode = CONN_MODE_UNKNOWN;
	int mWaitTime_ms = 0;

	//报警总次数
	int mEventReportedCount = 0;
	volatile boolean m_bGetRealPic = false;
	public volatile boolean m_bEnterLiveView = false;
	protected volatile boolean m_bPlaybackPause = false;
	protected volatile boolean m_bPlaybackEnd = false;
	protected volatile boolean m_bDownloadEnd = false;
	protected volatile boolean m_SoundOn = true;
	protected boolean m_SoundDrop = false;
	volatile boolean m_bDownloadStart = false;
	volatile boolean m_finalVideoData = false;
	protected volatile boolean enablePTZ = false;
	protected volatile boolean enableIntercom = false;
	volatile boolean enableAES = true;
	
	boolean getIFrame = false;
	boolean m_bStartAV = false;
	boolean	m_bEmailAlert = false;
	boolean	m_bEventNotify = false;
	boolean	m_bManuRecStatus = false;
	boolean	m_bAutoDelRec = false;
	boolean	m_bSoftAP = false;
	private boolean bArmedReceived = false;
	private boolean	m_bArmed = false;
	byte	m_nextXorKeyForIO = 2;
	byte	m_nextXorKeyForAudio = 3;
	int		m_handleSession = -1;
	byte	m_bytSessionKey[] = new byte[32];
	protected volatile boolean m_bSessionKeyOk = false;
	protected volatile boolean m_bAuthRespFromDev = false;
	volatile boolean m_bRunning = false;

	private int m_nInitHwH264Decoder = -1;
	protected static FileOutputStream m_FileOutput  = null;
	
	protected AudioTrack m_AudioTrack = null;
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
	
	public static FIFO m_fifoAudio = new FIFO();
	protected FIFO m_fifoVideo = new FIFO();
	protected FIFO m_fifoFile = new FIFO();
	protected int downloadPercent = 0;
	public String save_videoName = null;
	
	public static final int OM_GET_ONE_PIC_FROM_STREAM = 5210;
	public static final int OM_IOCTRL_RECORD_PLAY_END = 5211;
	public static final int OM_SHOW_DEVICE_VIDEO = 5212;
	public static final int OM_SHOW_OFFLINE_PIC = 5213;
	public static final int OM_GET_ONE_PIC_TIMEOUT = 5214;
	public static final int OM_SNAPSHOT_DECODE=5215;
	public static final int OM_UPDATE_LAST_PIC_FROM_STREAM=5216;
	
	private static final int COMMAND_TYPE_GM8126 = 0; 
	private static final int COMMAND_TYPE_OV788 = 1; 
	
	public String tag = "master reconnect";
	public static final int AV_TYPE_REALAV = 1;
	public static final int AV_TYPE_PLAYBACK = 2;
	public static final int AV_TYPE_DOWNLOAD = 3;
	public static final int AV_TYPE_PLAYBACK_LOCAL = 4;
	private Surface displaySurface= null;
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
		m_devID = dev_id1;
	}
	
	private boolean isNullField(String strField)
	{
		return (strField == null || strField.length() == 0);
	}
    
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
    
    private void resetAuthorizeStatus()
    {
    	m_bSessionKeyOk = false;
    	m_bAuthRespFromDev = false;
    	Arrays.fill(m_bytSessionKey, (byte) 0);
    }
    
    private boolean checkPPPPSessionInfo()
    {
        st_PPPP_Session SInfo = getPPPPSession();
        
        return SInfo != null;
		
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
		return isConnected() && m_bStartAV;
	}

	public boolean isDownload(){
		return m_threadDownload.bDownloading;
	}
    
	public boolean isRecvIOCtrlAlive()
	{
		DebugLog.d(TAG, "isRecvIOCtrlAlive, null?" + (m_threadRecvIOCtrl == null) + " Alive:" + (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.isAlive()) + " bRecving:" + (m_threadRecvIOCtrl != null && m_threadRecvIOCtrl.bRecvingIO) + " m_bRunning:" + m_bRunning);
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
		return m_threadRecvAVData != null ? m_threadRecvAVData.totalReceiveByte : 0;
	}
	
    public long getAvgReceiveAvDataBps() 
    {
		long avg = 0;
		if(m_threadRecvAVData != null)
			avg = m_threadRecvAVData.getAvgBps();		
		return avg;
    }
    
    public long getReceiveStartTime() 
    {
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
    	if(bArmedReceived){
    		if(m_bArmed){
    			return 1;
    		}
    		return 0;
    	}
    		return -1;
    }   
    
	public synchronized boolean initAudioDev(int nSampleRate, int nChannel, int nNetDataBitwidth) {
		boolean bRet = false;
		if(m_bInitAudio == false) {
			int channel = nChannel == 1 ? AudioFormat.CHANNEL_CONFIGURATION_STEREO : AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int bitwidth =  nNetDataBitwidth == 1 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
			int minBufSize = AudioTrack.getMinBufferSize(nSampleRate, 
														channel, 
														bitwidth);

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
					return false;
				}
				System.out.println("Initial AudioTrack sampleRate:" + nSampleRate + " channel:" + channel + " audioFomat:" + bitwidth + " miniBufSize:" + minBufSize);
				str_log = "Initial AudioTrack sampleRate:" + nSampleRate + " channel:" + channel + " audioFomat:" + bitwidth + " miniBufSize:" + minBufSize;

				m_bInitAudio = true;
			}
		}		
		return bRet;
	}
	
	public synchronized void deinitAudioDev() {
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
		String strPara = "";
        int nRet = PPPP_APIs.PPPP_Initialize(strPara.getBytes());
		AESCodec.AES_Init();
		return nRet;
    }
	
	public static int deinitAll()
	{
		str_log = "[ P2PDev-- deinitAll() --------------End-------------------- ]";
		int nRet = PPPP_APIs.PPPP_DeInitialize();
		AESCodec.AES_Deinit();
		return nRet;
	}
	
	// 注册数据接收监听
	public void regAVListener(IAVListener listener)
	{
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
		synchronized (m_recvIOCtrlListener) {
			if(listener != null)
				if(!m_recvIOCtrlListener.contains(listener))
					m_recvIOCtrlListener.addLast(listener);
		}

	}
	
	public void unregRecvIOCtrlListener(IRecvIOCtrlListener listener)
	{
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
		synchronized (m_avListener) {
			for(int i=0; i<m_avListener.size(); i++){
				IAVListener curListener = m_avListener.get(i);
				curListener.updateAVInfo2(codeInfo, this, cmdType, value);
			}
		}

	}

	private void updateAVListenerVFrame(Bitmap bmp)
	{
		synchronized (m_avListener) {
			for(int i=0; i<m_avListener.size(); i++){
				IAVListener curListener = m_avListener.get(i);
				curListener.updateVFrame(bmp  ,this);
			}
		}
	}

	private void  updateRecvIOCtrl(int streamType, byte[] bytBuf)
	{
		synchronized (m_recvIOCtrlListener) {
			for(int i=0; i<m_recvIOCtrlListener.size(); i++){
				IRecvIOCtrlListener curListener = m_recvIOCtrlListener.get(i);
				curListener.onRecvIOCtrlData(streamType, this, bytBuf);
			}
		}
	}
	
	public static final int ER_ANDROID_NULL 				= -5000;
	public static final int ER_ANDROID_WRONG_PWD    		= -5001;
	public static final int ER_ANDROID_CMD_INVALID  		= -5002;
	public static final int ER_ANDROID_CMD_NOTSUPPORT  		= -5003;
	public static final int ER_ANDROID_CMD_WAS_BUSY  		= -5004;
}
