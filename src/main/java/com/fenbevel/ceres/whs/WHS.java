package com.fenbevel.ceres.whs;
import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.starx.utils.StarxCheckApkUpgrade;
import com.starx.utils.StarxCheckGatewayUpgrade;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;

/**
 * Main Cordova activity that hosts the web UI. It receives P2P audio/video and IO-control
 * callbacks and Wi-Fi hotspot broadcasts. Most state is static so that other classes can reach it
 * through SELF and mHandler.
 */
public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,
        IRecvIOCtrlListener
{
    private static final int STEP_1 = 0x01;
    private static final int STEP_2 = 0x02;
    private static final int STEP_3 = 0x03;
    private static final int STEP_5 = 0x05;

    /**
     * ARGB values with full alpha: white, green and red.
     */
    public static final int COLOR_TEXT_NORMAL   = 0xFFFFFFFF;
    public static final int COLOR_TEXT_ONLINE   = 0xFF00FF00;
    public static final int COLOR_TEXT_DISCONN  = 0xFFFF0000;

    public static final int RECONNECT_TIMES = 3;

    public static final int MSG_LOG                 = 0;        //用于原生状态调试输出
    public static final int MSG_CONNECT_TO          = 1;        //连接设备
    public static final int MSG_DISCONNECT_FROM     = 2;        //断开设备
    public static final int MSG_LOAD_WEBAPP         = 3;
	public static final int MSG_ADD_GATEWAY     	= 4;        //添加网关

    public static final int MSG_CONNECT_FAILED      = 5;        //连接失败
    public static final int MSG_CONNECT_SUCCEED     = 6;        //连接成功
    public static final int MSG_RECONNECT_TO        = 7;        //重新连接设备

    public static final int MSG_AUTH_OK             = 8;        //验证成功
    public static final int MSG_AUTH_NOTOK          = 9;        //验证失败
    public static final int CMD_NEXTACTION          = 10;
    public static final int CMD_ITEMSTATUS          = 101;
    public static final int MSG_P2P_GATEWAY_LOGOUT  = 102;

    public static boolean isEnteringStatusPage = false;
    public static final int MSG_OPEN_CAMERA         = 11;
    public static final int MSG_CLOSE_CAMERA        = 12;
    public static final int MSG_ENTER_ADVANCED_SETTING  = 13;
    public static final int MSG_GESTRUE_UNLOCK      = 14;
    public final static int MSG_SHOW_CAMERA_EVENTLIST = 15;     //显示摄像机事件列表
    /**
     * Out of numeric order but unique. Any new MSG_ value must not reuse an existing one, because
     * one handler switches on all of them.
     */
    public static final int MSG_DELETE_CAMERA_EVENTLIST = 22;   //删除摄像机事件列表
    public static final int MSG_CHECK_GATEWAY_UPGRADE = 16;
    public static final int MSG_CHECK_PINLOCK_SETUP   = 17;
    public static final int MSG_CHECK_PINLOCK_CHANGESTATE   = 19;
    public static final int MSG_CHECK_GATEWAY_UPGRADE_EXIT  = 20;
    /**
     * Has its own value, 20000, separate from MSG_CHECK_GATEWAY_UPGRADE_EXIT (20). A handler
     * switch needs both values to stay distinct.
     */
    public static final int MSG_CHECK_GATEWAY_UPGRADE_TOAST  = 20000;
    public static final int MSG_OPEN_CAMERA_RECORD  = 21;
    public static final int MSG_CONN_CAMERA         = 18;

    public static final int MSG_P2P_CAMERA_STATE_CHAGNE = 200;
    public static final int MSG_P2P_CAMERA_AVINFO_DATA  = 201;

    public static final int MSG_P2P_CAMERA_AVINFO2_DATA = 202;
    public static final int MSG_P2P_CAMERA_IOCTRL_DATA  = 203;
    public static final int MSG_P2P_CAMERA_NEW_SECURITY_CODE = 204;
    public static final int MSG_P2P_CAMERA_EVENTLIST_ERROR_DID = 300;

    public static final int MSG_APP_FULL_EXIT       = 1000;
    public static final int MSG_CAMERA_MODIFY_SECURITY_CODE     = 1001;

    /**Messages for itemlist show update*/
    public static final int MSG_JS_UPDATE_ITEM = 1100;

// RESET COMMAND MESSAGE
    public static final int MSG_RESET_BASE          = 900;
    /**
     * Reset messages are offset from MSG_RESET_BASE: 901 for a command reply and 902 when the
     * reset finishes.
     */
    public static final int MSG_RESET_CMD_REPLY     = (MSG_RESET_BASE+1);
    public static final int MSG_RESET_FINISH        = (MSG_RESET_BASE+2);

    public static final int MSG_CHECK_STEP_STATE        = 80;
    public static final int MSG_NATIVE_SEND_P2P_COMMAND = 51;
    public static final int MSG_GATEWAY_SAVE_AESKEY_RSP = 81;
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ  = 82;
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP  = 83;
    public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE  = 84;
    public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR  = 85;

// Messages to display the time event filter
    public static final int MSG_JS_SHOW_TIME_FILTER        = 90;

    private boolean m_bEnterAdvanced = false;
	
// Messages to search gateway information
    public static final int MSG_SEARCH_GATEWAY_INFO_RESULT  = 52;

// Messages for camera discovery wizard
    public static final int MSG_SEARCH_CAMERA_WIZARD        = 53;
    public static final int MSG_SEARCH_CAMERA_WIZARD_RESULT = 54;

//for bare IPCAM discovery
    public static final int MSG_SEARCH_CAMERA_LAN           = 55;
    public static final int MSG_SEARCH_CAMERA_LAN_RESULT    = 56;

    private String mInitString;
    private String mLastUrl;

    public static final String APP_DIR = "/WHS/";
    public static final String APK_PACKAGE_NAME="com.nedis.smarthomesecurity";
    public static final String APK_UPGRADE_FILE = "WHS.apk";
    public static final String APK_UPGRADE_VERJSON = "apk_verion.json";
    public static final String GATEWAY_UPGRADE_FIRMWARE = "gateway.zip";
    public static final String GATEWAY_UPGRADE_VERJSON = "gateway_version.json";
    public static final String GATEWAY_PREFERENCE_FILE = "gateway";
	public static final String GATEWAY_SIMPLE_MODE_KEY = "simple_mode";
    private static final int REQUEST_CODE = 0x00;
    public static final int REQ_CODE_WIZARD_FINISH = 100000;
    public static final int REQ_CODE_ADV_SETTING = 11;
    public static final int REQ_CODE_LIVE_VIEW = 12;

    public static final int RESULT_REQ_CODE_MODI    = 1;
    public static final int RESULT_REQ_CAMERA_VIEW  = 2;
    public static final int RESULT_REQ_PINCODE_VIEW = 3;
    public static final int RESULT_REQ_CODE_ADD     = 10;

    public static final int UI_BTN_START_ENABLE_false   = 4;
    public static final int UI_BTN_START_ENABLE_true    = 5;
    public static final int UI_CAM_START        = 2;
    public static final int UI_CAM_STOP         = 3;

    public static final int UI_HASCAM       = 1;
    public static final int UI_NOCAM        = 0;

    private static final int MENU_ID_PIN_LOCK       = Menu.FIRST;
    private static final int MENU_ID_EVENT_NOTIFY   = Menu.FIRST + 1;
    private static final int MENU_ID_ABOUT          = Menu.FIRST + 2;
    /**
     * Has the same value as MENU_ID_PIN_LOCK (Menu.FIRST). An id alone only tells them apart if
     * they belong to different menus.
     */
    private static final int OPT_MENU_ITEM_EXIT     = Menu.FIRST;


    public static Handler mHandler;
    private WebAppInterface mWebAppInterface;
    public static Context main_global_context;
    public static String TAG = "WHS-Ceres";
    public static boolean b_Delay = false;
    public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/index.html";
    /**
     * The gateway and receiver list URLs load the same index.html and differ only in the fragment
     * after '#'. Pages are chosen inside the web app without reloading the file.
     */
    public static String URL_HOMEPAGE = "file:///android_asset/www/index.html";
    public static String URL_GATEWAYLIST = "file:///android_asset/www/index.html#/gatewaylist";
    public static String URL_RECEIVERLIST = "file:///android_asset/www/index.html#/receiverlist";
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private Monitor mMonitorView;
    private PermissionsChecker mPermissionsChecker;
// LAN searching definition
    private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
    private static int ONE_SEARCH_TIME = 10000;
    private boolean stopGatewaySearch;
    private boolean mSearchResultValid = false;

    private TCPServerRunnable mSearchThread = null;
    private int SEARCH_TCP_LISTEN_PORT = 13000;
    private int SEARCH_TCP_READ_TIMEOUT = 3000;
    private ArrayList<String> mSearchResult = null;

    private String mWebviewUrl = null;
    private StarxCheckApkUpgrade mApkUpgrade;
    private boolean eventDownloadFinish = false;
    public static boolean mGCMChecked = false;
    public static boolean mGatewayUpgradeCheck = false;
    private StarxCheckGatewayUpgrade mGatewayUpgrade;
    private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
    /**
     * Evaluated once when the WHS class is loaded. Later changes in ProjectDefineValue are not
     * picked up.
     */
    public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
    public static final String UPGRADE_SERVER_URL_V3 = ProjectDefineValue.getFwServerUrlV3();
    public static boolean AES_ENABLE = true;
    private AlertDialog mDlg_auth_admin_pwd;
    protected ArrayList<P2PGateway> mP2PGatewayList = null;
    private static P2PGateway  mP2PGwRunning = null;
    public static boolean mPreConnectGateway = false;
    public static String mGestruePwInput = null;
    public static boolean mPinlockEnabled = false;
    public static boolean mGesturePwExist = false;
    public static boolean mAppRunInBackground = true;
    public static ProgressDialog wait_dialog;
    private int mStep = 0;

    public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
    public static int ACTIVITY_REQUEST_CODE_GESTUREPW_UNLOCK = 6;
    public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
    public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

    private boolean mbResetPwd = false;

    private WifiManager.MulticastLock multicastLock;

    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
    public static WHS SELF = null;
    /**
     * These volatile flags are written and read from more than one thread.
     */
    public static volatile boolean m_bFromEventNotify = false;
    public static volatile int m_LiveViewType = 1;
    public static volatile boolean m_bLogout = false;
    public static DisplayMetrics ms_displayM = new DisplayMetrics();
    /**
     * Sizes start at 1, not 0, so a division by them before real screen sizes are stored is never
     * a division by zero.
     */
    public static int ms_nWidth = 1, ms_nHeight = 1;
    public static int ms_nWidthOneItem = 1, ms_nHeightOneItem = 1;
    public static int ms_nWidthVideo = 1, ms_nHeightVideo = 1;
    public static boolean b_onRegistered = false;
    private static boolean m_bCheckPermission = false;
    public static AnimationDrawable animation = null;
    public static boolean b_Observer = false;
//-------------for ipc wizard-----------------------------
    public static volatile boolean bInIPCamWizrad = false;
    private static WifiHotManager wifiHotM = null;
    private static WifiManager mWifiManager = null;
    public static String mSavedSSID		= null;
    private static String mSavedDID = null;
    CountDownTimer mSearchTimer;
//-------------------------------------------------------
    public static int save_getNetworkId = 0;
    public static boolean b_Wizaer_runing = false;
    public static P2PDev save_mCurrentCam=null;
    public static int i_PT_type=2;
    public static int i_WiFi_Wizard_run =0;
    public static boolean b_Run_Wizard = false;
    public static boolean b_Run_Wizard_exit = false;
    public static boolean b_checkGCM=true;
    public static boolean b_Wizard_connect=false;
    public static String wizard_mSSID = null;
    public static String wizard_mBSSID = null;
    public static boolean m_bClearCamConn = false;
    public static boolean mRunLvieView = false;
    public static int NOTIFICATION_ID = 1;

    public static volatile boolean mResetAllGatewayRunning = false;

    /**Hold all items information*/
    public static ArrayList<ItemModel> mItemsList = null;

    public P2PDev mCurrentCam = null;

    private Calendar calStart;
    private Calendar calStop;
    private int curIndex;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Button event_startdate;
    private Button event_starttime;
    private Button event_enddate;
    private Button event_endtime;

    Handler refreshDownloadProgressHandler;
    private Runnable refreshDownloadProgressRunnable;
    private Handler updateFwHandler;
    private Runnable updateFwRunnable;

    private boolean debugEventList = false;
    private String gatewayCurVersion = "";
    private int downloadStopCount = 0;
    private int preDownloadProgress = 0;
    private ProgressDialog mProgressDialog = null;
    int countDownCurrentIndex = 300;
    private boolean needCheckAdminPassword = false;
    private int eventHasGetCount = 0;
    private boolean m_bAddItem = false;
    private boolean IPCAM_CONTROL_NATIVE = true;

    /**
     * The four picker listeners use SELF as the dialog context. SELF, calStart, calStop and both
     * formats must be set before any button is clicked.
     */
    private View.OnClickListener eventStartDateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog mDatePicker = new DatePickerDialog(SELF, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Only the date fields are replaced; the hour and minute chosen earlier are
                    // kept. DatePicker months are zero-based, the same as Calendar, so no offset
                    // is needed.
                    calStart.set(year, monthOfYear, dayOfMonth);
                    event_startdate.setText(dateFormat.format(calStart.getTime()));
                }
            }, calStart.get(Calendar.YEAR), calStart.get(Calendar.MONTH), calStart.get(Calendar.DAY_OF_MONTH));
            mDatePicker.show();
        }
    };

    private View.OnClickListener eventStartTimeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The last argument true shows a 24-hour clock.
            Dialog mTimePicker = new TimePickerDialog(SELF, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Seconds and milliseconds are left as they were, so two picks of the same
                    // minute can still differ below a minute.
                    calStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calStart.set(Calendar.MINUTE, minute);
                    event_starttime.setText(timeFormat.format(calStart.getTime()));
                }
            }, calStart.get(Calendar.HOUR_OF_DAY), calStart.get(Calendar.MINUTE), true);
            mTimePicker.show();
        }
    };

    private View.OnClickListener eventStopDateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog mDatePicker = new DatePickerDialog(SELF, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // The stop date keeps its earlier time of day, as the start date does.
                    calStop.set(year, monthOfYear, dayOfMonth);
                    event_enddate.setText(dateFormat.format(calStop.getTime()));
                }
            }, calStop.get(Calendar.YEAR), calStop.get(Calendar.MONTH), calStop.get(Calendar.DAY_OF_MONTH));
            mDatePicker.show();
        }
    };

    private View.OnClickListener eventStopTimeOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog mTimePicker = new TimePickerDialog(SELF, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    calStop.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calStop.set(Calendar.MINUTE, minute);
                    event_endtime.setText(timeFormat.format(calStop.getTime()));
                }
            }, calStop.get(Calendar.HOUR_OF_DAY), calStop.get(Calendar.MINUTE), true);
            mTimePicker.show();
        }
    };

    private JSONArray mResetGatewayArray = null;
    /**
     * -1 means no gateway is being reset yet.
     */
    private int mResetGatewayIndex = -1;
    private String mResetFileName = "/factoryreset";
    private boolean gEableAESKeySetup = false;

    private boolean bIsGettingCamEvent = false;
    private Date mCamEventDateStart = null;
    private Date mCamEventDateStop = null;
    private int mCurrentSearchEventCameraIndex = 0;
    private int mCurrentSearchEventCameraChannel = 0;
    /**
     * Cameras queued for the event-list query and the events collected from them. They are created
     * eagerly and are never null.
     */
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>();
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();
    private GetCamsEventListRunnable mCamEventGetThread = null;
    private int eventHasSendCount = 0;
    private int eventTotalCount = 0;

    private boolean bIsDelingCamEvent = false;
    /**
     * Both start at -1. The delete loop raises the index before handling each entry.
     */
    private int mCamEventDelTotal = -1;
    private int mCamEventDelIndex = -1;
    private ArrayList<CamEventInfo> mCamDelEventList = null;
    private DelCamsEventListRunnable mCamEventDelThread = null;

    /**
     * Accepts gateway connections on SEARCH_TCP_LISTEN_PORT (13000) for the LAN search. Only an
     * exception ends the accept loop, for example when the port is already bound or the socket is
     * closed. mSearchThread is then cleared so that a later search can start a new listener.
     */
    class TCPServerRunnable implements Runnable
    {

        @Override
        public void run() {
            try
            {
                ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
                while (true) {
                    Socket socket = serverSocket.accept();
                    log("get one gateway tcp connect");
                    // Connections that arrive while mSearchResultValid is false are accepted but
                    // never read. Only those that arrive during an active search get a reader
                    // thread.
                    if (true == mSearchResultValid)
                    {
                        new Thread(new TCPReadDataRunnable(socket)).start();
                    }
                }
            } catch (Exception e) {
                log("TCPServerRunnable exception!");
            }
            mSearchThread = null;
            log("exit TCP Listen thread");
        }
    }

    /**
     * One event from a camera event list. It carries the fields needed to show the event and later
     * to delete it by DID and time.
     */
    class CamEventInfo
    {
        private int camIndex = 0;
        private int EventType = 0;
        private long utcTime = 0;
        private int EventStatus = 0;
        private boolean bSeled = false;
        private String id;
        private String did;
        private String name;

        public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name)
        {
            this.camIndex = cam_index;
            this.EventType = event;
            this.utcTime = time;
            this.EventStatus = status;
            this.bSeled = false;
            this.id = id;
            this.did = did;
            this.name = name;
        }

        /**
         * Constructor that fills only time, id and DID. camIndex, EventType and EventStatus stay
         * 0, bSeled stays false and name stays null, so toString prints "null" for the name.
         */
        public CamEventInfo(long time, String id, String did)
        {
            this.utcTime = time;
            this.id = id;
            this.did = did;
        }

        public String toString() {
            // utcTime is taken as milliseconds since the epoch. Date.toString renders it in the
            // device's default time zone.
            Date d = new Date(utcTime);
            return id+","+did+","+name+","+d.toString();
        }

    }

    /**
     * Reads mCurrentSearchEventCameraChannel and both search dates when run() executes, not when
     * the runnable is built. They must be set before the thread starts, and a null date throws
     * here.
     */
    class GetCamsEventListRunnable implements Runnable
    {
        private P2PDev searchCamera;
        public GetCamsEventListRunnable(P2PDev did)
        {
            searchCamera = did;
        }

        @Override
        public void run() {
            log("getting eventlist for camera: "+searchCamera.getDev_id1());
            log("start = "+ mCamEventDateStart.toString() + ", end = "+ mCamEventDateStop.toString());

            // The dates are passed as milliseconds since the epoch. The other two options are
            // fixed at 0.
            byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel, mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte) 0, (byte) 0);
            searchCamera.sendIOCtrl_outer(10, pIOData, 24);
        }
    }

    /**
     * Sends one remove request per entry in mCamDelEventList and runs on its own thread. The list
     * must be set before the thread starts and must not change while the loop runs.
     */
    class DelCamsEventListRunnable implements Runnable
    {
        @Override
        public void run() {
            for(CamEventInfo e : mCamDelEventList)
            {
                // Counted before the DID check, so skipped entries still advance progress.
                // Starting from -1, the index is 0 after the first entry and list size minus one
                // after the last.
                mCamEventDelIndex++;
                int index = getCameraIndexFromDid(e.did);
                // Events whose camera is no longer in ms_devs are skipped, and the rest of the
                // list still runs.
                if(-1 == index)
                {
                    log("invalid did: "+e.did);
                    continue;
                }

                P2PDev cam = ms_devs.get(index);
                byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte)1, 1);
                cam.sendIOCtrl_outer(108, pIOData, 16);
                // pause between remove requests so the camera is not flooded
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

}
