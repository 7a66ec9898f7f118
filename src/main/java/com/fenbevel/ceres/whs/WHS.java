package com.fenbevel.ceres.whs;
import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fenbevel.gesturelock.LockActivity;
import com.fenbevel.gesturelock.LockPatternView;
import com.fenbevel.gesturelock.LockSetupActivity;
import com.p2p.extend.Ex_DayTime_t;
import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.pppp_api.P2P_Error_Message;
import com.p2p.pppp_api.PPPP_APIs;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.starx.utils.StarxCheckApkUpgrade;
import com.starx.utils.StarxCheckGatewayUpgrade;
import com.starx.utils.StarxFileHandler;
import com.starx.utils.StarxNetworkUtil;
import com.starx.utils.StarxPackgeUtil;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.DebugLog;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02hd.Packet;
import com.velvalia.app02shc.R;
import com.velvalia.app02shc.ServerUtilities;
import com.velvalia.model.ModelHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,
        IRecvIOCtrlListener
{
    /**
     * Labels for the numbered checks run after a gateway connects; the step state itself is kept
     * as plain integers in mStep and switched on in handleUpdateCheckStep.
     */
    private static final int STEP_1 = 0x01;
    private static final int STEP_2 = 0x02;
    private static final int STEP_3 = 0x03;
    private static final int STEP_5 = 0x05;

    /**
     * ARGB colours for camera state text: opaque white, opaque green and opaque red, each with the
     * alpha byte 0xFF.
     */
    public static final int COLOR_TEXT_NORMAL   = 0xFFFFFFFF;
    public static final int COLOR_TEXT_ONLINE   = 0xFF00FF00;
    public static final int COLOR_TEXT_DISCONN  = 0xFFFF0000;

    public static final int RECONNECT_TIMES = 3;

    /**
     * Codes for the what field of messages sent to mHandler. The switch in handler_init dispatches
     * each one on the main thread, whether it was posted by a worker thread, a P2P callback or a
     * bridge method called from the page.
     */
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
    /**
     * These two codes carry a gateway reply string in obj, which the handler passes straight to a
     * page function.
     */
    public static final int CMD_NEXTACTION          = 10;
    public static final int CMD_ITEMSTATUS          = 101;
    public static final int MSG_P2P_GATEWAY_LOGOUT  = 102;

    /**
     * True while the page shows the status view. enterStatusPage sets it, and leaveStatusPage and
     * the start of live view or advanced settings clear it. updateAVInfo reconnects a camera whose
     * session closed only while this is set.
     */
    public static boolean isEnteringStatusPage = false;
    public static final int MSG_OPEN_CAMERA         = 11;
    public static final int MSG_CLOSE_CAMERA        = 12;
    public static final int MSG_ENTER_ADVANCED_SETTING  = 13;
    public static final int MSG_GESTRUE_UNLOCK      = 14;
    public final static int MSG_SHOW_CAMERA_EVENTLIST = 15;     //显示摄像机事件列表
    public static final int MSG_DELETE_CAMERA_EVENTLIST = 22;   //删除摄像机事件列表
    public static final int MSG_CHECK_GATEWAY_UPGRADE = 16;
    public static final int MSG_CHECK_PINLOCK_SETUP   = 17;
    public static final int MSG_CHECK_PINLOCK_CHANGESTATE   = 19;
    public static final int MSG_CHECK_GATEWAY_UPGRADE_EXIT  = 20;
    /**
     * Carries a string-resource name or plain text for the firmware status label on the page. The
     * handler looks the name up as a resource first, the same way it does for MSG_LOG toasts.
     */
    public static final int MSG_CHECK_GATEWAY_UPGRADE_TOAST  = 20000;
    public static final int MSG_OPEN_CAMERA_RECORD  = 21;
    public static final int MSG_CONN_CAMERA         = 18;

    /**
     * Camera codes 200 to 204 and 300 move work out of the P2PDev callbacks and the event-list
     * worker onto the main thread, where the page can be called.
     */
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
     * Reset chain messages: one gateway's resetfactory reply, and the end of the whole chain.
     */
    public static final int MSG_RESET_CMD_REPLY     = (MSG_RESET_BASE+1);
    public static final int MSG_RESET_FINISH        = (MSG_RESET_BASE+2);

    /**
     * Posted by updateCheckStep with a one-second delay. It runs the next step of the post-connect
     * checks selected by mStep.
     */
    public static final int MSG_CHECK_STEP_STATE        = 80;
    public static final int MSG_NATIVE_SEND_P2P_COMMAND = 51;
    public static final int MSG_GATEWAY_SAVE_AESKEY_RSP = 81;
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ  = 82;
    public static final int MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP  = 83;
    public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE  = 84;
    public static final int MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR  = 85;

// Messages to display the time event filter
    public static final int MSG_JS_SHOW_TIME_FILTER        = 90;

    /**
     * Guards against opening advanced settings twice. enter_advanced_setting sets it, a successful
     * admin-password send clears it, and the password reply (io type 48) opens the activity only
     * while it is false, setting it again when it does.
     */
    private boolean m_bEnterAdvanced = false;
	
// Messages to search gateway information
    public static final int MSG_SEARCH_GATEWAY_INFO_RESULT  = 52;

// Messages for camera discovery wizard
    public static final int MSG_SEARCH_CAMERA_WIZARD        = 53;
    public static final int MSG_SEARCH_CAMERA_WIZARD_RESULT = 54;

//for bare IPCAM discovery
    public static final int MSG_SEARCH_CAMERA_LAN           = 55;
    public static final int MSG_SEARCH_CAMERA_LAN_RESULT    = 56;

    /**
     * Initialisation string handed to every P2PGateway created in p2p_gateway_connect_start; it is
     * set once in onCreate.
     */
    private String mInitString;
    /**
     * Page URL saved before the html-controlled live view replaced it; close_camera loads it
     * again.
     */
    private String mLastUrl;

    /**
     * Directory, file and preference names used by the upgrade and preference code. Several
     * methods repeat these values as literals, so a change here has to be made at those places
     * too.
     */
    public static final String APP_DIR = "/WHS/";
    public static final String APK_PACKAGE_NAME="com.nedis.smarthomesecurity";
    public static final String APK_UPGRADE_FILE = "WHS.apk";
    public static final String APK_UPGRADE_VERJSON = "apk_verion.json";
    public static final String GATEWAY_UPGRADE_FIRMWARE = "gateway.zip";
    public static final String GATEWAY_UPGRADE_VERJSON = "gateway_version.json";
    public static final String GATEWAY_PREFERENCE_FILE = "gateway";
	public static final String GATEWAY_SIMPLE_MODE_KEY = "simple_mode";
    /**
     * Request code for PermissionsActivity; a PERMISSIONS_DENIED result for it finishes this
     * activity.
     */
    private static final int REQUEST_CODE = 0x00;
    /**
     * Also used as a message code: connect_save_SSID2 posts it to report the camera that the
     * wizard added.
     */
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

    /**
     * onPrepareOptionsMenu adds one exit item with the id Menu.FIRST, the same value as
     * MENU_ID_PIN_LOCK and OPT_MENU_ITEM_EXIT, and onOptionsItemSelected exits on that id.
     */
    private static final int MENU_ID_PIN_LOCK       = Menu.FIRST;
    private static final int MENU_ID_EVENT_NOTIFY   = Menu.FIRST + 1;
    private static final int MENU_ID_ABOUT          = Menu.FIRST + 2;
    private static final int OPT_MENU_ITEM_EXIT     = Menu.FIRST;


    /**
     * Main-thread handler created in handler_init. It is static so that static helpers, worker
     * threads and callbacks can post to it, and it is null until onCreate has run.
     */
    public static Handler mHandler;
    private WebAppInterface mWebAppInterface;
    /**
     * Set in onCreate. Static helpers use it for toasts, dialogs and system services, and
     * reconnAllDevices0 and Live_View cast it to this activity's listener interfaces.
     */
    public static Context main_global_context;
    public static String TAG = "WHS-Ceres";
    public static boolean b_Delay = false;
    public static String URL_SCALEAPP_INDEX = "file:///android_asset/www/index.html";
    public static String URL_HOMEPAGE = "file:///android_asset/www/index.html";
    public static String URL_GATEWAYLIST = "file:///android_asset/www/index.html#/gatewaylist";
    public static String URL_RECEIVERLIST = "file:///android_asset/www/index.html#/receiverlist";
    /**
     * Checked on every onResume. If any permission is missing, PermissionsActivity is opened, but
     * only once per process.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Native video view used only by the html-controlled live view path; onCreate creates it
     * hidden.
     */
    private Monitor mMonitorView;
    private PermissionsChecker mPermissionsChecker; // 权限检测器
// LAN searching definition
    private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
    /**
     * Length of one gateway search window in milliseconds. TCP replies are kept only while the
     * window is open.
     */
    private static int ONE_SEARCH_TIME = 10000;
    /**
     * Set by userTerminateSearchAction. It stops further UDP retries and keeps the closing timer
     * from posting a result.
     */
    private boolean stopGatewaySearch;
    /**
     * True only inside an open search window. The TCP listener closes connections that arrive
     * outside it, and reader threads drop what they read once it turns false.
     */
    private boolean mSearchResultValid = false;

    /**
     * The single TCP listener. It is created on the first search and set back to null only when
     * its accept loop ends on an exception.
     */
    private TCPServerRunnable mSearchThread = null;
    private int SEARCH_TCP_LISTEN_PORT = 13000;
    /**
     * Read timeout in milliseconds for a gateway's TCP reply; readWithTimeout returns -1 when it
     * passes.
     */
    private int SEARCH_TCP_READ_TIMEOUT = 3000; //ms
    /**
     * Raw replies from gateways, without duplicates. Reader threads add to it under its own lock,
     * and the timer hands the same list object to the result handler.
     */
    private ArrayList<String> mSearchResult = null;

    private String mWebviewUrl = null;
    private StarxCheckApkUpgrade mApkUpgrade;
    /**
     * Set when a camera reports that a recording download finished (record command 20). The
     * progress poller in refreshDownloadProgress reads it.
     */
    private boolean eventDownloadFinish = false;
    public static boolean mGCMChecked = false;
    /**
     * While set, checkGatewayUpgrade only reports that a check is already running instead of
     * starting another.
     */
    public static boolean mGatewayUpgradeCheck = false; //同一时间只允许检测一次固件更新
    private StarxCheckGatewayUpgrade mGatewayUpgrade;
    private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
    /**
     * Two firmware servers; checkGatewayUpgrade picks the V3 one when the gateway's version
     * generation is 3.
     */
    public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
    public static final String UPGRADE_SERVER_URL_V3 = ProjectDefineValue.getFwServerUrlV3();
    /**
     * When true, each command body is encrypted with AESUtils and each reply must be a whole
     * number of 16-byte AES blocks before it is decrypted.
     */
    public static boolean AES_ENABLE = true;// Whether to use encryption
    private AlertDialog mDlg_auth_admin_pwd;
    //========================= P2P Gateway =====================
    protected ArrayList<P2PGateway> mP2PGatewayList = null;
    /**
     * The gateway in use. There is at most one, it is null while disconnected, and it is static so
     * static helpers and the JS calls that change the password can reach it.
     */
    private static P2PGateway  mP2PGwRunning = null;
    /**
     * While set, a gesture unlock result does not start a connection, because the connecting
     * gateway is expected to read mGestruePwInput itself.
     */
    public static boolean mPreConnectGateway = false;
    public static String mGestruePwInput = null;
    public static boolean mPinlockEnabled = false;// if gesture pw enabled
    public static boolean mGesturePwExist = false;
    /**
     * Starts true so that the first onResume can show the gesture lock. onStop sets it again and
     * onResume clears it.
     */
    public static boolean mAppRunInBackground = true;
    public static ProgressDialog wait_dialog;
    /**
     * Post-connect check state used by handleUpdateCheckStep: 0 idle, 2 AES key setup, 3 sending
     * the key to the gateway, 5 done.
     */
    private int mStep = 0;// checking AES and gesture pw

    public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
    public static int ACTIVITY_REQUEST_CODE_GESTUREPW_UNLOCK = 6;
    public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
    public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

    /**
     * True once the user has set a new gateway password in the forced-change dialog.
     * p2p_gateway_auth_ok then skips its own AuthOK and default-password handling.
     */
    private boolean mbResetPwd = false;

    //allow multicast group
    private WifiManager.MulticastLock multicastLock;

    /**
     * Every camera as a P2PDev. The position in this list is the camera index given to
     * ActivityLiveView and other screens, and the static DID lookups below search it in order.
     */
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
    public static WHS SELF = null;
    public static volatile boolean m_bFromEventNotify = false;
    public static volatile int m_LiveViewType = 1;
    public static volatile boolean m_bLogout = false;
    public static DisplayMetrics ms_displayM = new DisplayMetrics();
    public static int ms_nWidth = 1, ms_nHeight = 1;
    public static int ms_nWidthOneItem = 1, ms_nHeightOneItem = 1;
    public static int ms_nWidthVideo = 1, ms_nHeightVideo = 1;
    public static boolean b_onRegistered = false;
    /**
     * Static so the permission screen is opened at most once per process, even if this activity is
     * created again.
     */
    private static boolean m_bCheckPermission = false;
    public static AnimationDrawable animation = null;
    public static boolean b_Observer = false;
//-------------for ipc wizard-----------------------------
    public static volatile boolean bInIPCamWizrad = false;
    /**
     * Wi-Fi handles and saved values used to return to the home network and gateway after the
     * wizard.
     */
    private static WifiHotManager wifiHotM = null;
    private static WifiManager mWifiManager = null;
    /**
     * SSID of the Wi-Fi network found at start-up, without its surrounding quotes.
     */
    public static String mSavedSSID		= null;
    private static String mSavedDID = null;
    private static String mLastGatewayDID = null;
    CountDownTimer mSearchTimer;
//-------------------------------------------------------
    public static int save_getNetworkId = 0;
    public static boolean b_Wizaer_runing = false;
    public static P2PDev save_mCurrentCam=null;
    public static int i_PT_type=2;
    /**
     * Wizard state read by beginSearchCameraWizard: 0 starts a new wizard and moves to 1, 2 runs
     * the Wi-Fi part inside the open wizard, 3 (set by searchCameraLan) starts a new wizard and
     * goes back to 0.
     */
    public static int i_WiFi_Wizard_run =0;
    public static boolean b_Run_Wizard = false;
    public static boolean b_Run_Wizard_exit = false;
    public static boolean b_checkGCM=true;
    public static boolean b_Wizard_connect=false;
    public static String wizard_mSSID = null;
    public static String wizard_mBSSID = null;
    /**
     * Set by Live_View. The next camera rebuild in createP2PDevIfCamExist first disconnects and
     * drops every camera.
     */
    public static boolean m_bClearCamConn = false;
    public static boolean mRunLvieView = false;
    public static int NOTIFICATION_ID = 1;

    /**
     * True from startResetAllGateways until MSG_RESET_FINISH. While set, the connect success, fail
     * and auth callbacks drive the reset chain instead of the normal connect UI, and manual
     * connects are refused.
     */
    public static volatile boolean mResetAllGatewayRunning = false;

    /**Hold all items information*/
    public static ArrayList<ItemModel> mItemsList = null;

    /**
     * Camera shown by the html-controlled live view; the native live view path does not use it.
     */
    public P2PDev mCurrentCam = null;

    // event search filter dialog
    private Calendar calStart;
    /**
     * calStart and calStop hold the range edited in the time-filter dialog; showTimeFilter creates
     * both, with calStart one hour before calStop.
     */
    private Calendar calStop;
    /**
     * Position in ms_devs of the camera whose advanced settings were asked for; it is passed to
     * ActivitySettingAdvanced once the admin password is accepted.
     */
    private int curIndex;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private Button event_startdate;
    private Button event_starttime;
    private Button event_enddate;
    private Button event_endtime;

    /**
     * Non-null only while a camera event download is being tracked. saveCameraEvent refuses a
     * second download until the poller sets both this handler and its runnable back to null.
     */
    Handler refreshDownloadProgressHandler;
    private Runnable refreshDownloadProgressRunnable;
    /**
     * Handler and runnable for the once-per-second firmware reboot countdown; both are set to null
     * when it ends.
     */
    private Handler updateFwHandler;
    private Runnable updateFwRunnable;

    private boolean debugEventList = false;
    /**
     * Gateway firmware version from the last devicejsontree reply, empty until one arrives. Its
     * text before the first dot, minus the first character, selects the upgrade server.
     */
    private String gatewayCurVersion = "";//gateway current version
    /**
     * Counts consecutive 100 ms polls with no change in the download percentage. Reaching 200,
     * about 20 seconds, ends the download as failed.
     */
    private int downloadStopCount = 0;
    private int preDownloadProgress = 0;
    private ProgressDialog mProgressDialog = null;
    /**
     * Seconds left in the firmware reboot countdown; it is reset to the full interval each time
     * the progress view starts.
     */
    int countDownCurrentIndex = ProjectDefineValue.FW_UPDATE_REBOOT_TIME_INTERVAL;
    /**
     * Set just before the admin password is sent, so that only the reply the user is waiting for
     * (io type 48) is acted on.
     */
    private boolean needCheckAdminPassword = false;
    private int eventHasGetCount = 0;
    /**
     * True while an addItem command waits for its reply, so that only one can be in flight.
     */
    private boolean m_bAddItem = false;
    /**
     * Selects the native live view activity over the html-controlled view in open_camera.
     */
    private boolean IPCAM_CONTROL_NATIVE = true;

    /**
     * The four picker listeners each open a date or time picker seeded from calStart or calStop,
     * write the choice back into that Calendar and refresh its button text. They need
     * showTimeFilter to have created the calendars, formats and buttons first.
     */
    private View.OnClickListener eventStartDateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog mDatePicker = new DatePickerDialog(SELF, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Setting the date this way keeps the hour and minute already in the calendar.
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
            Dialog mTimePicker = new TimePickerDialog(SELF, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // The 24-hour picker's hour goes into HOUR_OF_DAY; the seconds field is left
                    // as it was.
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

    /**
     * Saved gateways being factory-reset, and the position of the one in progress. The index
     * starts at -1 because resetNextGateway increments it before using it.
     */
    private JSONArray mResetGatewayArray = null;
    private int mResetGatewayIndex = -1;
    /**
     * Marker file at the storage root; the reset button is shown only when it exists.
     */
    private String mResetFileName = "/factoryreset";
    // Whether the AES key setup step is enabled
    private boolean gEableAESKeySetup = false;

    ///////////////////////////////////////////////
    //camera event list
    private boolean bIsGettingCamEvent = false;			/*Flag for GetCamsEventList*/
    private Date mCamEventDateStart = null;				/*store the getting event utc start time*/
    private Date mCamEventDateStop = null;				/*store the getting event utc stop time*/
    /**
     * With mCurrentSearchEventCameraChannel, this names the camera and channel whose event list is
     * being fetched. The worker, the reply handler and the timeout handler compare the pair so
     * that a late reply or timeout cannot advance the chain twice.
     */
    private int mCurrentSearchEventCameraIndex = 0;		/*current search event camera index*/
    private int mCurrentSearchEventCameraChannel = 0;		/*current search event camera channel*/
    private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>(); //the connected cameras to query for events
    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>(); //the store of all cameras's event list
    private GetCamsEventListRunnable mCamEventGetThread = null; //the thread for get camera event
    /**
     * Per camera and channel: eventTotalCount is the total the camera announced, and
     * eventHasSendCount adds up the records received so far. The chain advances when they are
     * equal.
     */
    private int eventHasSendCount = 0;
    private int eventTotalCount = 0;

    private boolean bIsDelingCamEvent = false;		/*Flag for DelCamsEventList*/
    /**
     * Total and progress of the delete requests. The delete worker counts sends in
     * mCamEventDelIndex, and handleDelEventlistResp clears the state once it reaches the total.
     */
    private int mCamEventDelTotal = -1;				/*The total count of the deleting events*/
    private int mCamEventDelIndex = -1;				/*The current deleting index*/
    private ArrayList<CamEventInfo> mCamDelEventList = null; //the delete events array
    private DelCamsEventListRunnable mCamEventDelThread = null; //the thread for delete camera event

    /**
     * Accept loop on SEARCH_TCP_LISTEN_PORT, where gateways answer the UDP search. It runs until
     * binding or accept throws, for example if the port is already taken, and then clears
     * mSearchThread so the next search starts a new listener.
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
                    // Connections that arrive while mSearchResultValid is false are accepted and
                    // closed unread. Only those that arrive during an active search get a reader
                    // thread.
                    if (true == mSearchResultValid)
                    {
                        new Thread(new TCPReadDataRunnable(socket)).start();
                    }
                    else
                        socket.close();
                }
            } catch (Exception e) {
                log("TCPServerRunnable exception!");
            }
            // Clearing the field is what lets searchGatewayInfo start a new listener later.
            mSearchThread = null;
            log("exit TCP Listen thread");
        }
    }

    /**
     * One camera event from a list reply, or one event named in a delete request. camIndex holds
     * the first int of the list reply, which open_camera_record passes to the live view as the
     * channel.
     */
    class CamEventInfo
    {
        private int camIndex = 0;		/*the camera index*/
        private int EventType = 0;		/*the event type*/
        private long utcTime = 0;
        private int EventStatus = 0;	/*the event status*/
        private boolean bSeled = false;						/* true:the event has been seled*/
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
         * Short form used for delete requests, where only the time and the two identifiers are
         * known.
         */
        public CamEventInfo(long time, String id, String did)
        {
            this.utcTime = time;
            this.id = id;
            this.did = did;
        }

        /**
         * Debug text: item id, DID, name and the time as a local date string.
         */
        public String toString() {
            Date d = new Date(utcTime);
            return id+","+did+","+name+","+d.toString();
        }

    }

    /**
     * Sends one list-events request for the current camera and channel (io type 10), then waits up
     * to 50 times 100 ms for handleGetEventlistResp to move the index and channel pair on. If the
     * pair has not moved, because of a send failure or no complete reply, it posts
     * MSG_P2P_CAMERA_EVENTLIST_ERROR_DID so the chain goes on to the next camera.
     */
    class GetCamsEventListRunnable implements Runnable
    {
        private P2PDev searchCamera;
        public GetCamsEventListRunnable(P2PDev camera)
        {
            searchCamera = camera;
        }

        @Override
        public void run() {
            log("getting eventlist for camera: "+searchCamera.getDev_id1());
            log("start = "+ mCamEventDateStart.toString() + ", end = "+ mCamEventDateStop.toString());

            // The request covers mCamEventDateStart to mCamEventDateStop in epoch milliseconds for
            // the channel being searched.
            byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel, mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte) 0, (byte) 0);
            // Snapshot of the pair, used to tell whether a reply has already moved the chain on.
            int index = mCurrentSearchEventCameraIndex, channel = mCurrentSearchEventCameraChannel;
            int nRet = searchCamera.sendIOCtrl_outer(10, pIOData, Ex_IOCTRLListEventReq.LEN_HEAD);
            // The loop ends early when the reply handler advances the pair. A negative send result
            // skips the wait and reports the error at once.
            for (int i = 0; nRet >= 0 && i < 50 && index == mCurrentSearchEventCameraIndex && channel == mCurrentSearchEventCameraChannel; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Checked again so that a reply which advanced the chain during the last sleep does
            // not also skip the next camera; the handler checks the pair it receives as well.
            if (index == mCurrentSearchEventCameraIndex && channel == mCurrentSearchEventCameraChannel)
                mHandler.obtainMessage(MSG_P2P_CAMERA_EVENTLIST_ERROR_DID, index, channel, searchCamera.getDev_id1()).sendToTarget();
        }
    }

    /**
     * Sends one remove request (io type 108) per event in mCamDelEventList, 50 ms apart, counting
     * every event in mCamEventDelIndex. The camera answers each with io type 109, and
     * handleDelEventlistResp clears the state when the count reaches the total.
     */
    class DelCamsEventListRunnable implements Runnable
    {
        @Override
        public void run() {
            for(CamEventInfo e : mCamDelEventList)
            {
                mCamEventDelIndex++;
                // An event whose DID is no longer in ms_devs is counted but not sent.
                int index = getCameraIndexFromDid(e.did);
                if(-1 == index)
                {
                    log("invalid did: "+e.did);
                    continue;
                }

                P2PDev cam = ms_devs.get(index);
                byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte)1, 1);
                cam.sendIOCtrl_outer(108, pIOData, Ex_IOCTRLRemoveEventReq.LEN_HEAD);
                // pause between remove requests so the camera is not flooded
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        log("WHS - onCreate");
        main_global_context = this;
        m_bLogout = false;
        // ms_devs is static and survives a new activity instance, so it is emptied here.
        ms_devs.clear();
        SELF = this;
        mPermissionsChecker = new PermissionsChecker(this);
        mStep = 0;
        getScreenSize();
        handler_init();
        int n = PPPP_APIs.ms_verAPI;
        // ms_verAPI packs four version bytes, most significant first; for example 0x01020304
        // prints as 1.2.3.4.
        String apiver = String.format("API ver: %d.%d.%d.%d", ((n >> 24) & 0xff),((n >> 16) & 0xff),((n >> 8) & 0xff), (n & 0xff));
        log(apiver); 
        mInitString = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
        
    	initP2PDev();
    	
    	mP2PGatewayList = new ArrayList<P2PGateway>();
    	
    	// Created hidden; only the html-controlled live view makes it visible.
    	mMonitorView = new Monitor(this,null);
    	mMonitorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400));
    	mMonitorView.setVisibility(View.GONE);
    	
    	mWebAppInterface = new WebAppInterface(this);
    	WebView webView = (WebView)appView.getEngine().getView();
    	webView.addJavascriptInterface(mWebAppInterface,"native");
    	webView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
    	
    	webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
    	webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
    
    	webView.getSettings().setLightTouchEnabled (false);

  	
    	webView.setOnKeyListener(new View.OnKeyListener()
      {
         @Override
         public boolean onKey(View v, int keyCode, KeyEvent event)
         {         	 
            // Reacting only to ACTION_UP gives one page call per press; the page decides what Back
            // does.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) 
            {
            	Log.e("key press","get back hard key event");
            	
            	callJSFunction("get_back_button_action", null,null);
            	return true;
            }
            return false;
         }
      });
		load_scaleApp_index();
    	
    	/* ANIMATION INIT PART */
        animation = new AnimationDrawable();
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_00), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_01), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_02), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_03), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_04), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_05), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_06), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_07), 200);
        if( animation != null && getResources() != null )
        	animation.addFrame(getResources().getDrawable(R.drawable.scanning_08), 200);
        if( animation != null )
        	animation.setOneShot(false);        
        
        // Pin lock settings are read here so that the first onResume can decide whether to show
        // the lock.
        mPinlockEnabled = isPINLockEnabled();
        mGesturePwExist = isGesturePwExist();
        getWifiInfo();
    }
	/**
	 * Returns true when the Google Play services package is installed; a NameNotFoundException
	 * means it is absent and the method returns false.
	 */
	private boolean checkPlayServices() {
		boolean googleservice_installed = false;
		try
		{
        PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
        if(info != null){
        	googleservice_installed = true;}
		}
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

		}
		return googleservice_installed;
	}
	/**
	 * True for screen sizes LARGE and XLARGE, because the size constants rise with screen size.
	 */
	public boolean isTablet() {
		return (getApplicationContext().getResources().getConfiguration().screenLayout
		            & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	/**
	 * Posts a notification titled Gateway Warn that reopens this activity with the message as an
	 * extra. The action made from the current time keeps each PendingIntent separate,
	 * FLAG_UPDATE_CURRENT replaces its extras, and the fixed NOTIFICATION_ID makes each new
	 * warning replace the last.
	 */
	private void showGCMNotification(String message){
    	log("showGCMNotification");
        NotificationManager notificationManager;
        Notification notification = new Notification();
        String title = null;
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
  
        //this indent is when you click the notification to which Activity jump
		Intent in = new Intent(this, WHS.class);
        in.setAction("" + System.currentTimeMillis());
        in.setFlags(2);
        
        in.putExtra("message",message);
        
        
        // setFlags replaces the earlier value, so only NEW_TASK and CLEAR_TOP remain set.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, in,
        		PendingIntent.FLAG_UPDATE_CURRENT);

        
        title="Gateway Warn";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        
        notification = builder.setContentIntent(pIntent)
        					.setSmallIcon(R.drawable.icon_small).setWhen(System.currentTimeMillis())
        					.setAutoCancel(true)
        					.setContentTitle(title)
        					.setContentText(message)
        					.build();         
        notificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
    @Override
    protected void onResume() {
        super.onResume();  
        if ( mPermissionsChecker.lacksPermissions(PERMISSIONS)
        		&& ( m_bCheckPermission==false ) ) 
        {
            startPermissionsActivity();
            m_bCheckPermission = true;
        }
        else 
        {
        	// Read again because the lock setup screen may have just saved or changed the pattern.
        	mGesturePwExist = isGesturePwExist();
        	Log.e("onResume","mAppRunInBackground = "+mAppRunInBackground);
	        if (mAppRunInBackground && mPinlockEnabled && mGesturePwExist) 
	        {
				Intent in = new Intent(this, LockActivity.class);
				startActivity(in);
	        }
			// The flag is cleared on every resume, with or without the lock, so that only a
			// later return from the background (onStop) opens it again.
			mAppRunInBackground = false;
        } 
    }
    @Override
    protected void onStart() {
        super.onStart();
        log("WHS - onStart()");
    }
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, REQUEST_CODE, PERMISSIONS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("WHS - onStop()");
        if (mPinlockEnabled && !isAppOnForeground()) {
    		log("App run in background");
    		mAppRunInBackground = true;
        }
    }
	
	/**
	 * Lets other classes deliver an activity result through the same routing as a real one.
	 */
	public void doActivityResult(int requestCode, final int responseCode, final Intent intent) {
		onActivityResult(requestCode, responseCode, intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		log("onActivityResult(). requestCode = " + requestCode);
		if (ACTIVITY_REQUEST_CODE_GATEWAY_AUTH == requestCode) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				String did = intent.getStringExtra("did");
				mGestruePwInput = intent.getStringExtra("pw");
				log("gesture unlock. did = " + did);
				if (true == mPreConnectGateway ) {
					log("P2PGateway will get mGestruePwInput...");
					toast(R.string.verify_password);
				} else {
					beginConnecGateway(did, mGestruePwInput);
				}
				break;
			default:
				break;
			}
		} else if (ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP == requestCode) {
			log("return from gesture password setup activity");
			switch (resultCode) {
			case Activity.RESULT_OK:
				toast(R.string.pinlock_setup_ok);
				break;
			default:
				break;
			}
		} else if (ACTIVITY_REQUEST_CODE_AESKEY_SETUP == requestCode) {
			log("return from gesture AES key setup activity");
			switch (resultCode) {
			case Activity.RESULT_OK:
				String aeskey = intent.getStringExtra("aeskey");
				log("aes key set = " + (aeskey != null));
				break;
			case Activity.RESULT_CANCELED:
				aeskey = intent.getStringExtra("aeskey");
				log("aes key set = " + (aeskey != null));
				break;
			default:
				break;
			}
			// Whatever the key screen returned, the checks go on to step 3, which sends the key to
			// the gateway only if it is complete and not yet confirmed.
			mStep = 3;
			updateCheckStep();
		} 
		else if( (requestCode == 2) )
		{
			// nothing to do
		}
		else if( (requestCode == 10) )
		{
			// Wizard result: the phone rejoins the home Wi-Fi and gateway first, then the JSON
			// array of {did, ipaddr} objects under the extra saerch_result becomes
			// SearchLAN_Result objects for the wizard result handler.
			bInIPCamWizrad = false;
			connect_save_SSID();
			try
			{
			  String search_ret = intent.getStringExtra("saerch_result");
			  log("search_ret = " + search_ret);
			  
			  JSONArray jArray = new JSONArray(search_ret);  
				  
		      int size = jArray.length();
		      log("wizard search IPC size = " + size);
		      
		      ArrayList<com.p2p.pppp_api.SearchLAN_Result> result = new ArrayList<com.p2p.pppp_api.SearchLAN_Result>();
		      //Get each did and ipc
		      if( size >= 1 )
		      {
		    	  for( int i=0;i<size;i++)
		          {
		            JSONObject jObj = jArray.getJSONObject(i);
		            String did = jObj.getString("did");
		            String ipaddr = jObj.getString("ipaddr");
		            
		            com.p2p.pppp_api.SearchLAN_Result one = new com.p2p.pppp_api.SearchLAN_Result(did.getBytes(),ipaddr);
		            result.add(one);
		          }
		      }
		      
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_SEARCH_CAMERA_WIZARD_RESULT;
				msg.obj  = result;
				msg.sendToTarget();
				
			} catch (Exception e)
			{
				 e.printStackTrace();
			}
		}
		else if( (requestCode == REQ_CODE_ADV_SETTING) )
		{
			log("back from REQ_CODE_ADV_SETTING");
		}
		else if( (requestCode == REQ_CODE_LIVE_VIEW) )
		{
			// Clearing the flag lets the next live view open; the page then goes back to its
			// status view.
			mRunLvieView = false;
			callJSFunction("footer_goto_1_status_page", "",""); 
		}
		else if( requestCode == REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED)
		{
		    this.finish();
		}
		
		super.onActivityResult(requestCode, resultCode, intent);
	} 

	/**
	 * Installs the stored key only when it exists and the gateway has confirmed saving it (see
	 * handleGatewaySaveAesKeyRsp). Otherwise AESUtils keeps whatever key it already holds.
	 */
	private void setGatewayAESKey(String did) {
		log("setGatewayAESKey() did = " + did);

		String aesKey = getAesKey(did);
		if (null != aesKey && isDeviceSavedAESKey(did)) {
			AESUtils.setAesKey(aesKey);
			log("Uesed AES Key of did = " + did);
		}
	}

	private void updateCheckStep() {
		log("updateCheckStep()");
		// The one-second delay lets a dismissed dialog or finished activity settle before the next
		// step runs.
		mHandler.sendEmptyMessageDelayed(MSG_CHECK_STEP_STATE, 1000); // check steps after 1s
	}
	
	private void handleUpdateCheckStep() {
		// Runs one step of the post-connect checks. Each step method either sets the next step and
		// calls updateCheckStep again, or waits for a dialog or activity result that does. Steps
		// 0, 4 and 5 end the chain.
		log("handleUpdateCheckStep(). mStep = " + mStep);
		switch (mStep) {
		case 0:
			break;
		case 1:
			checkStep1GestruePw();
			break;
		case 2:
			checkStep2AesKeySetup();
			break;
		case 3:
			checkStep3DeviceSavedAesKey();
			break;
		case 4:
			break;
		case 5:
			log("check step finish!!");
			break;
		default:
			break;
		}
	}
	
	private void getScreenSize(){
	 	// Video and item heights keep a 4:3 ratio, and items are 12 px narrower than the screen.
	 	// For a screen 1080 px wide: video 1080 x 810, item 1068 x 801.
	 	getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);
		ms_nWidth = ms_displayM.widthPixels;
		ms_nHeight = ms_displayM.heightPixels;
		ms_nWidthVideo = ms_displayM.widthPixels;
		ms_nHeightVideo = ms_nWidthVideo * 3 /4;
		ms_nWidthOneItem = ms_displayM.widthPixels - 12;
		ms_nHeightOneItem = ms_nWidthOneItem * 3 /4;
	}
	
	private void initP2PDev() {
		// The network flag is stored before initAll so the P2P layer starts with the current
		// connectivity.
		P2PDev.ms_bNetworkAvailable = StarxNetworkUtil.isNetworkAvailable(this);
		P2PDev.initAll();
	}

	private void handler_init(){
		// Created on the main thread in onCreate, so every case below runs on the main thread and
		// may touch the UI and the WebView.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case MSG_LOG:
						{
							String msgString = (String) msg.obj;
							// obj may name a string resource; getIdentifier returns 0 when none
							// matches, and then the raw text is shown.
							int id = getApplicationContext().getResources().getIdentifier(msgString, "string", getPackageName());

							if( id != 0 )
							{
								msgString = getApplicationContext().getString(id);
							}
							android.widget.Toast.makeText(getApplicationContext(),msgString,android.widget.Toast.LENGTH_SHORT).show(); 
						}	
						break;
					case MSG_CONNECT_TO: // GATEWAY CONNECT JUST START
						p2p_gateway_connect_start(msg);
						break;
					case MSG_DISCONNECT_FROM: // GATEWAY DISCONNECT
						p2p_gateway_disconnected(msg);
						break;
					case MSG_LOAD_WEBAPP: // LOAD HOMEPAGE URL
						load_homepage_url();
						break;
					case MSG_ADD_GATEWAY: // ADD GATEWAY
						try {
							// obj is a JSONObject with name, did and password; the entry is saved
							// and registered through addGateway.
							JSONObject jo = (JSONObject) msg.obj;
							addGateway(jo.getString("name"), jo.getString("did"), jo.getString("password"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case MSG_CONNECT_FAILED: // GATEWAY LOGIN FAIL
						p2p_gateway_connect_fail(msg);
						break;
					case MSG_CONNECT_SUCCEED: // GATEWAY LOGIN OK
						m_bLogout  = false;
						p2p_gateway_connect_success(msg);
						break;
					case MSG_RECONNECT_TO: // GATEWAY RE-CONNECT JUST START
						p2p_gateway_reconnect_start(msg);
						break;
					case MSG_AUTH_OK: // GATEWAY P2P CONNECT OK
						p2p_gateway_auth_ok(msg);
						break;
					case MSG_AUTH_NOTOK: // GATEWAY P2P CONNECT AUTH FAIL
						p2p_gateway_auth_not_ok(msg);
						break;
					case CMD_NEXTACTION: // check if has next action
						callJSFunction("native_sensor_next_action","NextAction",(String) msg.obj);
						break;
					case MSG_OPEN_CAMERA: // open camera
						open_camera(msg);
						break;
					case MSG_CLOSE_CAMERA: // close camera
						close_camera();
						break;
					case MSG_ENTER_ADVANCED_SETTING: // enter advanced settting
						String did = (String) msg.obj;
						enter_advanced_setting(did);
						break;
					case MSG_GESTRUE_UNLOCK: // gesture unlock, then connect the gateway
						try {
							// The lock screen returns the DID and password to onActivityResult
							// under ACTIVITY_REQUEST_CODE_GATEWAY_AUTH, and the connection starts
							// from there.
							JSONObject jo = new JSONObject((String) msg.obj);
							Intent intent = new Intent(WHS.this, LockActivity.class);
							intent.putExtra("did", jo.getString("did"));
							intent.putExtra("pw", jo.getString("password"));
							startActivityForResult(intent, ACTIVITY_REQUEST_CODE_GATEWAY_AUTH);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					case MSG_SHOW_CAMERA_EVENTLIST: // show event list
						showCameraEventList(msg);
						break;
					case MSG_CHECK_GATEWAY_UPGRADE: // check gateway upgrade
						checkGatewayUpgrade();
						break;
					case MSG_CHECK_PINLOCK_SETUP: // check pin lock setup
						checkPinlockSetup();
						break;
					case MSG_CONN_CAMERA: // connect camera
						conn_camera(msg);
						break;
					case MSG_CHECK_PINLOCK_CHANGESTATE: // new pin lock state data
						changePinlockState(msg);
						break;
					case MSG_CHECK_GATEWAY_UPGRADE_EXIT: // gateway upgrade check exit
						checkGatewayUpgradeExit(msg);
						break;
					case MSG_OPEN_CAMERA_RECORD: // open video record
						open_camera_record(msg);
						break;
					case MSG_DELETE_CAMERA_EVENTLIST: // delete event list
						beginDeleteCameraEventList(msg);
						break;
					case MSG_NATIVE_SEND_P2P_COMMAND: // send control command
						{
							String cmdType = (String) msg.obj;
							// getEventListMix replies can span several answers, so they go through
							// the looping sender, which joins the pages; every other command uses
							// request_command.
							if (cmdType.contains("getEventListMix")) {
								request_command_loop((String) msg.obj);
							} else {
								request_command((String) msg.obj);
							}
						}
						break;
					case MSG_SEARCH_GATEWAY_INFO_RESULT: // handle search gateway information result
						handleSearchGatewayInfoResult(msg);
						break;
					case MSG_SEARCH_CAMERA_WIZARD:
						beginSearchCameraWizard();//the wifi hot camera
						break;
					case MSG_SEARCH_CAMERA_WIZARD_RESULT:
						{
					      handleSearchCameraWizardResult(msg);
							break;
						}
					case MSG_SEARCH_CAMERA_LAN: // CAMERA SEARCH LAN
						beginSearchCameraLan();
						break;
					case MSG_SEARCH_CAMERA_LAN_RESULT: // CAMERA SEARCH LAN OK
						{
							handleSearchCameraLanResult(msg);
							break;
						}
					case MSG_CHECK_STEP_STATE: // check steps
						handleUpdateCheckStep();
						break;
					case MSG_GATEWAY_SAVE_AESKEY_RSP: // handle load gateway AES key rsp
						handleGatewaySaveAesKeyRsp(msg);
						break;
					case MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ: // send upgrade command to gateway
						sendUpgradeCmd2GatewayReq(msg);
						break;
					case MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP: // handle send upgrade command to gateway rsp
						handleSendUpgradeCmd2GatewayRsp(msg);
						break;
					case MSG_SEND_UPGRADECMD_DOWNLOAD_COMPLETE: // gateway download complete
						handleGatewayDownloadComplete();
						break;
					case MSG_SEND_UPGRADECMD_DOWNLOAD_ERROR: // gateway download error
						handleGatewayDownloadError();
						break;
					// Same value (90) as MSG_JS_SHOW_TIME_FILTER, so either name reaches this
					// case.
					case MSG_SHOW_SEARCH_FILTER:
						showTimeFilter();
						break;
					case CMD_ITEMSTATUS: // sensor status
					{
						// The result of the power-switch check is not used; the status always goes
						// on to the page.
						powerSwitchActionFail((String) msg.obj);
						callJSFunction("native_sensor_status","NextAction",(String) msg.obj);
						break;
					}
					case MSG_P2P_GATEWAY_LOGOUT: // gateway logout
						p2p_gateway_logout(msg);
						break;
					case MSG_P2P_CAMERA_STATE_CHAGNE: // camera state change
						log("inform html camera state: " + msg.obj);
						callJSFunction("native_ipc_state_change","IpCamState",(String) msg.obj);
						break;
					case MSG_P2P_CAMERA_AVINFO_DATA: // receive camera AV info data 
						handleP2PCamAVInfoData(msg);
						break;
					case MSG_P2P_CAMERA_AVINFO2_DATA: // receive camera AV info data 
						handleP2PCamAVInfo2Data(msg);
						break;
					case MSG_P2P_CAMERA_IOCTRL_DATA: // receive camera IOCTRL data 
						handleP2PCamIOCtrlData(msg);
						break;
					case MSG_P2P_CAMERA_NEW_SECURITY_CODE: // receive camera new security code 
						handleP2PCamNewSecurityCode(msg);
						break;	
					case MSG_P2P_CAMERA_EVENTLIST_ERROR_DID:
						handleP2PCamEventlistErrorDid(msg);
						break;
					case MSG_RESET_CMD_REPLY: // reset command reply
						getResetCommandReply(msg);
						break;
					case MSG_RESET_FINISH: // stop resetting all gateways
						stopResetAllGateways();
						break;
					case MSG_APP_FULL_EXIT:
						fullExitApp();
						break;
					case MSG_CAMERA_MODIFY_SECURITY_CODE:
					{
						String newCameraPassword = (String) msg.obj;
						syncCameraPasswordToItemModel(newCameraPassword);
						break;
					}
					case MSG_JS_UPDATE_ITEM:
					{
						log("inform html camera state:  change_status_items");
						
						String msg_str = (String) msg.obj;						
						
						// Only devicejsontree and getArmLinktable replies are passed on; any other
						// text is dropped.
						if( msg_str.contains("devicejsontree") )
							callJSFunction("change_status_items" , msg_str , null );
						else if( msg_str.contains("getArmLinktable") )
						{
							callJSFunction("updateArmIconState" , msg_str , null );
							callJSFunction("Update_armLinktable" , msg_str , null );
						}
						break;
					}
					case MSG_CHECK_GATEWAY_UPGRADE_TOAST: // firmware upgrade status
						String msgString = (String) msg.obj;
						int id = getApplicationContext().getResources().getIdentifier(msgString, "string", getPackageName());

						if( id != 0 )
						{
							msgString = getApplicationContext().getString(id);
						}
						//for the upgrading process show to html
						callJSFunction("update_firemware_status_label", msgString, null);
						break;
					case REQ_CODE_WIZARD_FINISH:
						JSONArray jarr = new JSONArray();
						String cameraParameter = (String) msg.obj;
						
						// obj is "name,did,password". For ",ABC,123456", split keeps the leading
						// empty string, giving an empty name, DID ABC and password 123456.
						String cameraName = cameraParameter.split(",")[0];
						String cameraDID = cameraParameter.split(",")[1];
						String cameraPassword = cameraParameter.split(",")[2];
						
						try
						{
							JSONObject jobj1 = new JSONObject();
							jobj1.put("cameraName", cameraName);
							
							JSONObject jobj2 = new JSONObject();
							jobj2.put("cameraDID", cameraDID);
							
							JSONObject jobj3 = new JSONObject();
							jobj3.put("cameraPassword", cameraPassword ); 
							
							jarr.put(jobj1);
							jarr.put(jobj2);
							jarr.put(jobj3);
							

						}
						catch( Exception e )
						{
							e.printStackTrace();
						}
						
						// The page gets a single object with the name, DID and password of the
						// camera the wizard added.
						JSONObject infoObj = new JSONObject();
						try
						{
							infoObj.put("cameraName", cameraName);
							infoObj.put("cameraDID", cameraDID);
							infoObj.put("cameraPassword", cameraPassword);
						}
						catch( JSONException e )
						{
							e.printStackTrace();
						}
						String info = infoObj.toString();
						
						callJSFunction("native_search_camera_wizard_finish_result", "CameraSearchLan", info); //call the html function
						// The wizard is over, so the wizard's live view is closed.
						b_Wizaer_runing = false;
						com.velvalia.app02hd.ActivityLiveView.quit();
						break;
					default:
						break;
					} 
				}
			};
	}
	
	/**
	 * Returns false unless the text contains the RFLinkstaus status. Otherwise it reads the
	 * source's name, id and value and returns true, even if that parsing fails.
	 */
	protected boolean powerSwitchActionFail(String msgString) {
		if (msgString.contains("\"status\":\"RFLinkstaus\"") == false) {
			Log.e("powerSwitchActionFail", "not power switch fail event");
			return false;
		}
		
		try 
		{
			JSONObject jstatus = new JSONObject(msgString).getJSONObject("source");
			jstatus.getString("name");
			jstatus.getString("id");
			jstatus.getString("value");
			
		} catch (JSONException e) 
		{
			e.printStackTrace();
			Log.e("powerSwitchActionFail", "Json error:" + e.toString());
		}
		return true;
	}

    /**
     * Finds the camera, requires its view password check to return 0, listens for its IO replies
     * and asks for the admin password. The camera's answer (io type 48) arrives in
     * handleP2PCamIOCtrlData, which opens ActivitySettingAdvanced. An unknown DID only shows a
     * toast.
     */
    protected void enter_advanced_setting(String did) {
        WHS.log("enter_advanced_setting. did = " + did);
        P2PDev cam = null;
        int P2PDev_index = -1;
        for (int i = 0; i < WHS.ms_devs.size(); i++) {
            P2PDev dev = WHS.ms_devs.get(i);
            if (dev.getDev_id1().equals(did)) {
                P2PDev_index = i;
                cam = dev;
                break;
            }
        }

        log("enter_advanced_setting P2PDev_index:" + P2PDev_index);
        if (P2PDev_index < 0) {
            toast(R.string.can_not_find_cam);
            return;
        } else {
            if (cam.isViewPwdOK() != 0) {
                toast(R.string.camera_connect_failed);
                return;
            }
            curIndex = P2PDev_index;

            final P2PDev refCam = ms_devs.get(P2PDev_index);
            refCam.regRecvIOCtrlListener(this);
            if (mDlg_auth_admin_pwd != null) {
                mDlg_auth_admin_pwd = null;
            }
            m_bEnterAdvanced = true;
            mDlg_auth_admin_pwd = new AlertDialog.Builder(this).create();
            mDlg_auth_admin_pwd.setTitle(R.string.dialog_AuthAdminPasswd);
            mDlg_auth_admin_pwd.setIcon(android.R.drawable.ic_menu_more);

            LayoutInflater inflater = mDlg_auth_admin_pwd.getLayoutInflater();
            final View view = inflater.inflate(R.layout.auth_admin_passwd, null);
            mDlg_auth_admin_pwd.setView(view);
            final EditText edtAdminPassword = (EditText) view.findViewById(R.id.edtAdminPassword);
            Button btnOK = (Button) view.findViewById(R.id.btnOK);
            Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String adminPwd = edtAdminPassword.getText().toString();
                    if (refCam != null && refCam.isConnected()) {
                        byte[] bytAdminPwd = adminPwd.getBytes();
                        // The password goes into a zeroed 40-byte buffer, cut to at most 32 bytes,
                        // so at least 8 zero bytes follow it. A 5-byte password fills bytes 0 to
                        // 4.
                        byte[] bytPasswd = new byte[40];
                        Arrays.fill(bytPasswd, (byte) 0);
                        int nLen = 32;
                        nLen = bytAdminPwd.length <= nLen ? bytAdminPwd.length : nLen;
                        System.arraycopy(bytAdminPwd, 0, bytPasswd, 0, nLen);

                        // Set before sending so the reply handler knows an answer is expected.
                        needCheckAdminPassword = true;
                        // send the admin password to the camera for checking
                        int nRet = refCam.sendIOCtrl_outer(47, bytPasswd, bytPasswd.length);
                        if (nRet < 0) {
                            Alert.showToast(WHS.this, WHS.this.getText(R.string.toast_fail_send_admin_passwd).toString());
                        } else {
                            // Only a successful send clears the flag, which lets the type 48 reply
                            // open the settings screen.
                            m_bEnterAdvanced = false;
                        }
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refCam.unregRecvIOCtrlListener(WHS.this);
                    mDlg_auth_admin_pwd.dismiss();
                }
            });
            // For DWH-model cameras the dialog is built but not shown.
            if (cam != null && cam.getModelHelper().getModel() != ModelHelper.DEV_MODE_DWH) {
                mDlg_auth_admin_pwd.show();
            }
        }
    }

    /**
     * Undoes the html-controlled live view: reloads the saved page and stops the current camera's
     * audio, video and listeners. It returns at once when no page URL was saved.
     */
    protected void close_camera() {
        log("close_camera(). You should not come here!!!");
        if (appView == null || mLastUrl == null) {
            return;
        }
        appView.loadUrl(mLastUrl);
        mMonitorView.setVisibility(View.GONE);
        WebView webView = (WebView) appView.getEngine().getView();
        webView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(params);
        if (mCurrentCam != null) {
            mCurrentCam.unregRecvIOCtrlListener(this);
            mCurrentCam.unregAVListener(this);
            mCurrentCam.audioStop();
            mCurrentCam.stopAV();
        }
        mCurrentCam = null;
        webView.setVisibility(View.VISIBLE);

    }

    /**
     * obj is JSON with a did; a camera found in ms_devs gets startConn(0), and an unknown DID only
     * shows a toast.
     */
    protected void conn_camera(Message msg) {
        log("==============> conn_camera");

        if (msg == null) {
            toast(R.string.please_click_connect_button);
            return;
        } else {
            log("conn camera params = " + msg.obj);
            try {
                JSONObject root = new JSONObject((String) msg.obj);
                String did = root.getString("did");
                P2PDev cam = getP2PDevFromDid(did);
                if (cam != null)
                    cam.startConn(0);
                else
                    toast(R.string.camera_did_invalid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void open_camera(Message msg) {
        // Requests that arrive while another app is in front are ignored, so the live view is not
        // started behind it.
        if (isAppOnForeground() == false) {
            return;
        }
        if (IPCAM_CONTROL_NATIVE) {
            if (msg == null) {
                toast(R.string.please_click_view_button);
                return;
            } else {
                log("opencamera params = " + msg.obj);
            }

            // This static flag blocks a second live view from opening while one is starting. It is
            // set before the JSON is parsed, and cleared on the password-failure path, a missing
            // device, a JSON error and when the live view returns.
            if (mRunLvieView) {
                return;
            }
            mRunLvieView = true;


            //native-controlled
            try {
                JSONObject root = new JSONObject((String) msg.obj);
                final String did = root.getString("did");
                final String passwd = root.getString("password");

                Bundle b = new Bundle();
                b.putString("did", did);
                b.putString("passwd", passwd);
                P2PDev cam = getP2PDevFromDid(did);

                if (cam != null) {
                    if (cam.isViewPwdOK() != 0) {
                        mRunLvieView = false;
                        return;
                    } else {

                        // Flags read by other screens before the live view opens with this
                        // camera's position in ms_devs.
                        b_onRegistered = true;
                        m_LiveViewType = 1;
                        Intent intent = new Intent();
                        intent.putExtra("index", getCameraIndexFromDid(did));
                        intent.putExtra("show_sensor_conrol", true);
                        intent.setClass(WHS.this, ActivityLiveView.class);
                        isEnteringStatusPage = false;
                        startActivityForResult(intent, REQ_CODE_LIVE_VIEW);
                    }

                } else {
                    mRunLvieView = false;
                }

            } catch (JSONException e) {
                e.printStackTrace();
                mRunLvieView = false;
            }
            return;
        } else {
            //html-controlled
            mLastUrl = appView.getUrl();

            load_receiver_list_webapp();
            mMonitorView.setVisibility(View.VISIBLE);
            if (mCurrentCam != null) {
                mCurrentCam.m_bEnterLiveView = false;
                mCurrentCam.unregRecvIOCtrlListener(this);
                mCurrentCam.unregAVListener(this);
                mCurrentCam.audioStop();
                mCurrentCam.stopAV();
            }
            mCurrentCam = ms_devs.get(0);
            mCurrentCam.m_bEnterLiveView = false;
            mCurrentCam.regRecvIOCtrlListener(this);
            mCurrentCam.regAVListener(mMonitorView);
            mCurrentCam.startAV(P2PDev.AV_TYPE_REALAV, 0, 0, false, 0);

            mCurrentCam.audioStart();

            WebView webView = (WebView) appView.getEngine().getView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);
        }
    }

    /**
     * Returns the stored camIndex of the event with this item id and time in milliseconds, or -1
     * when there is none. A time string that is not a number makes Long.valueOf throw
     * NumberFormatException.
     */
    private int findEventItemByUtcAndIdentify(String cameraIdentify, String eventUtcTime) {
        int nRet = -1;
        if (mCamEventList == null) {
            return nRet;
        }

        int nSize = mCamEventList.size();
        if (nSize == 0) {
            return nRet;
        }

        for (int i = 0; i < nSize; i++) {
            CamEventInfo evt = mCamEventList.get(i);
            if (evt.id.equals(cameraIdentify) && evt.utcTime == Long.valueOf(eventUtcTime)) {
                return evt.camIndex;
            }
        }

        return nRet;
    }


    protected void open_camera_record(Message msg) {
        // Three routes. If the camera's video extension test matches .avi, it plays a downloaded
        // event file or starts downloading it. Otherwise it plays a local recording when one
        // exists, or opens ActivityLiveView in playback mode at that time after one second.
        log("open_camera_record()");

        if (msg == null) {
            toast(R.string.parameter_error);
            return;
        } else {
            Log.e("open Camera Record", "params = " + msg.obj);
        }
        try {
            JSONObject root = new JSONObject((String) msg.obj);
            String id = root.getString("id");
            String did = root.getString("did");
            String utctime = root.getString("utctime");
            String t = root.getString("t");

            P2PDev cam = getP2PDevFromDid(did);
            // Kept in a static so the live view can find the camera being played back.
            save_mCurrentCam = cam;
            m_LiveViewType = 2;
            if (save_mCurrentCam != null) {
                Log.e("playback", "save_mCurrentCam:" + save_mCurrentCam.getDev_id1());
            }
            if (cam != null) {
                if (cam.isViewPwdOK() != 0) {
                    toast(cam.getP2PDevStateStr(1));
                } else {
                    if (cam.getVideoSubName() == ".avi") {
                        File eventFile = cam.getEventFile(t);
                        if (eventFile != null) {
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            viewIntent.setDataAndType(Uri.fromFile(eventFile), "video/*");
                            startActivity(viewIntent);
                        }
                        else
                            saveCameraEvent(t, cam.getCam_name(), cam.getDev_id1());
                    }
                    else {
                        if (checkVideoOnStorage(Long.parseLong(utctime))) {
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            // Same name that checkVideoOnStorage just found, built from the local
                            // time of the event.
                            File videoFile = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" + getVideoFileName(Long.parseLong(utctime)));
                            viewIntent.setDataAndType(Uri.fromFile(videoFile), "video/*");
                            log("Intent Video file name: " + Uri.fromFile(videoFile));
                            startActivity(viewIntent);
                        } else {

                            int cameraChannel = findEventItemByUtcAndIdentify(id, utctime);
                            final int cameraIndex = getCameraIndexFromDid(did);

                            // An unknown camera or event ends the request without a message.
                            if (cameraIndex == -1 || cameraChannel == -1) {
                                return;
                            }
                            final Intent intent = new Intent();

                            intent.putExtra("index", cameraIndex);

                            int LiveViewType = 2;
                            intent.putExtra("LiveViewType", LiveViewType);
                            intent.putExtra("CamIndex", cameraChannel);
                            intent.putExtra("PlaybackTime", Long.parseLong(utctime));

                            intent.putExtra("show_sensor_conrol", false);
                            intent.setClass(WHS.this, ActivityLiveView.class);
                            Handler mHandler = new Handler();
                            // The live view starts one second later through a handler created
                            // here.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(intent);
                                }
                            }, 1000);
                        }
                    }
                }
            } else {
                toast(R.string.camera_did_invalid);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only whether this package's process has foreground importance, so any screen of the
     * app counts as in front. A null process list counts as not in front.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the saved name for the DID (empty if not saved) and posts MSG_CONNECT_TO with arg1
     * 1, the manual mode, which shows the Connecting state and is refused while gateways are being
     * reset.
     */
    private void beginConnecGateway(final String did, String pw) {
        log("beginConnecGateway(). did = " + did);
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("did", did);
            jo.put("password", pw);
            String name = "";
            JSONArray list = getGatewayList();
            for (int i = 0; list != null && i < list.length(); i++)
                if (did.equals(list.getJSONObject(i).optString("did")))
                    name = list.getJSONObject(i).optString("name");
            jo.put("name", name);
            Message msg = new Message();
            msg.what = MSG_CONNECT_TO;
            msg.obj = jo;
            msg.arg1 = 1;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            log("json error!");
        }
    }

    /**
     * Rewrites the saved list without any entry for this DID, saves it, and registers the
     * remaining DIDs and names with the server on a worker thread. Returns the new list.
     */
    public JSONArray removeGateway(String did) throws JSONException {
        JSONArray gatewayList = null;
        try {
            gatewayList = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray newGatewayList = new JSONArray();

        for (int i = 0; i < gatewayList.length(); i++) {
            JSONObject gateway = gatewayList.getJSONObject(i);
            if (!gateway.getString("did").equals(did)) {
                newGatewayList.put(gateway);
            }
        }

        JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", newGatewayList);
        // re-register the remaining devices with the server

        getDidListString();
        // Registration is a network call, so it runs off the calling thread.
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> tempArray = getDidListString();
                if (tempArray == null)
                    return;
                String didString = tempArray.get(0);
                String nameString = tempArray.get(1);
                ServerUtilities.getInstance().registerAllDevice(didString, nameString);
            }
        }).start();
        return newGatewayList;
    }

    /**
     * Wi-Fi drops multicast and broadcast traffic unless a multicast lock is held. The lock is
     * held only around each broadcast and released in releaseMulicast; each call creates a new
     * lock in the field.
     */
    private void allowMulticast() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("multicast.test");
        multicastLock.acquire();
    }

    private void releaseMulicast() {
        if (multicastLock != null) {
            multicastLock.release();
        }
    }

    /**
     * Answers the page at once with waiting; the wizard starts on the main thread through
     * MSG_SEARCH_CAMERA_WIZARD.
     */
    public String searchCameraWizard() {
        log("searchCameraWizard()");


        Message msg = mHandler.obtainMessage();

        msg.what = MSG_SEARCH_CAMERA_WIZARD;
        msg.sendToTarget();

        return "waiting";
    }

    public String i_WiFi_Wizard_run0() {
        i_WiFi_Wizard_run = 0;
        return "waiting";
    }

    /**
     * Closes the wizard activity and any wait dialog, and returns close.
     */
    public String i_WiFi_Wizard_run_close() {
        Log.v("WHS - i_WiFi_Wizard_run_close", "Timeout 300");
        ActivityWizard.exitActivityWizard();
        if (wait_dialog != null) {
            wait_dialog.dismiss();
        }
        return "close";
    }

    /**
     * Remembers the running gateway's DID so it can be reconnected after the wizard. Unless
     * b_Run_Wizard_exit is set it opens ActivityWizard in state 2; otherwise it only clears that
     * flag.
     */
    public String close_run_wizard() {

        bInIPCamWizrad = true;
        if (mP2PGwRunning != null) {
            mSavedDID = mP2PGwRunning.mGatewayDID;
        }
        if (!b_Run_Wizard_exit) {
            i_WiFi_Wizard_run = 2;
            Intent intent = new Intent();
            intent.setClass(this, ActivityWizard.class);
            startActivity(intent);
        } else {
            b_Run_Wizard_exit = false;
        }
        return "close";
    }

    /**
     * Deletes the downloaded video folder record and the sensor event folder SHC, then shows a
     * dialog that the files are gone.
     */
    public void delete_all_event_file() {
        File dir = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/");
        deleteDirectory(dir);
        File dir2 = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/SHC/");
        deleteDirectory(dir2);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.tips_del3));
        builder.setNegativeButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Deletes depth first, since File.delete removes only empty directories, and returns the
     * result of deleting path itself. A missing path returns false. If listFiles returns null, for
     * example for a plain file, it returns true without deleting anything.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            if (files == null) {
                return true;
            }
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    /**
     * Remembers the running gateway for the later reconnect and acts on i_WiFi_Wizard_run: it
     * starts a new wizard for 0 and 3, and runs the Wi-Fi step in the open wizard for 2. Value 1
     * does nothing.
     */
    private void beginSearchCameraWizard() {
        log("beginSearchCameraWizard");

        if (wait_dialog != null) {
            wait_dialog.dismiss();
        }
        bInIPCamWizrad = true;
        if (mP2PGwRunning != null) {
            mSavedDID = mP2PGwRunning.mGatewayDID;
        }
        if (i_WiFi_Wizard_run == 0) {
            i_WiFi_Wizard_run = 1;
            Intent intent = new Intent();
            intent.setClass(this, ActivityWizard.class);
            startActivity(intent);
        } else if (i_WiFi_Wizard_run == 2) {
            i_WiFi_Wizard_run = 2;
            ActivityWizard.WiFi_Wizard();
        } else if (i_WiFi_Wizard_run == 3) {
            i_WiFi_Wizard_run = 0;
            Intent intent = new Intent();
            intent.setClass(this, ActivityWizard.class);
            startActivity(intent);
        }
    }

    /**
     * Sends the page a JSON array of {did} objects; when nothing was found it sends an empty array
     * after a toast.
     */
    private void handleSearchCameraWizardResult(Message msg) {
        log("handleSearchCameraWizardResult()");
        ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;
        int size = result.size();


        JSONArray jarr = new JSONArray();

        if (size != 0) {
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("did", result.get(i).getDevId());
                    jarr.put(jobj);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
        } else {
            toast(R.string.wizard_cam_search_null);
        }

        callJSFunction("native_search_camera_wizard_result", "CameraSearchWizard", jarr.toString());
    }

    public String searchCameraLan() {
        log("searchCameraLan()");

        // State 3 makes the next wizard start a new ActivityWizard.
        i_WiFi_Wizard_run = 3;
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_SEARCH_CAMERA_LAN;
        msg.sendToTarget();

        return "waiting";
    }

    /**
     * Runs SearchDID.searchLAN on a worker thread and always posts the list through finally, an
     * empty one if the search throws. The number of results is taken from
     * SearchDID.i_lan_search_number, not from nNum.
     */
    public static void beginSearchCameraLan() {
        log("beginSearchCameraLan");
        toast(R.string.search_in_lan);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<SearchLAN_Result> m_listSearch = new ArrayList<SearchLAN_Result>();
                try
                {
                    int nNum[] = {0};
                    SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);
                    for(int i=0;i<SearchDID.i_lan_search_number;i++)
                    {
                        m_listSearch.add(result[i]);
                    }

                    int num = m_listSearch.size();
                    log("search camera LAN. num = " + num);

                    for (int i = 0; i < num; i++) {
                        String did = m_listSearch.get(i).getDevId();
                        String ip = m_listSearch.get(i).getIPAddr();
                        log("did = " + did + ", ip = " + ip);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log("SearchLAN.searchLAN Exception!");
                }
                finally {
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SEARCH_CAMERA_LAN_RESULT;
                    msg.obj = m_listSearch;
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Leaves out cameras already in ms_devs. In wizard mode (b_Run_Wizard), an empty result or one
     * of only known cameras goes on to the Wi-Fi wizard in state 2 without answering the page.
     * Otherwise the page gets the new DIDs through the wizard or the normal LAN callback.
     */
    private void handleSearchCameraLanResult(Message msg) {
        log("handleSearchCameraLanResult");
        boolean b_temp_callJSFunction=false;
        ArrayList<SearchLAN_Result > result = (ArrayList<SearchLAN_Result >) msg.obj;
        int size = result.size();
        JSONArray jarr = new JSONArray();
        if (size == 0) {
            toast(R.string.lan_cam_search_null);
            if(b_Run_Wizard){
                if(wait_dialog!=null)wait_dialog.dismiss();
                b_temp_callJSFunction=true;
                i_WiFi_Wizard_run=2;
                beginSearchCameraWizard();
            }
        }else{
            boolean cameraKnown = false;
            int camera_count=0;

            try {
                for (int i = 0; i < size; i++) {
                    JSONObject jobj=new JSONObject();
                    cameraKnown = false;
                    for(int ii=0;ii<ms_devs.size();ii++){

                        P2PDev dev=ms_devs.get(ii);
                        if(result.get(i).getDevId().equals(dev.getDev_id1())){
                            cameraKnown=true;
                            break;
                        }
                    }
                    if (!cameraKnown) {
                        jobj.put("did",result.get(i).getDevId());
                        jarr.put(jobj);
                        camera_count++;
                    }
                }
                if(camera_count==0&&b_Run_Wizard){
                    b_Run_Wizard=false;
                    b_temp_callJSFunction=true;
                    i_WiFi_Wizard_run=2;
                    beginSearchCameraWizard();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

        }

        if(!b_temp_callJSFunction){
            if(b_Run_Wizard){
                b_Run_Wizard=false;
                callJSFunction("native_search_camera_wizaer_lan_result", "CameraSearchLan", jarr.toString());
            }else{
                callJSFunction("native_search_camera_lan_result", "CameraSearchLan", jarr.toString());
            }

        }
    }


    /**
     * Sends the page one found camera as {did}; a null DID sends nothing.
     */
    private void pubCameraInfo2JS(String did) {
        log("pubCameraInfo2JS(). did = " + did);
        if (null != did ) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("did", did);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            String info = jobj.toString();
            callJSFunction("native_ipc_search_result", "CameraSearch", info);
        }
    }

    /**
     * Opens a 10-second search window: up to three UDP broadcasts, a TCP listener for the
     * gateways' replies, and a timer that closes the window and posts the collected replies.
     * Calling it again cancels the old timer and clears the old results.
     */
    public String searchGatewayInfo() {
        log("searchGatewayInfo()");
        stopGatewaySearch = false;

        if(null != mSearchTimer) {
            mSearchTimer.cancel();
        }

        sendUdpSearchRequest(0);
        mSearchResultValid = true;
        if(null == mSearchResult) {
            mSearchResult = new ArrayList<String>();
        } else {
            mSearchResult.clear();
        }

        mSearchTimer = new CountDownTimer(ONE_SEARCH_TIME, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                log("===================> SearchTimer running");
            }

            @Override
            public void onFinish() {
                mSearchResultValid = false;
                mSearchTimer = null;
                log("===================> SearchTimer finish");

                // Nothing is posted if the user ended the search.
                if (!stopGatewaySearch){
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_SEARCH_GATEWAY_INFO_RESULT;
                    msg.obj = mSearchResult;
                    msg.sendToTarget();
                }
            }
        }.start();

        // Only one listener is started; later searches reuse it while it is alive.
        if(null == mSearchThread) {
            mSearchThread = new TCPServerRunnable();
            new Thread(mSearchThread).start();
        }

        toast(R.string.searching);

        return "waiting";
    }

    /**
     * Sends one broadcast on a worker thread and schedules the next one after 3 seconds. Attempts
     * 0, 1 and 2 give at most three broadcasts, at 0 s, 3 s and 6 s, inside the 10-second window.
     * stopGatewaySearch ends the chain early.
     */
    private void sendUdpSearchRequest(final int timeoutCount) {
        if(3 <= timeoutCount || stopGatewaySearch) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                sendSearchGatewayBroadcast();
            }
        }).start();

        final int nextTimeoutCount = timeoutCount+1;
        new CountDownTimer(3000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                if (!stopGatewaySearch) {
                    sendUdpSearchRequest(nextTimeoutCount);
                }
            }
        }.start();
    }

    /**
     * The TCP listener keeps running but now closes new connections, because mSearchResultValid is
     * false.
     */
    public void userTerminateSearchAction() {
        stopGatewaySearch = true;
        mSearchResultValid = false;
        if(null != mSearchTimer) {
            mSearchTimer.cancel();
            mSearchTimer = null;
        }

        if(null != mSearchResult) {
            mSearchResult.clear();
        }
    }

    /**
     * Writes the event text to SHC/<type>_<datetime>.txt on external storage and confirms with a
     * dialog. Any I/O error is logged and no dialog is shown.
     */
    private void writeSensorEventToSDCard(String eventString, String eventDateTime, String eventSensorType){
        File myDir;
        String root;
        FileOutputStream f0;
        try {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
            myDir = new File(root + "/SHC");

            if(!myDir.exists()) {
                try{
                    myDir.mkdir();
                }
                catch (SecurityException se){
                    return;
                }
            }

            String fname = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SHC/" + eventSensorType + "_" + eventDateTime + ".txt";
            f0 = new FileOutputStream(fname);
            f0.write(eventString.getBytes());
            f0.close();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(getString(R.string.Event_Download_Finish));

            builder.setNegativeButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(false);

            AlertDialog dialog = builder.show();
            TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
            dialog.show();

        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    public void saveSensorEvent(String eventString, String eventDateTime, String eventSensorType){
        Log.e("saveSensorEvent", "eventString:" + eventString + ",eventDateTime:" + eventDateTime + ",eventSensorType:" + eventSensorType);
        writeSensorEventToSDCard(eventString, eventDateTime, eventSensorType);
    }


    /**
     * Allows one download at a time: both poller fields must be null. Otherwise it restarts the
     * camera's AV stream in download mode from the given start time, parsed as a long, with the
     * progress dialog already polling.
     */
    public void saveCameraEvent(String eventUtcStartTime, String eventCameraName, String eventCameraDID){
        Log.e("saveCameraEvent", "eventUtcStartTime:" + eventUtcStartTime + ",eventCameraName:" + eventCameraName + ",eventCameraDID:" + eventCameraDID);

        if (refreshDownloadProgressHandler == null && refreshDownloadProgressRunnable == null){
            P2PDev cam = getP2PDevFromDid(eventCameraDID);
            eventDownloadFinish = false;
            downloadStopCount = 0;
            preDownloadProgress = 0;
            refreshDownloadProgress(cam);

            int cameraIndex = getCameraIndexFromDid(eventCameraDID);
            cam.stopAV();
            cam.startAV(P2PDev.AV_TYPE_DOWNLOAD, cameraIndex, Long.valueOf(eventUtcStartTime), true, 0);
        }
        else {
            Log.e("Save Camera Event", "Download Twice");
        }
    }

    /**
     * Opens the online user manual in an external viewer as a new task.
     */
    public void launchManualPdf(){
        String url = "http://www.vendor.example/downloads/user_manuals/SmartHome%20UserManual.pdf";
        Intent intent  = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void launchQsgPdf(){
        String url = "http://www.vendor.example/downloads/user_manuals/SmartHome%20QSG.pdf";
        Intent intent  = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    /**
     * Copies an asset to savePath/saveName only when that file does not exist yet, reading 7168
     * bytes at a time. mkdir creates just the last missing directory level.
     */
    public static  void copy(Context myContext,String ASSETS_NAME,String savePath,String saveName) {
        String filename = savePath + "/" + saveName;
        File dir = new File(savePath);
        // 如果目录不中存在，创建这个目录
        if (!dir.exists())
            dir.mkdir();
        try {
            if (!(new File(filename)).exists()) {
                InputStream is = myContext.getResources().getAssets().open(
                        ASSETS_NAME);
                FileOutputStream fos = new FileOutputStream(filename);
                byte[] buffer = new byte[7168];
                int count = 0;
                while ((count = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, count);
                }
                fos.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Copies the GPL.pdf asset to snapshot on external storage if it is not there yet, then opens
     * it with a PDF viewer.
     */
    public void launchGNU(){
        // Get the path of desired directory
        String strDstDir = ( Environment.getExternalStorageDirectory().getAbsolutePath()+ "/snapshot");
        String name= "GPL.pdf";
        File fileDst = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot/" + name);
        copy(main_global_context, name, strDstDir, name);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(fileDst), "application/pdf");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }
    /**
     * Shows a percentage dialog that cannot be cancelled and polls it every 100 ms. The finish
     * flag dismisses it and shows the finish alert; 200 polls with no change show the failed
     * alert. Both paths set the handler and runnable to null, which lets saveCameraEvent accept
     * the next download.
     */
    private void refreshDownloadProgress(final P2PDev downloadCamera){
        refreshDownloadProgressHandler = new Handler();
        String downloadProgressMessage = String.valueOf(downloadCamera.getDownloadPercent()) + " %";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(getString(R.string.Event_Download_Progress));
        builder.setMessage(downloadProgressMessage);
        builder.setCancelable(false);

        final AlertDialog dialog = builder.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();

        refreshDownloadProgressRunnable = new Runnable() {
            public void run() {
                if (eventDownloadFinish){
                    if (refreshDownloadProgressHandler != null && refreshDownloadProgressRunnable != null){
                        refreshDownloadProgressHandler.removeCallbacks(refreshDownloadProgressRunnable);
                        refreshDownloadProgressHandler = null;
                        refreshDownloadProgressRunnable = null;
                        dialog.dismiss();
                        showDownloadFinishAlertview();
                    }
                }
                else {
                    // For example, a download stuck at 37 % for 200 polls of 100 ms, about 20
                    // seconds, is reported as failed.
                    if (downloadStopCount == 200){
                        refreshDownloadProgressHandler.removeCallbacks(refreshDownloadProgressRunnable);
                        refreshDownloadProgressHandler = null;
                        refreshDownloadProgressRunnable = null;
                        downloadStopCount = 0;
                        dialog.dismiss();
                        showDownloadFailedAlertview();
                    }
                    else {
                        // Any change in the percentage starts the stall count again.
                        if (preDownloadProgress == downloadCamera.getDownloadPercent())
                            downloadStopCount++;
                        else{
                            downloadStopCount = 0;
                            preDownloadProgress = downloadCamera.getDownloadPercent();
                        }

                        dialog.setMessage(String.valueOf(downloadCamera.getDownloadPercent()) + " %");
                        refreshDownloadProgressHandler.postDelayed(refreshDownloadProgressRunnable, 100);
                    }
                }
            }
        };

        refreshDownloadProgressHandler.postDelayed(refreshDownloadProgressRunnable, 100);
    }

    private void showDownloadFinishAlertview(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.Event_Download_Finish));

        builder.setNegativeButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setCancelable(false);

        AlertDialog dialog = builder.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * If failed to download camera event, we will show alert by calling this method.
     */
    private void showDownloadFailedAlertview() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setMessage(getString(R.string.Event_Download_Failed));

        builder.setNegativeButton(getString(R.string.btn_ok),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.show();
        TextView messageText = (TextView)dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Each reply is "did,checksum,password". No replies sends empty strings so the page stops
     * waiting, one reply is sent as is, and several open a picker that lists only the DIDs. A
     * reply that does not split into exactly three parts is dropped.
     */
    private void handleSearchGatewayInfoResult(Message msg) {
        log("handleSearchGatewayInfoResult()");
        final ArrayList<String> result = (ArrayList<String>) msg.obj;
        int size = result.size();

        if (0 == size){ // no gateway
            toast(R.string.gateway_search_null);
            pubGatewayInfo2JS("", "", "");
        } else if (1 == size) { // only one gateway
            String[] arr = result.get(0).split(",");
            if (3 == arr.length) {
                pubGatewayInfo2JS(arr[0], arr[1], arr[2]);
            }
        } else { // more than one gateways
            String[] dids = new String[size];
            for(int i=0; i<size; i++) {
                String one = result.get(i);
                // For "ABCD,1234,pw" this takes ABCD.
                dids[i] = one.substring(0, one.indexOf(","));  // "abcde,xxxx,yy"
            }
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.Select_one_gateway))
                    .setSingleChoiceItems(dids, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] arr = result.get(which).split(",");
                            if (3 == arr.length) {
                                pubGatewayInfo2JS(arr[0], arr[1], arr[2]);
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(getString(R.string.Cancel), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Sends the page did, checkSum and password as one object; empty strings are allowed and are
     * used when nothing was found.
     */
    private void pubGatewayInfo2JS(String did, String checksum, String pw) {
        log("pubGatewayInfo2JS(). did = " + did + ", checksum = " + checksum);
        if (null != did && null != checksum && null != pw ) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("did", did);
                jobj.put("checkSum", checksum);
                jobj.put("password", pw);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            String info = jobj.toString();
            callJSFunction("native_gateway_info", "GatewayInfo", info);
        }
    }

    /**
     * WifiInfo keeps the first octet in the low byte; 0x0101A8C0 gives 192.168.1.1.
     */
    private static String intToIp(final int i) {
        return (i & 0xFF ) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + ( i >> 24 & 0xFF) ;
    }

    /**
     * Switches Wi-Fi on if it is off. Without a connection getIpAddress returns 0, which gives
     * 0.0.0.0.
     */
    public static String getWiFiIP(Context ctx) {
        final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        return intToIp(ipAddress);
    }

    /**
     * Search Gateway Info.
     * 1. PHONE ===(UDP Send)==> Broadcast
     * 2. Device  ===(TCP Send)==> PHONE
     * The device sends its communication information plus other.
     */
    private void sendSearchGatewayBroadcast() {
        log("sendSearchGatewayBroadcast()");

        String myIP = getWiFiIP(this);
        String sendDate = "search_gateway:" + myIP + ":" + SEARCH_TCP_LISTEN_PORT;

        DatagramSocket sendSocket = null;
        allowMulticast();
        try {
            // Created unbound so that SO_REUSEADDR can be set before binding the fixed port, which
            // lets the repeated broadcasts bind it again.
            sendSocket = new DatagramSocket(null);
            sendSocket.setReuseAddress(true);
            sendSocket.bind(new InetSocketAddress(SEARCH_BROADCAST_GATEWAY_PORT));
            byte[] buffer = new byte[sendDate.length()];
            DatagramPacket sendPacket = new DatagramPacket(buffer, sendDate.length());

            byte[] data = sendDate.getBytes();
            // setData replaces the placeholder buffer with the payload bytes.
            sendPacket.setData(data);
            sendPacket.setLength(data.length);
            sendPacket.setPort(SEARCH_BROADCAST_GATEWAY_PORT);
            // The target may be set through a system property; without one it is the limited
            // broadcast address.
            InetAddress broadcastAddr = InetAddress.getByName(System.getProperty("whs.gateway.search.address", "255.255.255.255"));
            sendPacket.setAddress(broadcastAddr);

            sendSocket.send(sendPacket);
        } catch (Exception e) {
            e.printStackTrace();
            log("Exception! " + e.getMessage());
        }

        // The socket is closed and the multicast lock released whether or not sending threw.
        if (sendSocket != null) {
            sendSocket.close();
        }

        releaseMulicast();
    }

    /**
     * Runs one blocking read on a pool thread and waits at most msec ms for it. Returns the byte
     * count, or -1 on timeout, error or end of stream. A single read returns whatever has arrived,
     * up to the buffer size.
     */
    private int readWithTimeout(final InputStream inputStream, final byte[] b, int msec) {
        log("readWithTimeout");
        ExecutorService executor = Executors.newFixedThreadPool(2);
        Callable<Integer> readTask = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return inputStream.read(b, 0, b.length);
            }
        };
        Future<Integer> future = executor.submit(readTask);
        int readByte = -1;
        try {
            readByte = future.get(msec, TimeUnit.MILLISECONDS);
        } catch (Exception e1) {
            log("exception!!");
        }
        future.cancel(true);
        executor.shutdown();
        return readByte;
    }

    /**
     * True when newStr equals any entry; a null newStr gives false.
     */
    private boolean isExist(ArrayList<String> list, String newStr) {
        if (null != newStr) {
            boolean res = false;
            int size = list.size();
            for (int i = 0; i < size; i++) {
                if (newStr.equals(list.get(i))) {
                    return true;
                }
            }
            return res;
        } else {
            return false;
        }
    }

    /**
     * Replaces name, did and password in the first entry whose did equals oldDid and saves the
     * list. Returns the list, unchanged when oldDid is absent, or null when it cannot be read. It
     * does not register the new data with the server.
     */
    public JSONArray modifyGateway(String oldDid, String name, String did, String password) {
        log("modifyGateway. oldDid = " + oldDid);
        JSONArray gatewayList = null;
        try {
            gatewayList = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(null != gatewayList) {
            int index = -1;
            int length = gatewayList.length();
            for (int i=0; i<length; ++i) {
                try {
                    if (oldDid.equals(gatewayList.getJSONObject(i).getString("did"))) {
                        index = i;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (-1 != index) {
                log("update old gateway: " + index);
                try {
                    JSONObject obj = gatewayList.getJSONObject(index);
                    obj.put("name", name);
                    obj.put("did", did);
                    obj.put("password", password);
                    JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", gatewayList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                log(oldDid + " not exist!");
            }
            return gatewayList;
        } else {
            log("gateway_list in preference is null");
            return null;
        }
    }

	/**
	 * Same value (90) as MSG_JS_SHOW_TIME_FILTER, so both names reach the same handler case.
	 */
	private static final int MSG_SHOW_SEARCH_FILTER				=90;

    /**
     * Appends without checking for the DID, so adding the same DID twice stores two entries. It
     * then registers the whole DID list with the server on a worker thread.
     */
    public JSONArray addGateway(String name, String did, String password)
    {
    	JSONArray loc_array = null;
		try {
			loc_array = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(loc_array != null){
			JSONObject json = new JSONObject();
			try {
				json.put("name", name);
				json.put("did", did);
				json.put("password", password);
				loc_array.put(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONSharedPreferences.saveJSONArray(getApplicationContext(), "WHS", "gateway_list", loc_array);
			getDidListString();
			
			new Thread(new Runnable(){
				@Override
				public void run(){
					ArrayList<String> tempArray = getDidListString();
					if (tempArray == null)
						return;
					String didString = tempArray.get(0);
					String nameString = tempArray.get(1);
					ServerUtilities.getInstance().registerAllDevice(didString, nameString);
				}
			}).start();
		}
		
		return loc_array;
    }
    
    /**
     * Answers the page at once; the dialog is shown on the main thread.
     */
    public String showSearchFilter(){
    	mHandler.sendEmptyMessage(MSG_SHOW_SEARCH_FILTER);
    	return "waiting";
    }
    
    /**
     * show the dialog to choose the time range of the event search,
     * the default range is the last hour
     */
    private void showTimeFilter(){
    	View mView = LayoutInflater.from(this).inflate(R.layout.event_search, null);
    	event_startdate = (Button) mView.findViewById(R.id.btn_event_startdate);
    	event_starttime = (Button) mView.findViewById(R.id.btn_event_starttime);
    	event_enddate = (Button) mView.findViewById(R.id.btn_event_enddate);
    	event_endtime = (Button) mView.findViewById(R.id.btn_event_endtime);
    	event_startdate.setOnClickListener(eventStartDateOnClickListener);
    	event_starttime.setOnClickListener(eventStartTimeOnClickListener);
    	event_enddate.setOnClickListener(eventStopDateOnClickListener);
    	event_endtime.setOnClickListener(eventStopTimeOnClickListener);
    	calStart = Calendar.getInstance();
    	calStop = Calendar.getInstance();
    	calStart.add(Calendar.HOUR, -1);
    	dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    	timeFormat = new SimpleDateFormat("HH:mm");
    	event_startdate.setText(dateFormat.format(calStart.getTime()));
    	event_starttime.setText(timeFormat.format(calStart.getTime()));
    	event_enddate.setText(dateFormat.format(calStop.getTime()));
    	event_endtime.setText(timeFormat.format(calStop.getTime()));
    	AlertDialog eventFilterDialog = new AlertDialog.Builder(SELF).setTitle(R.string.dialog_event_filter)
    			.setView(mView).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			// Both ends go to the page as epoch-millisecond strings, for example
    			// {"start":"1700000000000","end":"1700003600000"}.
    			calStart.setTimeZone(TimeZone.getTimeZone("gmt"));
    			calStop.setTimeZone(TimeZone.getTimeZone("gmt"));
    			log("====================> calStart = " + calStart.getTime() + ", calStop = " + calStop.getTime());
    			log("========> start = " + calStart.getTimeInMillis() + ", end = " + calStop.getTimeInMillis());
    			String info = String.format("{\"start\":\"%s\",\"end\":\"%s\"}",
    					calStart.getTimeInMillis(), calStop.getTimeInMillis());
    			callJSFunction("native_seach_time_filter", "respSearchFilter", info);
    		}
    	}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    		}
    	}).create();
    	eventFilterDialog.setCanceledOnTouchOutside(false);
    	eventFilterDialog.show();
    }
    
    /**
     * Returns the DID saved for simple mode, or the text empty when none is saved.
     */
    public String getSimpleMode(){
    	String did = getSharedPreferences("gateway", MODE_PRIVATE).getString("simple_mode", "empty");
    	log("getSimpleMode(). did = " + did);
    	return did;
    }
    
    /**
     * "yes" saves the DID as the simple-mode gateway; any other value removes the key.
     */
    public String setSimpleMode(String yesno, String did){
    	log("setSimpleMode(). yesno = " + yesno + ", did = " + did);
    	SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
    	SharedPreferences.Editor edit = preferences.edit();
    	if("yes".equals(yesno)){
    		edit.putString("simple_mode", did);
    	}else{
    		edit.remove("simple_mode");
    	}
    	edit.commit();
    	return "success";
    }
    
    /**
     * True when the factoryreset marker file exists at the storage root; false when that root
     * cannot be found.
     */
    private boolean isResetFileExist(){
    	boolean isExists = false;
    	String rootSDFilePath = StarxFileHandler.getSDRootPath();
		if(rootSDFilePath != null){
			isExists = StarxFileHandler.fileIsExists(rootSDFilePath+mResetFileName);
		}
		return isExists;
    }
    
    public boolean showResetButton(){
    	return isResetFileExist();
    }
    
    /**
     * Compares bind values without regard to case and stops at the first match. mItemsList must
     * already exist, that is, a devicejsontree reply must have arrived.
     */
    public boolean checkIfSensorExisting(String sensorBing){
    	boolean isSensorExisting = false;
    	int arrayLength = mItemsList.size();
    	for(int i=0; i<arrayLength; i++){
    		ItemModel tempModel = mItemsList.get(i);
    		if(tempModel != null){
    			if(sensorBing.equalsIgnoreCase(tempModel.bind)){
    				Log.e("checkIfSensorExisting", "item"+String.valueOf(i)+":"+tempModel.bind);
    				isSensorExisting = true;
    				break;
    			}
    		}
    	}
    	return isSensorExisting;
    }
    
    /**
     * Splits a call text such as "goto_page(a, b)" into the function goto_page and the parameters
     * a and b, cutting at commas with any spaces around them. At most two parameters are passed
     * and "f()" passes none. Each one reaches the page as a string literal, so "f(1)" passes "1".
     */
    public void backToPreviousPage(String previousPage){
    	int left_paren = previousPage.indexOf('(');
    	int right_paren = previousPage.indexOf(')');
    	String func = previousPage.substring(0, left_paren).trim();
    	String params = previousPage.substring(left_paren + 1, right_paren).trim();
    	if(params.length() == 0){
    		callJSFunction(func, null, null);
    	}else{
    		String[] params_list = params.split("\\s*,\\s*");
    		if(params_list.length == 1){
    			callJSFunction(func, params_list[0], null);
    		}else{
    			callJSFunction(func, params_list[0], params_list[1]);
    		}
    	}
    }
    
    public void exitAPP(){
    	fullExitAppByMenuKey();
    }
    
    /**
     * Stops the running check, drops the listener and reports the user's cancel through the status
     * label.
     */
    public void stopFirmwareUpgrade(){
    	if(mGatewayUpgrade != null){
    		mGatewayUpgrade.stopUpgradeProgress();
    	}
		if (mGwDlListener != null) {
			mGwDlListener = null;
		}
    	exitGatewayUpgradeByUser("Gateway_upgrade_user_cancel_msg");
    }
    
    /*
     * update sensor status after receive a trigger
     */
    public void updateSensorStatusByTrigger(final String itemID, final String itemStatus){
    	getItemModelByItemKey(itemID, itemStatus);
    }
    
    /**
     * Always returns true; the reset starts only when the network is available.
     */
    public boolean resetAllGateway(){
    	if(true == StarxNetworkUtil.isNetworkAvailable(this)){
	    	// 直接开始启动重置所有网关
    		startResetAllGateways();
    	}else{
    		// 网络是断开的
    		toast(R.string.please_check_network);
    	}
    	return true;
    }
    /**
     * start reset all gateways
     */
    private void startResetAllGateways(){
    	// Hides every gateway's reset result on the page, then works through the saved gateways
    	// one by one. Each connect (arg1 0) ends in auth OK, which sends resetfactory, or in auth
    	// or connect failure, and each of these calls resetNextGateway. A second request while
    	// running only shows a toast.
    	log("startResetAllGateways");
    	if(true == mResetAllGatewayRunning){
    		toast(R.string.reset_all_gateways);
    		return;
    	}else{
    		mResetGatewayArray = getGatewayList();
    		int gatewayLength = mResetGatewayArray.length();
    		if(gatewayLength >= 1){
    			mResetAllGatewayRunning = true;
    		}else{
    			log("gateway length is 0");
    			return;
    		}
    	}
    	// init index
    	mResetGatewayIndex = -1;
		try {
			int gatewayLength = mResetGatewayArray.length();
			for(int i=0; i<gatewayLength; i++){
				JSONObject tempObject = mResetGatewayArray.getJSONObject(i);
				String did = tempObject.getString("did");
				callJSFunction("native_gateway_reset_result", did, "hidden");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    	// start the first gateway
    	resetNextGateway();
    }
    
    private void stopResetAllGateways(){
    	mResetAllGatewayRunning = false;
    	mResetGatewayArray = null;
    	mResetGatewayIndex = -1;
    	toast(R.string.reset_all_gateways_finish);
    }
    
    /**
     * Advances the index on a worker thread and posts MSG_RESET_FINISH after the last gateway, or
     * MSG_CONNECT_TO for the next one. With two gateways the index goes 0, 1, then 2, which equals
     * the length and ends the chain.
     */
    private void resetNextGateway(){
    	log("resetOneGateway. last mResetGatewayIndex = "+mResetGatewayIndex);
    	new Thread(new Runnable(){
			@Override
			public void run() {
				try{
					mResetGatewayIndex++;
					log("check index = "+mResetGatewayIndex);
					log("total gateway = "+mResetGatewayArray.length());
					if(mResetGatewayIndex == mResetGatewayArray.length()){
						// 操作完毕
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_RESET_FINISH;
						msg.sendToTarget();
					}else{
						// 继续查询下一个
						JSONObject objGw = mResetGatewayArray.getJSONObject(mResetGatewayIndex);
						Message msg = new Message();
						msg.what = MSG_CONNECT_TO;
						msg.obj=objGw; // contain did, password AND name
						// Mode 0 connects without the Connecting state and is not blocked by the
						// reset flag.
						msg.arg1=0;
						mHandler.sendMessage(msg);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
    }
    /**
     * request_command waits for the gateway's reply, so it runs on a worker thread; the reply goes
     * back to the main thread as MSG_RESET_CMD_REPLY.
     */
    private void resetSendRestfactoryCommand(){
    	log("resetSendRestfactoryCommand");
    	new Thread(new Runnable(){
			@Override
			public void run() {
		    	String cmd = "{\"callid\":\"123\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}";
		    	String reply = request_command(cmd);
		    	Message msg = mHandler.obtainMessage();
				msg.what = MSG_RESET_CMD_REPLY;
				msg.obj=reply;
				msg.sendToTarget();
			}
		}).start();
    }
    
    /**
     * Counts as success only when result.result is "success"; any parse error counts as Fail. The
     * next gateway follows either way.
     */
    private void getResetCommandReply(Message msg){
    	log("getResetCommandReply");
    	String reply = (String) msg.obj;
    	log("reset reply = "+reply);
    	try {
			JSONObject jObj = new JSONObject(reply);
			JSONObject jResult = jObj.getJSONObject("result");
			String result = jResult.getString("result");
			if("success".equals(result)){
				callJSFunction("native_gateway_reset_result", mP2PGwRunning.mGatewayDID, "OK");
			}else{
				callJSFunction("native_gateway_reset_result", mP2PGwRunning.mGatewayDID, "Fail");
			}
		} catch (Exception e) {
			e.printStackTrace();
			callJSFunction("native_gateway_reset_result", mP2PGwRunning.mGatewayDID, "Fail");
		}
    	// prepare the next gateway
    	resetNextGateway();
    }
	
	/**
	 * a quick method to return the gateway list
	 */
    public JSONArray launchAppGetGatewayList()
{
		// Also registers the saved DIDs and names with the server, on the calling thread, before
		// returning.
		JSONArray loc_array = getGatewayList();
		ArrayList<String> tempArray = getDidListString();
		if (tempArray != null) {
			String didString = tempArray.get(0);
			String nameString = tempArray.get(1);
			ServerUtilities.getInstance().registerAllDevice(didString, nameString);
		}
		
		return loc_array;
	}
    
    /**
     * get the gateway list directly from storage
     */
    public JSONArray getGatewayList()
	{
		JSONArray loc_array = null;
		try {
			loc_array = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return loc_array;
	}
    
    /**
     * Builds two matching comma-joined strings: the DIDs in upper case, and the names URL-encoded
     * after joining. Gateways abc/Home and def/Office give "ABC,DEF" and "Home%2COffice", since
     * the joining comma is encoded too. Any JSON error returns null.
     */
    private ArrayList<String> getDidListString(){
    	ArrayList<String> mappingStringArray = null;
    	Log.e("getDidListString", "start get");
    	JSONArray loc_array = null;
    	try {
			loc_array = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e1) {
			e1.printStackTrace();
			return null;
		}
    	Log.e("gatewayList", "gatewayList:"+loc_array);
    	int loc_count = loc_array.length();
		String didString = "";
		String nameString = "";
		mappingStringArray = new ArrayList<String>();
		for(int i=0; i<loc_count; i++){
	    	JSONObject loc_json;
			try {
				loc_json = loc_array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
			String did;
			String name;
			try {
				did = loc_json.getString("did");
				name = loc_json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
	    	Log.e("json gateway list", i+":"+did);
	    	did = did.toUpperCase();
	    	if(i == loc_count-1){
	    		didString = didString + did;
	    		nameString = nameString + name;
	    	}else{
	    		didString = didString + did + ",";
	    		nameString = nameString + name + ",";
	    	}
		}
		try {
			nameString = URLEncoder.encode(nameString, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		mappingStringArray.add(didString);
		mappingStringArray.add(nameString);
		return mappingStringArray;
    }

	protected void load_scaleApp_index() {
		log("load_scaleApp_index");
		mWebviewUrl = URL_SCALEAPP_INDEX;
		loadUrl(mWebviewUrl);
	}

	/**
	 * Loads the home page only when another page or the gatewaylist route is showing, so a page
	 * already open is not reloaded.
	 */
	protected void load_homepage_url() {
		log("load_homepage_url, current url: " + appView.getUrl());
		mWebviewUrl = URL_HOMEPAGE;
		try{
			if (!appView.getUrl().contains(mWebviewUrl) || appView.getUrl().contains("gatewaylist")) {
				loadUrl(mWebviewUrl);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	protected void load_receiver_list_webapp() {
		mWebviewUrl = URL_RECEIVERLIST;
		appView.loadUrl(mWebviewUrl);
	}

	/**
	 * Asks the gateway for its device tree with a header only: 0x12000000 written little-endian,
	 * so 0x12 is the last of the four bytes and no body follows. With AES on, the reply must be
	 * whole 16-byte blocks before it is decrypted.
	 */
	public String request_devicejsontree() {
		log("request_devicejsontree()");

		String reply = "";
		ByteBuffer buffer = ByteBuffer.allocate(256);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(0x12000000);
		byte[] data = mP2PGwRunning.sendAndWaitReply(buffer, 4);

		if (data == null) {
			reply = "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
		} else if (AES_ENABLE) {

			if (data.length % 16 == 0) {
				reply = AESUtils.decryptAES(data);
				if (reply != null)
					reply = AESUtils.delTailString(reply);
			} else {
				reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\"}";
			}
		} else {
			reply = new String(data);
		}
		buffer.clear();
		return reply;
	}

	/**
	 * Frames the command as a 4-byte little-endian header (0x11 in the top byte, body length
	 * below) plus the body, encrypted when AES_ENABLE is set, and returns the gateway's reply.
	 * Some replies are handled on the way: devicejsontree rebuilds the item list, camera removal
	 * drops the camera, getIpValue and getGatewaySiren become smaller objects, and
	 * getMultiItemOneStatus updates item states. Failures come back as JSON text with an
	 * errorcode, not as exceptions.
	 */
	public String request_command(final String param) {
		System.gc();
		log("send command to p2p device. param = " + param);
		String reply = "";
		if (mP2PGwRunning == null) {
			return "{\"result\":\"gateway disconnected\"}";
		}
		// only one addItem command may be pending at a time
		boolean AddItemFlag = false;
		if (param.contains("addItem")) {
			if (m_bAddItem)
				return "{\"result\":\"addItem  repeat\"}";
			m_bAddItem = true;
			AddItemFlag = true;
		}

		if (true) {
			int nLen = param.getBytes().length;
			// The buffer is sized in 16-byte blocks from the byte count plus 12 spare blocks.
			// For a 40-byte command: (40/16 + 12) * 16 = (2 + 12) * 16 = 224 bytes.
			int nAllocatSize = (nLen / 16 + 12) * 16;
			ByteBuffer buffer = ByteBuffer.allocate(nAllocatSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			if (AES_ENABLE) {
				try {
					byte[] enData = AESUtils.encryptAES(param);
					if (enData.length % 16 == 0) {
						// For a 48-byte encrypted body the header is 0x11000030.
						buffer.putInt(0x11000000 + enData.length);
						buffer.put(enData, 0, enData.length);
						byte[] data = mP2PGwRunning.sendAndWaitReply(buffer,
								enData.length + 4);

						// The addItem guard is released as soon as any reply, or none, has come
						// back.
						if (AddItemFlag) {
							AddItemFlag = false;
							m_bAddItem = false;
						}
						log("get gateway reply encrypt data : " + data);
						if (data != null) {
							log("data size = " + data.length);

							if (data.length % 16 == 0) {
								reply = AESUtils.decryptAES(data);
								buffer.clear();
								if (reply != null)
									reply = AESUtils.delTailString(reply);
							} else {
								reply = "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
							}
						} else {
							reply = "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
						}
					} else {
						reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
					}
				} catch (Exception e) {
					Log.e("request_command", e.toString());
					if (AddItemFlag)
						m_bAddItem = false;
					reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
				}
			} else {
				int paramlen = param.getBytes().length;
				buffer.putInt(0x11000000 + paramlen);
				buffer.put(param.getBytes(), 0, paramlen);
				byte[] data = mP2PGwRunning.sendAndWaitReply(buffer, paramlen + 4);
				reply = new String(data);
				buffer.clear();
			}

			log("request_command reply  = " + reply);
			if (reply != null) {
				// Each check below is a substring test on the whole reply text, so the order of
				// the branches matters when a reply contains several keywords.
				if (reply.contains("devicejsontree")) {
					saveDeviceItemsInAndroid(reply);
				} // devicejsontree
				else if (reply.contains("removeItem")) {

					// Only camera items carry this model number; their DID is disconnected and
					// removed from ms_devs.
					if (reply.contains("JSW-Camera-0001")) {
						JSONObject jObj, jResult;
						try {
							jObj = new JSONObject(reply);
							jResult = jObj.getJSONObject("result");
							String did = jResult.getString("did");
							stopP2PCamConn(did);
							deleteP2PDevFromDid(did);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				} else if (reply.contains("getIpValue")) {
					String wan_ip = "";
					String wan_netmask = "";
					String wan_gateway = "";
					String dhcp_enable = "1";
					String wan_dns = "";

					// values may end with a newline; keep only the first line of each
					reply = reply.replace("\"\\n\"", "\"\"");
					JSONObject jObj, jResult;
					try {
						jObj = new JSONObject(reply);
						jResult = jObj.getJSONObject("result");
						if (reply.contains("\"wan_ip\""))
						{
							if (jResult.getString("wan_ip") != null)
								wan_ip = jResult.getString("wan_ip").split(
										"\n")[0];
						}
						if (reply.contains("\"wan_netmask\"")) {
							if (jResult.getString("wan_netmask") != null)
								wan_netmask = jResult.getString("wan_netmask")
										.split("\n")[0];
						}
						if (reply.contains("\"wan_gateway\"")) {
							if (jResult.getString("wan_gateway") != null)
								wan_gateway = jResult.getString("wan_gateway")
										.split("\n")[0];
						}
						// true becomes "1" and false "0", ignoring case; any other text is passed
						// on as it is, and a missing field stays "1".
						if (reply.contains("\"dhcp_enable\"")) {
							if (jResult.getString("dhcp_enable") != null) {
								if (jResult.getString("dhcp_enable")
										.equalsIgnoreCase("true")) {
									dhcp_enable = "1";
								} else if (jResult.getString("dhcp_enable")
										.equalsIgnoreCase("false")) {
									dhcp_enable = "0";
								} else {
									dhcp_enable = jResult
											.getString("dhcp_enable");
								}

							}
						}
						if (reply.contains("\"wan_dns\"")) {
							if (jResult.getString("wan_dns") != null)
								wan_dns = jResult.getString("wan_dns").split(
										"\n")[0];
						}

						JSONObject objSrc = new JSONObject();
						objSrc.put("wan_ip", wan_ip);
						objSrc.put("wan_netmask", wan_netmask);
						objSrc.put("wan_gateway", wan_gateway);
						objSrc.put("dhcp_enable", dhcp_enable);
						objSrc.put("wan_dns", wan_dns);
						reply = objSrc.toString();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (reply.contains("getGatewaySiren")) {
					JSONObject jObj, jResult;
					try {
						jObj = new JSONObject(reply);
						jResult = jObj.getJSONObject("result");
						Boolean gatewaySiren = jResult
								.getBoolean("gatewaySiren");
						// The page receives {"onoff":"true"} or {"onoff":"false"} instead of the
						// full reply.
						if (gatewaySiren) {
							JSONObject objSrc = new JSONObject();
							objSrc.put("onoff", "true");
							reply = objSrc.toString();
						} else {
							JSONObject objSrc = new JSONObject();
							objSrc.put("onoff", "false");
							reply = objSrc.toString();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (reply.contains("getMultiItemOneStatus")) {
					JSONObject jObj, jResult;
					try {
						jObj = new JSONObject(reply);
						jResult = jObj.getJSONObject("result");
						updateItemModelStatusByDictionary(jResult);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}
		}

		return reply;
	}

	/**
	 * Like request_command, but for event lists that span several replies. The first reply's text
	 * up to the opening of the result array is kept as the head, and while each new reply has a
	 * non-empty array body the same request is sent again and the bodies are joined with commas;
	 * "]}" closes the result. If the first body is empty the reply becomes {"result":""}.
	 */
	public String request_command_loop(String param) {
		System.gc();
		String reply = "";
		if (mP2PGwRunning == null)
			return "{\"result\":\"gateway disconnected\"}";

		// Send
		int nLen = param.getBytes().length;
		// The buffer is sized from the parameter's byte count, rounded down to 16 and then
		// raised by twelve 16-byte blocks. For example, 40 bytes gives (2 + 12) * 16 = 224
		// bytes.
		int nAllocatSize = (nLen / 16 + 12) * 16;

		// protocol: length + data ( length + data encrypted + data without
		// encrypted)
		ByteBuffer buffer = ByteBuffer.allocate(nAllocatSize);
		byte[] data = null;
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		eventHasGetCount = 0;
		// encrypt or not
		if (AES_ENABLE) {
			byte[] enData;
			try {
				enData = AESUtils.encryptAES(param);
				if (enData.length % 16 != 0) {
					return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
				}

				int info2 = enData.length + (0x11 << 24);
				buffer.putInt(info2);

				buffer.put(enData, 0, enData.length);

				data = mP2PGwRunning.sendAndWaitReply(buffer,
						enData.length + 4);
				log("get gateway reply encrypt data : " + data);

				if (data != null) {
					log("data size = " + data.length);

					if (data.length % 16 != 0) {
						return "{\"result\":\"Alert! gateway reply encrypted data length error!\",\"errorcode\":\"1\"}";
					}

					reply = AESUtils.decryptAES(data);
					buffer.clear();
					if (reply != null) {
						reply = AESUtils.delTailString(reply);
						
						// For {"callid":"1","result":[{"t":"1"},{"t":"2"}]} the head is
						// {"callid":"1","result":[ and the body is {"t":"1"},{"t":"2"}.
						String replyHeadString = getHeadEventListResponse(reply);  // get "result":[
						String splitTempReply =  splitEventListResponse(reply);  //get {"t":"1470990001000",...}
						boolean hasSensorEvent = false;
						if(splitTempReply.length() != 0)
						{
							hasSensorEvent = true;
						}
						
						String replyTempString = replyHeadString;
						replyTempString += splitTempReply;
						
						//loop get event back from gateway
						while(hasSensorEvent)
						{
							// Empty text or null from the resend ends the loop.
							String tempReply = handleP2pResponse(param);
							if( tempReply == null)
							{
								break;
							}
							
							String splitTempReply2 = splitEventListResponse(tempReply);
							if(splitTempReply2.length() == 0)
							{
								break;
							}
							
							replyTempString += ",";
							replyTempString += splitTempReply2;
							// Adds the number of pieces in the whole joined text when split on
							// "t":, which is one more than the events joined so far; it only feeds
							// the log.
							eventHasGetCount += replyTempString.split("\"t\":").length;
							Log.e("p2p loop", "current count:"+replyTempString.split("\"t\":").length);
							Log.e("p2p loop", "eventHasGetCount:"+eventHasGetCount);
						}
						if(hasSensorEvent)
						{
							replyTempString += "]}";
							reply = replyTempString;
						}
						else {
							reply = "{\"result\":\"\"}";
						}
					} 
				} else {
					return "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}";
				}

			} catch (Exception e) {
				Log.e("request_command_loop", e.toString());
				return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
			}

		} else {
			int paramlen = param.getBytes().length;
			int info2 = paramlen + (0x11 << 24);

			buffer.putInt(info2);

			buffer.put(param.getBytes(), 0, paramlen);
			data = mP2PGwRunning.sendAndWaitReply(buffer, paramlen + 4);
			if (data != null)
				reply = new String(data);
			buffer.clear();
		}

		return reply;
	}
	
	/**
	 * Returns the reply up to and including the bracket of "result":[, which is 10 characters
	 * long; without that marker it returns empty.
	 */
	private String getHeadEventListResponse(String reply)
	{
		int resultIndex = reply.indexOf("\"result\":[");
		if( resultIndex == -1 )
		{
			return "";
		}
		return reply.substring(0, resultIndex + 10);
	}
	
	/**
	 * Returns the text between the bracket of "result":[ and the last two characters, expected to
	 * be "]}". {"result":[]} gives an empty string, which ends the paging loop.
	 */
	private String splitEventListResponse(String reply)
	{
		int resultIndex = reply.indexOf("\"result\":[");
		if( resultIndex == -1 )
		{
			return "";
		}
		return reply.substring(resultIndex + 10, reply.length()-2);
	}
	
	/**
	 * Sends the same request again through loopWaitReply and returns the decrypted reply.
	 * Encryption or length problems and exceptions return an empty string, and null comes back
	 * only if decryption gives null; either ends the caller's loop. With AES off it always returns
	 * an empty string.
	 */
	private String handleP2pResponse(String param)
	{
		String reply = "";
		int nLen = param.length();
		int nAllocatSize = (nLen / 16 + 12) * 16;
		
		// protocol: length + data ( length + data encrypted + data without
		// encrypted)
		ByteBuffer buffer = ByteBuffer.allocate(nAllocatSize);
		byte[] data = null;
		buffer.order(ByteOrder.LITTLE_ENDIAN);

		// encrypt or not
		if (AES_ENABLE)
		{
			try
			{
				byte[] enData;
				enData = AESUtils.encryptAES(param);
				if (enData.length % 16 != 0) {
					return reply;
				}

				int info2 = enData.length + (0x11 << 24);
				buffer.putInt(info2);

				buffer.put(enData, 0, enData.length);

				data = mP2PGwRunning.loopWaitReply(buffer, enData.length + 4);				
				log("get gateway reply encrypt data : " + data);

				if (data != null)
				{
					log("data size = " + data.length);

					if (data.length % 16 != 0)
					{
						return reply;
					}

					reply = AESUtils.decryptAES(data);
					buffer.clear();
					if (reply != null) {
						reply = AESUtils.delTailString(reply);
					}
				}
			}
			catch (Exception e)
			{
				Log.e("handleP2pResponse", "reply:" + reply);
			}
		}
		return reply;
	}
	
	/**
	 * Each key is an item id and each value its state; any error stops the walk without a message.
	 */
	private void updateItemModelStatusByDictionary(JSONObject statusDictionary)
	{
		try
		{
			Iterator<String> itemKeys = statusDictionary.keys();
			while( itemKeys.hasNext() )
			{
				String itemKey = itemKeys.next();
				String itemStatusOnOff = statusDictionary.getString(itemKey);
				getItemModelByItemKey(itemKey, itemStatusOnOff);
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * "Off" and "Close" set the state to false, "On" and "Open" to true, ignoring case; other
	 * values leave it as it was. Every item with a matching id is updated, not only the first.
	 */
	private void getItemModelByItemKey(String searchItemKey, String statusOnOff)
	{
		for(int i = 0; i < mItemsList.size(); i++)
		{
			ItemModel item = mItemsList.get(i);
			if(item.id.equalsIgnoreCase(searchItemKey))
			{
				if( statusOnOff.equalsIgnoreCase("Off") || statusOnOff.equalsIgnoreCase("Close") )
				{
					item.stateOnOff = false;
				}
				else if( statusOnOff.equalsIgnoreCase("On") || statusOnOff.equalsIgnoreCase("Open") )
				{
					item.stateOnOff = true;
				}
				Log.e("getItemModelByItemKey", "item name:"+item.name+",status:"+item.stateOnOff);
			}
		}
	}

	/**
	 * Lets any thread show a toast by running it on the UI thread.
	 */
	protected void toastStatus(final String string) 
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	        	toast(string);
	        }
	    });
	}

	public static Handler getHandler() {
		return mHandler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The exit item is added once, the first time the menu is prepared.
		if (menu.size() == 0) {
			menu.add(Menu.NONE, Menu.FIRST, Menu.FIRST, getText(
					R.string.opt_menuItem_exit).toString()).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);

		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case Menu.FIRST:
			fullExitAppByMenuKey();
			break;

		default:
			break;
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is swallowed on key down so the activity does not close; onKeyUp then lets the page
		// decide.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callJSFunction("get_back_button_action", null, null);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	public CordovaWebView getAppView() {
		return appView;
	}

	/**
	 * The static item list is cleared on the calling thread and refilled on a worker thread, so
	 * readers in between see it empty or partly filled.
	 */
	private void saveDeviceItemsInAndroid(String reply) {
		log("saveDeviceItemsInAndroid(). ");

		if (mItemsList == null) {
			mItemsList = new ArrayList<ItemModel>();
		} else {
			mItemsList.clear();
		}

		Thread thread = new Thread(new SaveDeviceItemsThread(reply));
		thread.start();
	}/* end save deviceitems json String from gateway*/

	/**
	 * Runs on the SaveDeviceItemsThread worker after mItemsList is refilled. Camera items are
	 * matched to ms_devs by DID: a known camera gets the new name and reconnects when its password
	 * changed, and a new one is created, registered with this activity and connected.
	 * m_bClearCamConn first drops every camera.
	 */
	private void createP2PDevIfCamExist() {
		log("createP2PDevIfCamExist()");

		if (m_bClearCamConn) {
			disconnAllIPCams();
			ms_devs.clear();
			m_bClearCamConn = false;
		}

		int itemN = mItemsList.size();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < itemN; i++) {

			
			ItemModel model = mItemsList.get(i);

			if ("JSW-Camera-0001".equals(model.fullmodelno)) {

				int index = getCameraIndexFromDid(model.did);

				if (-1 != index) {

					P2PDev existCam = ms_devs.get(index);

					existCam.setCam_name(model.name);

					log("camera exist: " + existCam.getCam_name() + ","
							+ existCam.getDev_id1());

					// Only a changed password forces a reconnect; a new name alone only renames
					// the camera.
					if (!model.password.equals(existCam.getView_pwd())) {
						log("password changed! re-connect");
						if (existCam.isConnected())
							existCam.stopConn(true);

						existCam.setView_pwd(model.password);
						existCam.startConn(0);
					} else {
						log("password is same.");
					}

				} else {

					P2PDev came = new P2PDev();
					came.setCam_name(model.name);
					came.setDev_id1(model.did);
					came.setView_pwd(model.password);
					came.assembleUID();
					came.regAVListener(this);
					came.regRecvIOCtrlListener(this);
					ms_devs.add(came);
					// The startConn argument grows with the item's position, so the third item
					// passes 200.
					came.startConn(i * 100);

					came.m_bEnterLiveView = false;

					log("new camera. name = " + came.getCam_name()
							+ ", did = " + came.getDev_id1() + ", pwd = "
							+ came.getView_pwd());

				}
			}
		}

	}
	
	/**
	 * Stops the camera's listeners and connection; the object stays in ms_devs until
	 * deleteP2PDevFromDid removes it.
	 */
	private void stopP2PCamConn(String did) {
		log("stopP2PCamConn(). did = " + did);

		if (did != null && did.length() > 0) {

			P2PDev cam = getP2PDevFromDid(did);

			cam.unregAVListener(this);
			cam.unregRecvIOCtrlListener(this);

			if (cam.isConnected())
				cam.stopConn(false);
		}
	}

	/**
	 * Always opens the lock setup screen; its result only shows a toast in onActivityResult.
	 */
	private void checkPinlockSetup() {
		log("checkPinlockSetup()");
		if (!mGesturePwExist)
			log("create new Pinlock");
		else
			log("update Pinlock");
		
		Intent intent = new Intent(WHS.this, LockSetupActivity.class);
		startActivityForResult(intent,
				ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
	}

	/**
	 * Only the stored text "yes" counts as enabled; a missing key reads as "no".
	 */
	private boolean isPINLockEnabled() {
		log("isPINLockEnabled");
		boolean enabled = false;
		SharedPreferences sp = getSharedPreferences("gateway",
				MODE_PRIVATE);
		String yesno = sp.getString("pinlock_enable", "no");

		if ("yes".equals(yesno))
			enabled = true;

		log("enabled = " + enabled);
		return enabled;
	}
	
	public String getPINLockEnabled() {
		log("getPINLockEnabled()");
		SharedPreferences sp = getSharedPreferences("gateway",
				MODE_PRIVATE);
		return sp.getString("pinlock_enable", "no");
	}

	/**
	 * Saves only while a gateway is running and returns fail otherwise. Any text is stored, but
	 * only "yes" turns mPinlockEnabled on.
	 */
	public String setPINLockEnabled(String yesno) {
		log("setPINLockEnabled(). yesno = " + yesno);
		String ret = "fail";
		if (mP2PGwRunning != null) {
			SharedPreferences sp = getSharedPreferences("gateway",
					MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putString("pinlock_enable", yesno);
			edit.commit();
			
			ret = "success";
			mPinlockEnabled = isPINLockEnabled();
		}
		return ret;
	}
	
	public String getAdvanceMode() {
		log("getAdvanceMode()");
		SharedPreferences sp = getSharedPreferences("gateway",
				MODE_PRIVATE);
		return sp.getString("advance_mode_enable", "false");
	}
	/**
	 * "yes", in any case, stores "true"; anything else stores "false". Like the pin lock, it needs
	 * a running gateway.
	 */
	public String setAdvanceMode(String yesno) {
		log("setAdvanceMode(). yesno = " + yesno);
		String ret = "fail";
		if (mP2PGwRunning != null) {
			SharedPreferences sp = getSharedPreferences("gateway",
					MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			if (yesno.equalsIgnoreCase("yes")) {
				edit.putString("advance_mode_enable", "true");
			} else {
				edit.putString("advance_mode_enable", "false");
			}
			edit.commit();
			
			ret = "success";
		}
		return ret;
	}
	
	public String getApkVersion()
	{
		return StarxPackgeUtil.getVerName(this, this.getPackageName());
	}

	/**
	 * obj is JSON with a boolean enable. It is stored as yes or no and, unlike setPINLockEnabled,
	 * needs no gateway.
	 */
	private void changePinlockState(Message msg) {
		log("changePinlockState(). ");
		JSONObject jObj;
		try {
			jObj = new JSONObject((String) msg.obj);
			Boolean enable = jObj.getBoolean("enable");
			log("enable = "+enable);
			SharedPreferences sp = getSharedPreferences("gateway",
					MODE_PRIVATE);
			sp.edit().putString("pinlock_enable", enable ? "yes" : "no").commit();
			mPinlockEnabled = enable;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * With no saved pattern the user is offered the setup; otherwise the checks go on to step 2.
     */
    private void checkStep1GestruePw(){
		log("checkStep1GestruePw()");
		if( mGesturePwExist == false ){
			beginGestruePasswdSetup();
		}else{
			mStep = 2;
			updateCheckStep();
		}
	}

	/**
	 * True when a pattern is stored under lock_key; decoding it here only prints it to the log.
	 */
	private boolean isGesturePwExist(){
		boolean exist = false;
		log("isGesturePwExist()");
        SharedPreferences pref = getSharedPreferences("gestrue_lock",
				MODE_PRIVATE);		
		String patternString = pref.getString("lock_key",
                null);
        
        if (patternString != null) {
			exist = true;
            List<LockPatternView.Cell> lockPattern;
            lockPattern = LockPatternView.stringToPattern(patternString);
            LockPatternView.printPattern(lockPattern);
        }
		return exist;
	}

	/**
	 * Yes opens the setup screen, whose result does not move mStep; Cancel goes on to step 2.
	 */
	private void beginGestruePasswdSetup(){
		log("beginGestruePasswdSetup()");
		new AlertDialog.Builder(WHS.this)
		.setTitle(getString(R.string.Alert))
		.setMessage(getString(R.string.Setup_PIN_Lock_now))
		.setPositiveButton(getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(WHS.this,
								LockSetupActivity.class);
						startActivityForResult(intent,
								ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP);
					}
				})
		.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mStep = 2;
						updateCheckStep();
					}
				}).setCancelable(false).show();
	}

	/**
	 * When AES key setup is off the checks finish at step 5. When it is on, the user is offered a
	 * key setup if none is stored for the running gateway, which must be non-null here.
	 */
	private void checkStep2AesKeySetup(){
		log("checkStep2AesKeySetup()");
		if( true == gEableAESKeySetup)
		{
			if (getAesKey(mP2PGwRunning.mGatewayDID) == null) {
				beginAESKeySetup();
			}else {
				mStep = 3;
				updateCheckStep();
			}
		}
		else
		{
			mStep = 5;
			updateCheckStep();
		}
		

	}
	
	/**
	 * Reads the <did>_saved flag, which handleGatewaySaveAesKeyRsp sets once the gateway confirms
	 * the key.
	 */
	private boolean isDeviceSavedAESKey(String did){
		log("isDeviceSavedAESKey()");
		SharedPreferences pref;
		pref = getSharedPreferences("aes", MODE_PRIVATE);
		return pref.getBoolean(did+"_saved", false);
	}

	/**
	 * With GATEWAY_SHARE_AESKEY one key under aes_key serves every gateway; otherwise each gateway
	 * uses <did>_key. Returns null when none is stored.
	 */
	private String getAesKey(String did){
		log("getAesKey() did = "+did);
		SharedPreferences pref;
		pref = getSharedPreferences("aes", MODE_PRIVATE);
		String key;
		if(true == AESKeySetup.GATEWAY_SHARE_AESKEY)
		{
			key = pref.getString("aes_key", null);
		}
		else
		{
			key = pref.getString(did+"_key", null);
		}
		return key;
	}

	/**
	 * Yes opens AESKeySetup for the running gateway's DID, whose result sends the checks to step
	 * 3; Cancel finishes them.
	 */
	private void beginAESKeySetup(){
		log("beginAESKeySetup()");
		new AlertDialog.Builder(WHS.this)
		.setTitle(getString(R.string.Alert))
		.setMessage(getString(R.string.Setup_Encryption_Key_now))
		.setPositiveButton(getString(R.string.btn_yes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent(WHS.this,
								AESKeySetup.class);
						if( mP2PGwRunning != null ){
							intent.putExtra("did", mP2PGwRunning.mGatewayDID);
						}
						startActivityForResult(intent,
								ACTIVITY_REQUEST_CODE_AESKEY_SETUP);
					}
				})
		.setNegativeButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mStep = 5;
						updateCheckStep();
					}
				}).setCancelable(false).show();
	}

	/**
	 * Sends the key only when it exists, has AESUtils.AES_KEY_LENGTH characters and is not yet
	 * confirmed; the answer arrives as MSG_GATEWAY_SAVE_AESKEY_RSP. Otherwise the checks finish.
	 * If the gateway is not authenticated nothing is sent and mStep stays 3.
	 */
	private void checkStep3DeviceSavedAesKey(){
		log("checkStep3DeviceSavedAesKey()");
		String aesKey = getAesKey(mP2PGwRunning.mGatewayDID);
		if( aesKey == null || 
				AESUtils.AES_KEY_LENGTH != aesKey.length() ||
				isDeviceSavedAESKey(mP2PGwRunning.mGatewayDID) ){
			mStep = 5;
			updateCheckStep();
		}else{
			if( mP2PGwRunning != null && mP2PGwRunning.isAuth ){
				String aesStr = String.format("{\"callid\":\"123456\"," +
						"\"method\":\"saveAESKey\"," +
						"\"param\":{\"aeskey\":\"%s\"},\"option\":{}}", getAesKey(mP2PGwRunning.mGatewayDID));
				mP2PGwRunning.sendUserAesKey(aesStr);
			}
		}
	}

	/**
	 * Marks the key as saved only when saved is "yes" and the key the gateway sent back equals the
	 * stored one. Whatever happens, the checks finish at step 5.
	 */
	private void handleGatewaySaveAesKeyRsp(Message msg){
		log("handleGatewaySaveAesKeyRsp()");
		String rspStr = (String) msg.obj;
		log("rspStr = " + rspStr);
		JSONObject jObj;
		try {
			jObj = new JSONObject(rspStr);
			String res = jObj.getJSONObject("result").getString("saved");
			String rspAesKey = jObj.getJSONObject("result").getString("aeskey");
			String myAesKey = getAesKey(mP2PGwRunning.mGatewayDID);
			if( res == null || rspAesKey == null || myAesKey == null ){
				return;
			}
			if( "yes".equals(res) && myAesKey.equals(rspAesKey) ){
				SharedPreferences sp = getSharedPreferences("aes", MODE_PRIVATE);
				sp.edit().putBoolean(mP2PGwRunning.mGatewayDID+"_saved", true).commit();
				log("gate has saved my AES Key. it will be invalid when nect connect to gateway!!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mStep = 5;
		updateCheckStep();
	}

	/**
	 * Returns an empty string while no gateway is running.
	 */
	public String getConnectGatewayDID() {
		return mP2PGwRunning != null ? mP2PGwRunning.mGatewayDID : "";
	}
	
	public String getConnectGatewayVersion()
	{
		return gatewayCurVersion;
	}


	private void checkGatewayUpgrade() {
		log("checkGatewayUpgrade() mGatewayUpgradeCheck = " + mGatewayUpgradeCheck);
		// While a check is running, a second request only shows a notice. The flag is cleared on
		// user exit, download error, a JSON error or a rejection in the gateway reply, or either
		// dialog button.
		if (true == mGatewayUpgradeCheck) {
			toast(R.string.gateway_upgrade_check);

			//Update on firmware update label for user			
			callJSFunction("update_firemware_status_label", getString(R.string.gateway_upgrade_check) , null);
		} else {
			// For a version like V3.1.2 the text before the first dot is V3; dropping its first
			// character gives 3, which selects the V3 server. Any other result, or an exception
			// such as an empty version, uses the default server.
			String curVerName = gatewayCurVersion;
			log("gateway curVer = " + gatewayCurVersion);
			if (gatewayCurVersion != null) {
				mGatewayUpgradeCheck = true;
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
					// When the firmware has been downloaded, the new version goes to the main
					// thread so that the gateway is asked to accept it.
					@Override
					public void onDownloadFinish(String newVersion) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ;
						msg.obj = newVersion;
						msg.sendToTarget();
					}					
				};
				
				String gatewayGeneration = null;
				try {
					gatewayGeneration = gatewayCurVersion.split("\\.")[0].substring(1);
				} catch(Exception e){
					Log.w(TAG, "WHS> FW Version format error " + gatewayCurVersion);
				}
				
				mGatewayUpgrade = new StarxCheckGatewayUpgrade(this, getApplicationContext(),
						"3".equals(gatewayGeneration)?UPGRADE_SERVER_URL_V3:UPGRADE_SERVER_URL, 
						"gateway_version.json", "gateway.zip", curVerName);
				mGatewayUpgrade.setListenre(mGwDlListener);
				mGatewayUpgrade.startCheckUpgrade();
			}else{
				toast(R.string.can_not_get_gateway_version);
				
				//Update on firmware update label for user
				callJSFunction("update_firemware_status_label", getString(R.string.can_not_get_gateway_version) , null);
				
				final String why = "can not find current version.";
				callJSFunction("native_gateway_firmware_updates", "Fail", why);				
			}			
		}
	}

	private void checkGatewayUpgradeExit(Message msg) {
		log("checkGatewayUpgradeExit()");
		String why = (String) msg.obj;
		exitGatewayUpgradeByUser(why);		
	}

	/**
	 * textString may be a string-resource name; when one matches, its text replaces it. The label
	 * and the failure callback both get the final text, and the running flag is cleared.
	 */
	private void exitGatewayUpgradeByUser(String textString) {
		mGatewayUpgradeCheck = false;
		//Update on firmware update label for user
		int stringID = getApplicationContext().getResources().getIdentifier(textString,  "string", getPackageName());
		if(stringID != 0){
			textString = getApplicationContext().getString(stringID);
		}
		callJSFunction("update_firemware_status_label",  textString , null);
		
		callJSFunction("native_gateway_firmware_updates", "Fail", textString);
	}

	/**
	 * Like checkGatewayUpgrade, but it reads the version saved under the gateway's DID by
	 * SaveDeviceItemsThread, always uses the default server, and finishes the checks when no
	 * version is stored.
	 */
	private void checkStep4GatewayUpgrade() {
		log("checkStep4GatewayUpgrade()");
		if (true == mGatewayUpgradeCheck) {
			mStep = 5;
			updateCheckStep();
		} else {
			mGatewayUpgradeCheck = true;
			SharedPreferences preferences = getSharedPreferences(
					"gateway", Context.MODE_PRIVATE);
			String curVerName = preferences.getString(
					mP2PGwRunning.mGatewayDID, null);
			log("gateway curVer = " + curVerName);
			
			if (curVerName != null) {
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
					
					@Override
					public void onDownloadFinish(String newVersion) {
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SEND_UPGRADECMD_TO_GATEWAY_REQ;
						msg.obj = newVersion;
						msg.sendToTarget();
					}					
				};
			
			
			mGatewayUpgrade = new StarxCheckGatewayUpgrade(this,
					this.getApplicationContext(), UPGRADE_SERVER_URL,
					"gateway_version.json", "gateway.zip", curVerName);
			mGatewayUpgrade.setListenre(mGwDlListener);
			mGatewayUpgrade.startCheckUpgrade();
			}else{
				mGatewayUpgradeCheck = false;
				mStep = 5;
				updateCheckStep();
			}
		}
	}

	
	

	/**
	 * Needs the downloaded WHS/gateway.zip and an authenticated gateway, or the checks finish. It
	 * sends the file's size, its MD5 and the new version; the gateway's answer comes back as
	 * MSG_SEND_UPGRADECMD_TO_GATEWAY_RSP. If md5sum returns null nothing is sent and
	 * mGatewayUpgradeCheck stays set.
	 */
	private void sendUpgradeCmd2GatewayReq(Message msg) {
		Log.e("firmware update","sendUpgradeCmd2GatewayReq");
		String path = StarxFileHandler.getSDRootPath() + "/WHS/gateway.zip";
		boolean b = StarxFileHandler.fileIsExists(path);
		if(b == false || mP2PGwRunning == null || mP2PGwRunning.isAuth == false)
		{
			mStep = 5;
			updateCheckStep();
		}
		else
		{
			long size = StarxFileHandler.getFileSizes(path);
			String md5 = StarxFileHandler.md5sum(path);
			if (md5 != null) {
				mP2PGwRunning.sendUpgradeRequest(size, md5, (String)msg.obj);
			}
		}	
	}

	/**
	 * accept uploads the firmware on a worker thread; reject clears the flag and tells the user.
	 * Any other value leaves the flag set.
	 */
	private void handleSendUpgradeCmd2GatewayRsp(Message msg) {
		log("handleSendUpgradeCmd2GatewayRsp");
		String rspStr = (String) msg.obj;
		log("rspStr = " + rspStr);
		try {
			JSONObject root = new JSONObject(rspStr);
			String res = root.getString("upgrade");
			log("res = " + res);
			if (res != null) {
				if ("accept".equals(res)) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							mP2PGwRunning
									.sendUpgradeFirmware(StarxFileHandler
											.getSDRootPath() + "/WHS/gateway.zip");
						}
					}).start();
				} else if ("reject".equals(res)) {
					mGatewayUpgradeCheck = false;
					toast(R.string.gateway_reject_upgrade);
					
					//Change firmware update label for user
					callJSFunction("update_firemware_status_label", getString(R.string.gateway_reject_upgrade) , null);
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			mGatewayUpgradeCheck = false;
		}
	}

	/**
	 * The negative button has the Yes label and starts the upgrade, then shows the reboot
	 * progress; the positive button has the Cancel label and declines. Both clear
	 * mGatewayUpgradeCheck.
	 */
	private void handleGatewayDownloadComplete() {
		log("handleGatewayUpgradeComplete()");
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.Gateway_update_in_progress))
				.setIcon(android.R.drawable.ic_dialog_info)
				
				.setMessage(getString(R.string.Gateway_will_reboot_and_beep_twice))
				.setNegativeButton(getString(R.string.btn_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mP2PGwRunning.sendStartUpgradeCmd("yes");
								mGatewayUpgradeCheck = false;
								
								showProgressViewForFirmwareUpdate();
							}
						})
				.setPositiveButton(getString(R.string.btn_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								mP2PGwRunning.sendStartUpgradeCmd("no");
								mGatewayUpgradeCheck = false;
							}
						}).setCancelable(false).show();
	}
	
	private void showProgressViewForFirmwareUpdate(){
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.start_to_upgrade_firmware);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMessage(getResources().getString(R.string.tips_waiting));
		mProgressDialog.show();
		updateProgressViewForFirmwareUpdate();
	}
	
	/**
	 * Ticks once a second for FW_UPDATE_REBOOT_TIME_INTERVAL seconds, showing 100 - remaining *
	 * 100 / total percent. With an interval of 120, after 30 ticks 90 remain and the bar shows 25
	 * %. It stops when the count reaches 0 or the dialog is no longer showing.
	 */
	private void updateProgressViewForFirmwareUpdate(){
		
		countDownCurrentIndex = ProjectDefineValue.FW_UPDATE_REBOOT_TIME_INTERVAL;
		updateFwHandler = new Handler();
		updateFwRunnable = new Runnable() {
			public void run() {
				Log.e("updateFwHandler", "Calls");
				if (mProgressDialog.isShowing() == false) {
					if (updateFwHandler != null && updateFwRunnable != null) {
						updateFwHandler.removeCallbacks(updateFwRunnable);
						updateFwHandler = null;
						updateFwRunnable = null;
						mProgressDialog = null;
					}
				} else {
					if (countDownCurrentIndex <= 0) {
						// countdown finished, dismiss the progressDialog
						if (mProgressDialog != null
								&& mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						if (updateFwHandler != null && updateFwRunnable != null) {
							updateFwHandler.removeCallbacks(updateFwRunnable);
							updateFwHandler = null;
							updateFwRunnable = null;
						}
					} else {
						countDownCurrentIndex--;
						int percent = 100 - (countDownCurrentIndex * 100 / ProjectDefineValue.FW_UPDATE_REBOOT_TIME_INTERVAL);
						mProgressDialog.setProgress(percent);
						updateFwHandler.postDelayed(updateFwRunnable, 1000L);
					}
				}
			}
		};
		updateFwHandler.postDelayed(updateFwRunnable,
				1000L);		
	}

	private void handleGatewayDownloadError() {
		log("handleGatewayDownloadError()");
		mGatewayUpgradeCheck = false;
		toast(R.string.gateway_download_firmware_error);
		
		//Change firmware label to user
		callJSFunction("update_firemware_status_label", getString(R.string.gateway_download_firmware_error) , null);
		
	}


	/**
	 * Disconnects the running gateway and every camera and tells the page to log out, but leaves
	 * the activity and the P2P library running.
	 */
	public void fullExitApp() {
		log("fullExitApp()");
		if (mP2PGwRunning != null) {
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			P2PGateway gw = getP2PGatewayFromDid(mP2PGwRunning.mGatewayDID);
			if (gw != null) {
				gw.clearP2pCount();
			}
			mP2PGwRunning = null;
		}
		disconnAllIPCams();
		
		//Logout gateway
		callJSFunction("logout_gateway", null, null);
		
	}
		
	/**
	 * Same as fullExitApp, then shuts the P2P library down and finishes the activity.
	 */
	public void fullExitAppByMenuKey() {
		log("fullExitAppByMenuKey()");
		if (mP2PGwRunning != null) {
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			P2PGateway gw = getP2PGatewayFromDid(mP2PGwRunning.mGatewayDID);
			if (gw != null) {
				gw.clearP2pCount();
			}
			mP2PGwRunning = null;
		}
		disconnAllIPCams();
		P2PDev.deinitAll();
		
		//logout gateway
		callJSFunction("logout_gateway", null, null);
		
		finish();			
	}


	/**
	 * Stops every camera connection and empties ms_devs, so the cameras must be rebuilt from the
	 * next device tree.
	 */
	public void disconnAllIPCams() {
		log("disconnAllIPCams");
		if (ms_devs != null && ms_devs.size() != 0) {
			for (int i = 0; i < ms_devs.size(); i++) {
				P2PDev cam = ms_devs.get(i);
				cam.unregAVListener(this);
				cam.unregRecvIOCtrlListener(this);
				if (cam.isConnected() == true) {
					cam.stopConn(true);
				}				
			}
			ms_devs.clear();
		}
		
	}

	private static void log(String str) {
		Log.v(TAG, "WHS> " + str);
	}

	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Static so static helpers can show toasts; it depends on main_global_context being set in
	 * onCreate.
	 */
	private static void toast(int resID){
		String str = main_global_context.getString(resID);
		Toast.makeText(main_global_context, str , Toast.LENGTH_SHORT).show();
	}

	@Override
	public void updateVFrame(Bitmap bmp, Object usr) {
	}
	private void printTimestamp(String func, int id){
		SimpleDateFormat   formatter   =   new   SimpleDateFormat   ("HH:mm:ss");     
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		Log.v("devlog","=====> function:" + func + ", id = " + id + ", time = " + str);
	}

	/**
	 * obj is JSON with t (seconds) and id (item id). The id is mapped to a camera DID through
	 * mItemsList and the recording is opened; an unknown id is only logged.
	 */
	private void showCameraEventList(Message msg){
		if(msg == null){
			toast(R.string.parameter_error);
		}else{
			log("camera_list params = " + msg.obj);
			try {
				JSONObject root = new JSONObject((String) msg.obj);
				String time = root.getString("t");
				String id = root.getString("id");
				String did = getCameraDidFromId(id);
				log("did = " + did);
				if(did != null){
					showCameraEventActivity(did, 0, time);
				}else{
					log("invalid camera id!");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the record request with utctime in milliseconds: t 1700000000 gives utctime
	 * 1700000000000.
	 */
	private void showCameraEventActivity(String did, int index, String time){
		log("showCameraEventActivity(). did = " + did + ", index = " + index + ", time = " + time);
		open_camera_record(mHandler.obtainMessage(MSG_OPEN_CAMERA_RECORD, String.format("{\"id\":\"%s\",\"did\":\"%s\",\"utctime\":\"%s\",\"t\":\"%s\"}",
				getCameraIdFromDid(did), did, Long.parseLong(time) * 1000, time)));
	}
	
	///////////////////////////////////////////////////////////////////////////
	///*********** Camera Event list ***********///
	
	private void clearDelCamEventsData(){
		// Returns the delete state to idle so a new delete request is accepted.
		bIsDelingCamEvent = false;
		mCamEventDelTotal = -1;
		mCamEventDelIndex = -1;
		mCamDelEventList = null;
		mCamEventDelThread = null;
	}
	
	/**
	 * Reads event_del, an array of {utctime, id, did}, into mCamDelEventList and sets total and
	 * index. A JSON error part way through is left to the caller, which clears the state.
	 */
	private void initDelCamEventData(JSONObject obj) throws JSONException{
		bIsDelingCamEvent = true;
		mCamDelEventList = new ArrayList<CamEventInfo>();
		JSONArray jArr = obj.getJSONArray("event_del");
		int len = jArr.length();
		for(int i = 0; i < len; i++){
			JSONObject oneObj = jArr.getJSONObject(i);
			CamEventInfo evt = new CamEventInfo( 	oneObj.getLong("utctime"), 
												oneObj.getString("id"),
												oneObj.getString("did"));
			mCamDelEventList.add(evt);		
		}
		mCamEventDelTotal = mCamDelEventList.size();
		mCamEventDelIndex = 0;
	}
	
	/**
	 * Ignores the request while a delete is running or when there are no cameras; otherwise the
	 * worker sends the remove requests.
	 */
	private void beginDeleteCameraEventList(Message msg){
		log("beginDeleteCameraEventList()");
		if(msg == null){		
			toast(R.string.parameter_error);
		}else{
			log("params = " + msg.obj);		
			if(true == bIsDelingCamEvent){	
				
				//Deleting in progress, ignore repeated requests
				log("deleting eventlist");
				
			}else if(null == ms_devs || ms_devs.size() == 0){
				
				//There are no cameras to delete events from
				log("no cameras");
				
			}else{
				try {
					JSONObject obj = new JSONObject((String) msg.obj);
					initDelCamEventData(obj);					
					new Thread(new DelCamsEventListRunnable()).start();
				}catch (JSONException e) {
					e.printStackTrace();
					clearDelCamEventsData();
				}		
			}
		}
		
	}
	
	/**
	 * The index counts sent requests, so the state is cleared by the first remove reply that
	 * arrives after the last request was sent.
	 */
	private void handleDelEventlistResp(){
		log("handleDelEventlistResp(). total = " + mCamEventDelTotal + ", currIndex = " + mCamEventDelIndex);
		
		if (mCamEventDelIndex >= mCamEventDelTotal) {
			log("delete camera event list finish!");
			clearDelCamEventsData();
		}
	}
	

	
	/**
	 * Resets the fetch state and empties both lists, so results from a previous search are not
	 * mixed into the next one.
	 */
	private void clearGetCamEventsData(){
		bIsGettingCamEvent = false;
		if(mCamEventDateStart != null) mCamEventDateStart = null;
		if(mCamEventDateStop != null) mCamEventDateStop = null;
		if(mCamEventGetThread != null) mCamEventGetThread = null;
		
		mCamEventDIDList.clear();
		mCamEventList.clear();						
		System.gc();	
	}
	
	/**
	 * Only cameras connected at this moment are queried; the range is stored as Dates in epoch
	 * milliseconds.
	 */
	private void initGetamEventData(long start, long end){
		bIsGettingCamEvent = true;
		mCamEventDateStart = new Date(start);
		mCamEventDateStop = new Date(end);
		
		mCamEventDIDList.clear();
		mCamEventList.clear();	
		
		if(ms_devs != null){
			int num = ms_devs.size();
		
			for(int i = 0; i < num; i++){
				P2PDev cam = ms_devs.get(i);
				if(cam.isConnected()){				
					mCamEventDIDList.add(cam);
				}
			}		
		}
	}
	
	/**
	 * A DID beginning with AH, in any case, marks a DWH camera, which is asked for channels 0 to 3
	 * one after another. The DID must have at least two characters.
	 */
	public boolean checkDidIsDWH(String did){
		if(did.subSequence(0, 2).toString().toUpperCase().equals("AH"))
			return true;
		else
			return false;
	}	
	
	/**
	 * start and end are epoch milliseconds; 0 for either is rejected. It returns waiting and
	 * delivers the result later through native_ipc_eventlist, starting at camera 0, channel 0.
	 */
	public String beginGetAllCamEventlist(long start, long end) {
		String errorStr;
		if(0L == start || 0L == end){
			errorStr = "paramter error";
		}else if(null == ms_devs || ms_devs.size() == 0){
			errorStr = "no cameras";
			Log.e("beginAllCamEventlist()", errorStr);
		}else{
			mCurrentSearchEventCameraIndex = 0;
			mCurrentSearchEventCameraChannel = 0;
			clearGetCamEventsData();
			initGetamEventData(start, end);
			getNextCamEventlist();			
			errorStr = "waiting";
		}
		return errorStr;
	}

	/**
	 * get camera event list
	 */
	private void getNextCamEventlist() {
		Log.e("getNextCamEventlist()", "mCurrentSearchEventCameraIndex = " + mCurrentSearchEventCameraIndex);
		
		// An index equal to the list size means every camera is done; an empty list of connected
		// cameras finishes at once with [].
		if(mCurrentSearchEventCameraIndex == mCamEventDIDList.size()){
			log("get all cameras event list finished!");
			printAllCamEventList();
			
			try{
				String jsonStr = buildCamEventlist2JsonStr();
				log("jsonStr = " + jsonStr);
				callJSFunction("native_ipc_eventlist", "CameraEventList", jsonStr != null ? jsonStr : "[]");
			}catch(JSONException e1) {
				e1.printStackTrace();
			}			
			bIsGettingCamEvent = false;
		}else if(mCurrentSearchEventCameraIndex <= mCamEventDIDList.size()){
			// Counters restart for each camera and channel, because every request gets its own
			// total.
			eventTotalCount = 0;
			eventHasSendCount = 0;
			new Thread(new GetCamsEventListRunnable(mCamEventDIDList.get(mCurrentSearchEventCameraIndex))).start();
		}
	}

	@Override
	public void updateAVInfo2(int type, Object obj, int index, int state) {
	}


	/**
	 * Head of 12 bytes: int index at 0, int total at 4, count byte at 10, UTC flag at 11. It is
	 * followed by count records of 12 bytes each: an Ex_DayTime_t time, an event byte at +8 and a
	 * status byte at +9; with a count of 2, records start at 12 and 24. When the running count
	 * reaches the total, the chain advances.
	 */
	private void handleGetEventlistResp(P2PDev camera, byte[] data) {
		String did = camera.getDev_id1();
		String id = getCameraIdFromDid(camera.getDev_id1());
		String name = getCameraNameFromDid(camera.getDev_id1());

		int nLEN_HEAD = 12;
		if(data != null && data.length >= nLEN_HEAD) {
			int camIndex = Packet.byteArrayToInt_Little(data, 0);
			int totalEvent = Packet.byteArrayToInt_Little(data, 4);   
			byte eventPage = data[9];
			int cnt = data[10]; 
			boolean isUtc = (0x01 == (0xFF & data[11]));
			// the events arrive in several responses; count them until the total is reached.
			eventTotalCount = totalEvent;
			eventHasSendCount += cnt; 

			if(cnt > 0) {
				int j = 0;
				int pos = nLEN_HEAD;
				for(j = 0; j < cnt; j++) {
					if(j*nLEN_HEAD+pos+10 > data.length) {
						log("date length error. ");
						break;
					}
					byte tCur[] = new byte[Ex_DayTime_t.LEN_HEAD];
					System.arraycopy(data, j*nLEN_HEAD+pos, tCur, 0, tCur.length);
					Ex_DayTime_t time = new Ex_DayTime_t(tCur);
					// Calendar months run from 0 to 11, while the camera sends 1 to 12.
					time.month = time.month - 1;  //set month from 1-12 to 0-11

					byte event = data[j*nLEN_HEAD+pos+8];
					byte status = data[j*nLEN_HEAD+pos+9];
					
					String szTime = "======> cam:"+camIndex+", event:"+event+", status: "+status+" -> "+time.year+"/"+time.month+"/"+time.day+" "+time.hour+":"+time.minute+":"+time.second+") ";
					log(szTime);		
					
					CamEventInfo evt = new CamEventInfo(camIndex, event, time.getTimeInMillis(isUtc), status, id, did, name);
					mCamEventList.add(evt);
				}
			}
		} else {
			log("date length error. ");
		}
		
		// If the counts never match, the worker's timeout advances the chain instead.
		if(eventTotalCount == eventHasSendCount) {
			if(checkDidIsDWH(camera.getDev_id1())) {
				if(this.mCurrentSearchEventCameraChannel == 3) {
					this.mCurrentSearchEventCameraIndex++;
					this.mCurrentSearchEventCameraChannel = 0;
				} else {
					this.mCurrentSearchEventCameraChannel++;
				}
			} else {
				this.mCurrentSearchEventCameraIndex++;
			}
			
			this.getNextCamEventlist();
		}
	}

	/**
	 * Ignores a timeout for a pair that has already moved on. Otherwise it skips to the next
	 * camera at channel 0, even if a DWH camera has channels left.
	 */
	private void handleP2PCamEventlistErrorDid(Message msg) {
		log("handleP2PCamEventlistErrorDid()");

		String did = (String)msg.obj;
		log("did = " + did);
		if (msg.arg1 != mCurrentSearchEventCameraIndex || msg.arg2 != mCurrentSearchEventCameraChannel)
			return;
		mCurrentSearchEventCameraIndex++;
		mCurrentSearchEventCameraChannel = 0;
		this.getNextCamEventlist();
	}
	
	/**
	 * Each event becomes {t: seconds, source: {id, did, name, utctime in milliseconds}}; utcTime
	 * 1700000000123 gives t 1700000000. Returns null when there are no events, and the caller then
	 * sends [].
	 */
	private String buildCamEventlist2JsonStr() throws JSONException {
		String res = null;

		log("buildCamEventlist2JsonStr");
		if(mCamEventList == null || mCamEventList.size() < 1) {
			return res;
		}
		
		JSONArray jArray = new JSONArray();
		int size = mCamEventList.size();
		for(int i = 0; i < size; i++) {
			CamEventInfo evt = mCamEventList.get(i);
			//======================================
			JSONObject objSrc = new JSONObject();
			objSrc.put("id", evt.id);
			objSrc.put("did", evt.did);
			objSrc.put("name", evt.name);
			objSrc.put("utctime", evt.utcTime);
			//===========================================	
			JSONObject objEvent = new JSONObject();
			objEvent.put("t", evt.utcTime/1000);
			objEvent.put("source", objSrc);
			//==========================================
			jArray.put(objEvent);
		}
		
		res = jArray.toString();
		return res;
	}
	
	private void printAllCamEventList() {
		log("printAllCamEventList");

		if(mCamEventList == null || mCamEventList.size() < 1) return;
		
		int size = mCamEventList.size();
		for(int i = 0; i < size; i++) {
			CamEventInfo info = mCamEventList.get(i);
			log(i + ":" + info.toString());
		}
	}	

	/**
	 * Connection-state callback from P2PDev. A readable state goes to the page through the handler
	 * 10 ms later. A closed session while not logged out stops the connection and reconnects at
	 * once only while the status page is shown.
	 */
	@Override
	public void updateAVInfo(int codeInfo, Object obj, int errCode, int intValue) {
		P2PDev obj1 = (P2PDev)obj;
		P2PDev cam = getP2PDevFromDid(obj1.getDev_id1());
		
		if(cam != null) 
		{
			String state = cam.getP2PDevStateStr(codeInfo, errCode);
			if(state != null) {
				String name = getCameraNameFromDid(cam.getDev_id1());
				log( name+":"+state);
				String camId = getCameraIdFromDid(cam.getDev_id1());
				if(camId == null) {
					log("something is error!");
					return;
				}
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_P2P_CAMERA_STATE_CHAGNE;
				msg.obj = String.format("{\"id\":\"%s\",\"did\":\"%s\",\"state\":\"%s\",\"code\":\"%s\"}", camId, cam.getDev_id1(), state, String.valueOf(codeInfo));
				mHandler.sendMessageDelayed(msg, 10);
			}
			
			if(P2PDev.CONN_INFO_SESSION_CLOSED == codeInfo && !m_bLogout) {	
				// try to reconnect.
				cam.stopConn(true);   //stop this connection.
				if(isEnteringStatusPage) {
					cam.startConn(0);
				}
			}
		}
	}

	@Override
	public void onRecvIOCtrlData(int ioType, Object obj, byte[] data) {
		log("WHS - onRecvIOCtrlData(). codeInfo = " + ioType);
		
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_P2P_CAMERA_IOCTRL_DATA;
        msg.arg1 = ioType;
        msg.obj = obj;       
        if(null != data) 
        {
            Bundle bundle= new Bundle();
		    bundle.putByteArray("data", data);
		    msg.setData(bundle);									    	             
		    if ( ioType == 8 
		       ) {
	    		handleP2PCamRecord(ioType, data);
	    		return;
		    }   
        }
        
        mHandler.sendMessage(msg);
		
	}
	
	/**
	 * Returns true for commands 15, 16, 19 and 20; command 20 sets eventDownloadFinish, which the
	 * download poller then reports. 240, 241 and 255 only log that playback is not supported.
	 */
	private boolean handleP2PCamRecord(int ioType, byte[] data) {
		boolean handled = false;
		if(data.length >= Ex_IOCTRLPlayRecordResp.LEN_HEAD) {
			
			Ex_IOCTRLPlayRecordResp stPlayResp = new Ex_IOCTRLPlayRecordResp(data, 0);
			DebugLog.v(TAG, "handleP2PCamRecord(): codeInfo="+ioType);
			
			switch(stPlayResp.getCmd()) {
		    	case 15: 		    		
		    		handled = true;
		    		break;
		    		
		    	case 16: 	    		
		    		handled = true;
		    		break;
		    		
		    	case 19:     		
		    		handled = true;
		    		break;
		    
		        case 20:		        	
		        	eventDownloadFinish = true;
		            handled = true;		        	
		            break;
		        case 240:		        	
		        	DebugLog.w(TAG, "handleP2PCamRecord(): Not support for Playback!");
		        	break;		        	
		        case 241:		        	
		        	DebugLog.w(TAG, "handleP2PCamRecord(): Not support for Playback!");
		        	break;		        	
		        case 255:		        	
		        	DebugLog.w(TAG, "handleP2PCamRecord(): Not support for Playback!");
		        	break;
		               
		        default:		        	
		        	break;
			}
		}
		return handled;
	}
	
	public void handleP2PCamAVInfoData(Message msg) {
		log("handleP2PCamAVInfoData()");

	}

	public void handleP2PCamAVInfo2Data(Message msg) {
		log("handleP2PCamAVInfo2Data()");
	}
	
	/**
	 * Main-thread handling of camera IO replies: 11 is an event list page, 48 the admin password
	 * check, 109 a remove reply. 22 and 50 are only logged. An exception from a list page is
	 * swallowed; the worker's timeout still moves the chain on.
	 */
	private void handleP2PCamIOCtrlData(Message msg) {
		log("handleP2PCamIOCtrlData()");

		int codeInfo= msg.arg1; 
		log("codeInfo = " + codeInfo);

		P2PDev devTmp = (P2PDev)(msg.obj); 
		Bundle bundle = msg.getData();
		byte[] data = null;
		if (bundle != null)
			data = bundle.getByteArray("data");

		//================ Gateway ====================		
		switch (codeInfo) {  
			
		    case 11: {				
				try {
					handleGetEventlistResp(devTmp, data);
				} catch(Exception ex) {
					
				}
		    	break;
		    }
		    		    
			case 22: {
				bundle = msg.getData();      
				if (null != bundle)
					data = bundle.getByteArray("data");
				
				log("IOCTRL_TYPE_SETPASSWORD_RESP");
				for(int i = 0; i< data.length; i++) {
					log("data[" + i + "] = " + data[i]);
				}
				break;
			}
			
			case 50: {
				bundle = msg.getData();      
				if (null != bundle)
					data = bundle.getByteArray("data");			
				
				log("IOCTRL_TYPE_SET_ADMIN_PASSWORD_RESP");				
				break;
			}
				
			case 48: 
			{
				if(needCheckAdminPassword) {
					needCheckAdminPassword = false;
					
					if (null != bundle)
						data = bundle.getByteArray("data");

					// A first byte of 0 accepts the password; otherwise a second byte above 0
					// means the settings are locked by another user, else the password is wrong.
					if(data[0] == 0) {
						if(null != mDlg_auth_admin_pwd) {
							mDlg_auth_admin_pwd.dismiss();
							mDlg_auth_admin_pwd = null;
						}
						
						if (!m_bEnterAdvanced) {
							m_bEnterAdvanced = true;
							isEnteringStatusPage = false;
							b_onRegistered = true;
							Intent intent = new Intent();
							intent.putExtra("P2PDev_index", curIndex);
							intent.setClass(WHS.this,
									ActivitySettingAdvanced.class);
							startActivityForResult(intent, REQ_CODE_ADV_SETTING);
						}					
					} else if (data[1] > 0){
						Alert.showToast(WHS.this,
								getText(R.string.adv_lock_by_others).toString());
					} else {
						Alert.showToast(WHS.this,
								getText(R.string.toast_wrong_admin_passwd).toString());
					}
				}
				break;
			}
		    case 109: {
		    	
				this.handleDelEventlistResp();
				break;
			}
			
			default:
				break;
		}
	}		
	
	private void handleP2PCamNewSecurityCode(Message msg) {
		log("handleP2PCamNewSecurityCode()");

		String newPw = (String)msg.obj;
		log("new security code received");

		String info = String.format("{\"password\":\"%s\"}", newPw);
		this.callJSFunction("native_ipc_security_code", "CameraSecurityCode", info);
		
		toast(getString(R.string.save_new_password) + newPw);
	}
	
	/**
	 * Maps an item id to its DID through mItemsList, or null; the list must exist.
	 */
	private String getCameraDidFromId(String id) {
		String did = null;

		int size = mItemsList.size();
		for(int i = 0; i < size; i++) {
			ItemModel item = mItemsList.get(i);
			if(id.equals(item.id)) {
				did = item.did;
				break;
			}
		}
		
		return did;
	}
	
	/**
	 * Reverse of getCameraDidFromId; returns the first matching item id or null.
	 */
	private String getCameraIdFromDid(String did) {
		String id = null;

		int size = mItemsList.size();
		for(int i = 0; i < size; i++) {
			ItemModel item = mItemsList.get(i);
			if(did.equals(item.did)) {
				id = item.id;
				break;
			}
		}
		
		return id;
	}
	
	/**
	 * Returns the first camera in ms_devs with this DID, or null.
	 */
	public static P2PDev getP2PDevFromDid(String did) {
		P2PDev dev = null;
		
		int size = ms_devs.size();
		for(int i = 0; i < size; i++) {
			if(did.equals(ms_devs.get(i).getDev_id1())) {
				dev = ms_devs.get(i);
				break;
			}
		}
		
		return dev;
	}	
	
	/**
	 * The loop leaves i equal to size when nothing matches, so only a found camera is removed.
	 */
	public static void deleteP2PDevFromDid(String did) {
		int size = ms_devs.size();
		int i ;
		for(i = 0; i < size; i++) {
			if(did.equals(ms_devs.get(i).getDev_id1())) {
				break;
			}
		}
	    
		if(i!=size) ms_devs.remove(i);	   	    
	}
	
	public static boolean isP2PDevExistFromDid(String did) {
		
		int size = ms_devs.size();
		int i ;
		for(i = 0; i < size; i++) {
			if(did.equals(ms_devs.get(i).getDev_id1())) {
				break;
			}
		}
	    
		if(i!=size) return true;	else return false;  
	}

	/**
	 * Position in ms_devs, or -1; this is the index other activities receive.
	 */
	public static int getCameraIndexFromDid(String did) {
		int  index = -1;
		
		int size = ms_devs.size();
		for(int i = 0; i < size; i++) {
			P2PDev cam = ms_devs.get(i);
			if(did.equals( cam.getDev_id1())) {
				index = i;
				break;
			}
		}
		
		return index;
	}	

	public static String getCameraNameFromDid(String did) {
		String name = null;
		
		int size = ms_devs.size();
		for(int i = 0; i < size; i++) {
			P2PDev cam = ms_devs.get(i);
			if(did.equals( cam.getDev_id1())) {
				name = cam.getCam_name();
				break;
			}
		}
		
		return name;
	}	
	
	/**
	 * Re-reads the display size on every call, so it follows rotation; SELF must be set.
	 */
	public static boolean isPortrait() {
		SELF.getWindowManager().getDefaultDisplay().getMetrics(ms_displayM); 
		final int nWidth = ms_displayM.widthPixels;
		final int nHeight = ms_displayM.heightPixels;  
		
		return (nWidth < nHeight); 
	}	
	
	/**
	 * Returns an empty string for any code without a message.
	 */
	public static String infoCode2Str(Context context, int infoCode) {
		String str = "";
		switch (infoCode) {
		case P2PDev.CONN_INFO_CONNECTING:
			str = context.getString(R.string.info_connecting);
			break;
		case P2PDev.CONN_INFO_CONNECT_WRONG_DID:
			str = context.getString(R.string.info_connect_wrong_did);
			break;
		case P2PDev.CONN_INFO_CONNECT_WRONG_PWD:
			str = context.getString(R.string.info_connect_wrong_pwd);
			break;
		case P2PDev.CONN_INFO_CONNECT_FAIL:
			str = context.getString(R.string.info_connect_fail);
			break;
		case P2PDev.CONN_INFO_CONNECTED:
			str = context.getString(R.string.info_connected);
			break;
		}
		return str;
	}
	
	//===================================================
	public void confirmToDeleteItem(final String functionName, final String functionParameter) { 
		// functionParameter is placed in the call exactly as written, so it must already be valid
		// JS, such as a quoted string or a number.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.e("confirmToDeleteItem", "javascript:"+functionName+"("+functionParameter+");");
				WebView webView = (WebView) appView.getEngine().getView();
				webView.loadUrl("javascript:"+functionName+"("+functionParameter+");",null);
			}
		});
	}
	    
	/**
	 * Clears the fetched events and the range; a worker already waiting keeps running until its
	 * own timeout.
	 */
	public void releaseSourceAfterLeaveEventPage() {
		bIsGettingCamEvent = false;
		
		if(null != mCamEventDateStart) {
			mCamEventDateStart = null;
		}
		
		if(null != mCamEventDateStop) {
			mCamEventDateStop = null;
		}
		
		mCamEventDIDList.clear();
		mCamEventList.clear();
	}
	
	//=============================================
	/*pass the camera password to the web page. */
	private void syncCameraPasswordToItemModel(final String password) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				WebView webView = (WebView) appView.getEngine().getView();
				// quote the value as a JS string literal
				webView.loadUrl("javascript:update_ipc_password("
						+ JSONObject.quote(String.valueOf(password)) + ");", null);
			}
		});
	}
	
	//===============================================================
	private void callJSFunction(final String func,
			final String param1, final String param2) {
		log("callJSFunction(). func = " + func);

		// Runs on the main thread through the handler, since the WebView is used there. Each
		// argument becomes a JS string literal through JSONObject.quote, and null becomes the text
		// "null" through String.valueOf: ("f", "a\"b", null) runs javascript:f("a\"b", "null");.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				WebView webView = (WebView) appView.getEngine().getView();
				// quote the parameters as JS string literals
				webView.loadUrl("javascript:" + func + "("
						+ JSONObject.quote(String.valueOf(param1)) + ", "
						+ JSONObject.quote(String.valueOf(param2)) + ");", null);
			}
		});
	}
	
	//===============================================================
	private static boolean isNetworkAvailable0(int[] refNetType) {
		// True when any network is active; when refNetType is given, its first element receives
		// the network type.
		ConnectivityManager connectivityManager = (ConnectivityManager) main_global_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if ((null != info) && (null != refNetType)) {
			refNetType[0] = info.getType();
		}

		return (info != null);
	}
	
	/**
	 * Registers this activity again with every camera and starts them with startConn arguments of
	 * 0, 50, 100 and so on. A camera already connected and not in live view is asked for one
	 * picture.
	 */
	public static void reconnAllDevices0() {

		P2PDev.ms_bNetworkAvailable = isNetworkAvailable0(null);

		if (P2PDev.ms_bNetworkAvailable) {
			int val = 0;
			for (P2PDev camera : ms_devs) {

				camera.regAVListener((IAVListener) main_global_context);
				camera.regRecvIOCtrlListener((IRecvIOCtrlListener) main_global_context);

				camera.startConn(50*val);
				if ((camera.isConnected()) && (!camera.m_bEnterLiveView)) {
					camera.startGetOnePicFromRealStream();
				}
				++val;
			}
		} else {
			Alert.showToast(main_global_context, main_global_context
					.getText(R.string.tips_no_network).toString());
		}
	}	
		
	/**
	 * Shows a 6-second wait dialog and calls connect_save_SSID2 at once; the dialog does not delay
	 * that call.
	 */
	public static void Wait() {
	  final ProgressDialog dialog = ProgressDialog.show(main_global_context, "Wait", "waiting...", true);
	  new Thread(new Runnable () { 
            @Override
            public void run() {
              try { 
                Thread.sleep(6000);    
              } catch (Exception e) {
                e.printStackTrace();     
              } finally {
                dialog.dismiss(); 
                } } }).start(); 
             connect_save_SSID2();	
	}
	
    /**
     * p2p gateway related functions.
     */

	private int getP2PGatewayIndexFromDid(String did) {
		// Returns the position in mP2PGatewayList, or -1 for a null, empty or unknown DID.
		int index = -1;
		
		if(did == null || did.length() <= 0) {
			return index;
		}
		
		int size = mP2PGatewayList.size();
		for(int i = 0; i < size; i++) {
			P2PGateway gw = mP2PGatewayList.get(i);
			if(did.equals(gw.mGatewayDID)) {
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	private P2PGateway getP2PGatewayFromDid(String did) {
		P2PGateway gw = null;
		
		if(did == null || did.length() <= 0) {
			return gw;
		}
		
		int size = mP2PGatewayList.size();
		for(int i = 0; i < size; i++) {
			if(did.equals(mP2PGatewayList.get(i).mGatewayDID)) {
				gw = mP2PGatewayList.get(i);
				break;
			}
		}
		
		return gw;
	}

	/**
	 * Disconnects the running gateway, resets its count and clears mP2PGwRunning, so that only one
	 * gateway is connected at a time.
	 */
	private void p2p_gateway_disconnect_all() {
		log("p2p_gateway_disconnect_all");
		
		if(mP2PGwRunning != null) {
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			P2PGateway gw = getP2PGatewayFromDid(mP2PGwRunning.mGatewayDID);
			
			if(gw != null)gw.clearP2pCount();
			mP2PGwRunning = null;
		}
	}
	
	/**
	 * An unknown DID only shows a toast.
	 */
	protected void p2p_gateway_disconnect_by_myself(String did) {
		log("p2p_gateway_disconnect_by_myself. did = " + did);

		P2PGateway gw = getP2PGatewayFromDid(did);
		if(gw == null) {
			toast(R.string.gateway_not_exist);
		} else {
			gw.disconnect();
		}
	}

	/**
	 * Opens the gateway in obj, a JSONObject with did, password and name. Manual mode (arg1 1)
	 * shows Connecting and is refused during a reset. The running gateway is disconnected first,
	 * the gateway object for this DID is reused or created, and its AES key is installed before
	 * the connection starts. No network only shows a toast; the attempt still goes ahead.
	 */
	protected void p2p_gateway_connect_start(Message msg) {
		log("p2p_gateway_connect_start(). ");
		
		if(msg.obj != null) {
			
			if (!StarxNetworkUtil.isNetworkAvailable(this)) {
				toast(R.string.please_check_network);				
			}					
			
			int mode = msg.arg1;  //0 - connect;  1 - manual connect. 
			log("connect mode = " + mode);
			
			if(1 == mode) {     //manual connect.
				if(mResetAllGatewayRunning) {
					toast(R.string.reset_busy);
					return;
				}
				// when manual connect the gateway, you should show "connecting" dialog.
				callJSFunction("native_p2p_connect_result", "Connecting", "");			
			}
			
			/*All the page information related to Gateway connect need to be saved in the object this point to. */
			JSONObject jo = (JSONObject)msg.obj;
			try {
				/*firstly, disconnect the gateway that is running.*/
				p2p_gateway_disconnect_all();
				
				String did = jo.getString("did");				
				String password = jo.getString("password");
				String name = jo.getString("name");
				
				log("did = " + did);
				P2PGateway gw = this.getP2PGatewayFromDid(did);
				if(gw == null) {
					gw = new P2PGateway(mHandler, mInitString, did, password, name);
					mP2PGatewayList.add(gw);
				} else {
					gw.mGatewayPassword = password;
					gw.mGatewayName = name;
				}

				mbResetPwd = false;
				mLastGatewayDID = did;
				// The key is set before connecting so that the first exchange already uses it.
				setGatewayAESKey(gw.mGatewayDID);			
				mP2PGwRunning = gw;
				mP2PGwRunning.start_to_connect();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Reconnects the gateway named in obj, or the last one used when obj is null. Only a gateway
	 * object created earlier can be reconnected; an unknown DID does nothing.
	 */
	protected void p2p_gateway_reconnect_start(Message msg) {
		log("p2p_gateway_reconnect_start");

		// check network before you try to connect gateway.
		if (!StarxNetworkUtil.isNetworkAvailable(this)) {
			toast(R.string.please_check_network);
		}		
		
		// when manual connect the gateway, you should show "connecting" dialog.
		callJSFunction("native_p2p_connect_result", "Connecting", "");		

		if (msg.obj == null)
			msg.obj = mLastGatewayDID;
		if(msg.obj != null) {
			String did = (String)msg.obj;
			synchronized (this)   //synchronized to avoid calling Gateway Connect multi times.
			{
				P2PGateway gw = getP2PGatewayFromDid(did);
				if(gw != null) {
					mP2PGwRunning = gw;
					mP2PGwRunning.disconnect();
					mP2PGwRunning.start_to_connect();
				}	
			}
		}
	}
	
	
    /**
     * Frees the live view guard and starts the gateway's do_loop for the DID in obj.
     */
    protected void p2p_gateway_connect_success(Message msg)
    {
    	mRunLvieView = false;
    	String did = null;
    	if (msg.obj != null) {
    		did = (String) msg.obj;
    		log("p2p_gateway_connect_success. did = " + did);
    		P2PGateway gw = getP2PGatewayFromDid(did);
    		if (gw != null) {
    			gw.do_loop();
    		}
    	}
    	else {
    		log("p2p_gateway_connect_success. did = null");
    	}
    }
    
    /**
     * In reset mode a successful login sends resetfactory. Otherwise the factory password 123456,
     * in any case, forces the change-password dialog, and any other password reports AuthOK to the
     * page. After a forced change, mbResetPwd skips this step because the dialog sends AuthOK
     * itself.
     */
    private void p2p_gateway_auth_ok(Message msg){
    	log("p2p_gateway_auth_ok. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
    	String password = (String) msg.obj;
    	if (mResetAllGatewayRunning) {
    		resetSendRestfactoryCommand();
    	} else {
    		toast(R.string.password_ok);
    		if(!mbResetPwd){
    			// Comparing two equal literals always succeeds, so only the password test decides.
    			if("JSW".equalsIgnoreCase("JSW")){
    	    		if(password.equalsIgnoreCase("123456")){
    	    			Log.e("WHS", "default password");
    	    			mHandler.post(new Runnable() {
    						@Override
    						public void run() {
    							alertUserToForceChangeGatewayPassword();
    						}
    					});
    	    		}
    	    		else{
    	    			callJSFunction("native_p2p_connect_result", "AuthOK", "");
    	    		}
    	    	}	
    			else{
    				callJSFunction("native_p2p_connect_result", "AuthOK", "");
    			}
    		}
    	}
	}

	/**
	 * The new password must be non-empty, must not be 123456 in any case, and must match the
	 * confirmation, ignoring case. The page is told AuthOK 1.5 seconds after the change request.
	 */
	private void alertUserToForceChangeGatewayPassword(){
		Log.e("WHS", "alertUserToForceChangeGatewayPassword");
		AlertDialog alert=new AlertDialog.Builder(WHS.this).create();  
	 	alert.setTitle(R.string.Alert_Change_Gw_Password_Title);
	 	alert.setIcon(android.R.drawable.ic_menu_more);
	 	View view=alert.getLayoutInflater().inflate(R.layout.change_gateway_passwd, null);
	 	alert.setView(view);
		final EditText edtNewPassword=(EditText) view.findViewById(R.id.edtNewPassword);
		final EditText edtConfirmPassword=(EditText) view.findViewById(R.id.edtConfirmPassword);
		Button btnOK=(Button) view.findViewById(R.id.btnOK);
		btnOK.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				String newPassword = edtNewPassword.getText().toString();
				String confirmPassword = edtConfirmPassword.getText().toString();
				if(newPassword.length() > 0 && !newPassword.equalsIgnoreCase("123456")){
					if(newPassword.equalsIgnoreCase(confirmPassword)){
						mbResetPwd = true;
						sendRequestToChangeGatewayPassword(newPassword);
						mHandler.postDelayed(new Runnable() {						
							@Override
							public void run() {
								callJSFunction("native_p2p_connect_result", "AuthOK", "");
							}
						}, 1500);
						alert.dismiss();
					}
					else{
						toast(R.string.Toast_Gw_Password_Inconsistent);
					}
				}
				else{
					toast(R.string.Alert_Change_Gw_Password_Title);
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Updates the password held for the running gateway, then asks the page to send it, passing
	 * password, DID and name as JS string literals.
	 */
	private void sendRequestToChangeGatewayPassword(String newPassword){
		toast(R.string.Toast_Gw_Password_Modify_Success);
		mP2PGwRunning.mGatewayPassword = newPassword;
		mHandler.post(new Runnable() {		
			@Override
			public void run() {
				WebView w = (WebView) appView.getEngine().getView();            	
				// values are passed as escaped JS string literals
				w.loadUrl("javascript:forceChangeGatewayPassword(" + JSONObject.quote(String.valueOf(WHS.mP2PGwRunning.mGatewayPassword)) + ", " + JSONObject.quote(String.valueOf(WHS.mP2PGwRunning.mGatewayDID)) + ", " + JSONObject.quote(String.valueOf(WHS.mP2PGwRunning.mGatewayName)) + ");", null);
			}
		});
	}

    /**
     * In reset mode a rejected login counts as a failed reset and the chain moves on; otherwise
     * the page is told and the gateway is marked not connected.
     */
    private void p2p_gateway_auth_not_ok(Message msg)
    {
    	String did;
    	log("p2p_gateway_auth_not_ok. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
    	
    	if (mResetAllGatewayRunning) {
    		did = (String) msg.obj; 
    		callJSFunction("native_gateway_reset_result", did, "Fail");
    		resetNextGateway();
    	} 
    	else {
    		did = (String) msg.obj;
    		log("p2p_gateway_auth_not_ok. did = " + did);
    		
    		callJSFunction("native_p2p_connect_result", "AuthNotOK", "");
    		
    		P2PGateway gw = getP2PGatewayFromDid(did);
    		if (gw != null)
    			gw.isConnected = false;
    	}
	}
    
    /**
     * obj is a JSONObject with the gateway's did. Logging out disconnects every camera and that
     * gateway; m_bLogout keeps updateAVInfo from reconnecting cameras afterwards.
     */
    public void p2p_gateway_logout(Message msg)
    {
    	String did;
    	if (msg.obj == null) {
    		log("p2p_gateway_logout. did = null");
    	}
    	else {
    		mbResetPwd = false;
			mRunLvieView = false;
			m_bLogout = true;
			disconnAllIPCams();
			toast(R.string.logout);
    		
    		JSONObject jo = (JSONObject) msg.obj;
			Log.e("Gateway logout self", "json:" + msg.obj);
			try {
				did = jo.getString("did");
				log("p2p_gateway_logout. did = " + did);
				p2p_gateway_disconnect_by_myself(did);
				
				P2PGateway gw = getP2PGatewayFromDid(did);
	    		if (gw != null)
	    			gw.clearP2pCount();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    	}
    }

    /**
     * In reset mode a failed connection counts as a failed reset and the chain moves on. Otherwise
     * the page is told, the running gateway is dropped and the user is offered a retry.
     */
    private void p2p_gateway_connect_fail(Message msg)
    {
    	String did, error, connfailMsg;
    	
    	log("p2p_gateway_connect_fail. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
    	
    	if (mResetAllGatewayRunning) {
    		did = (String) msg.obj;
    		callJSFunction("native_gateway_reset_result", did, "Fail");
    		resetNextGateway();
    	} 
    	else {
    		callJSFunction("native_p2p_connect_result", "ConnectFailed", "");
    		
    		did = (String) msg.obj;
            error = P2P_Error_Message.getErrorMsgFromErrorCode(msg.arg1);
            if (error == null) {
            	connfailMsg = "Error code: " + msg.arg1;
            } 
            else {
            	connfailMsg = "Error message: " + error;
            }
    		
    		if (mP2PGwRunning != null) {
    			mP2PGwRunning.disconnect();
    			mP2PGwRunning = null;
            }
    		
    		retryConnectDialog(did);
    	}
    }
    
    /**
     * In reset mode this is only logged. Otherwise the page is told the link broke and the running
     * gateway is dropped; the retry dialog appears only outside the camera wizard.
     */
    private void p2p_gateway_disconnected(Message msg)
    {    	
    	String did;
    	
    	log("p2p_gateway_disconnected. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
    	
    	if (mResetAllGatewayRunning) {
    		log("in Reset mode");
    	} 
    	else {
    		callJSFunction("native_p2p_gateway_broken", "", "");
    		
    		did = (String) msg.obj;
            log("p2p_gateway_disconnected. did = " + did + ", bInIPCamWizrad = " + bInIPCamWizrad);

            if (mP2PGwRunning != null) {
            	mP2PGwRunning.disconnect();
                mP2PGwRunning = null;
                
                if (!bInIPCamWizrad)
                	retryConnectDialog(did);
            }
    	}
    }
    
    /**
     * The positive button carries the Cancel label and returns the page to the gateway list; the
     * negative button carries Retry and posts MSG_RECONNECT_TO for the same DID. Errors while
     * showing the dialog are only logged.
     */
    private void retryConnectDialog(final String did)
    {
    	try {
    		new AlertDialog.Builder(WHS.this)
        	.setTitle(getString(R.string.Alert))
        	.setIcon(android.R.drawable.ic_dialog_alert)
        	.setMessage(getString(R.string.Gateway_connect_failed))
        	.setPositiveButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int which)
        		{
        			dialog.dismiss();
        			callJSFunction("native_show_gateway_list_page", "", "");
        				
        		}
        	})
        	.setNegativeButton(getString(R.string.Retry), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				// retry the gateway connection
    				Message msg = mHandler.obtainMessage();
    				msg.what = MSG_RECONNECT_TO;
    				msg.obj = did;
    				msg.sendToTarget();
    			}
    		})
        	.setCancelable(false)
        	.show();
    	}
    	catch (Exception e) {
    		log("show connect failed dialog exception!");
    	}
    }
    
	@Override
	public void disPlayWifiScanResult(List<ScanResult> wifiList) {
		
	}

	@Override
	public boolean disPlayWifiConResult(boolean result, WifiInfo wifiInfo) {
		return false;
	}

    @Override
    public void operationByType(WifiHotManager.OpretionsType type, String SSID, String pWd) {
            
    }
	
	/**
	 * Saves the current SSID and network id so the phone can rejoin them after the wizard;
	 * "\"Home\"" is stored as Home.
	 */
	private void getWifiInfo(){
		log("getWifiInfo()");
		mWifiManager=( WifiManager )this.getApplicationContext().getSystemService( Context.WIFI_SERVICE);
		if(mWifiManager != null && mWifiManager.isWifiEnabled())
		{
			WifiInfo wi = mWifiManager.getConnectionInfo();
			if(wi != null){
				mSavedSSID = wi.getSSID();
				save_getNetworkId = wi.getNetworkId();
				log("str_save_SSID = "+mSavedSSID);
				
				// strip the surrounding double quotes from the SSID
				if(mSavedSSID != null && !mSavedSSID.isEmpty() && mSavedSSID.subSequence(0, 1).equals("\""))
				{
					mSavedSSID =(String) mSavedSSID.subSequence(1, mSavedSSID.length()-1);
				}
			}
		}
	}
	/**
	 * Rejoins the home Wi-Fi and, if no gateway is running, reconnects the one saved before the
	 * wizard.
	 */
	private void connect_save_SSID()
    {
    	log("connect_save_SSID. ");
		
	    mWifiManager.reconnect();
	    
	    if (mP2PGwRunning == null && mSavedDID != null) {
	    	Message msg = mHandler.obtainMessage();
			msg.what = MSG_RECONNECT_TO;
			msg.obj = mSavedDID;
			msg.sendToTarget();
	    }
    }
    
    /**
     * Same as connect_save_SSID, then reports the wizard's camera with an empty name
     * (",did,password") and enables the saved network again. ActivityLiveView.wizard_curCamera
     * must already be set, as Live_View does.
     */
    public  static void connect_save_SSID2()
    {
    	log("connect_save_SSID. ");
        mWifiManager.reconnect();
	    
	    if (mP2PGwRunning == null && mSavedDID != null) {
	    	Message msg = mHandler.obtainMessage();
			msg.what = MSG_RECONNECT_TO;
			msg.obj = mSavedDID;
			msg.sendToTarget();
	    }
	    
	    Log.v("WHS-Ceres", "exit");
    	Message msg = mHandler.obtainMessage();
        msg.what = REQ_CODE_WIZARD_FINISH;
        msg.obj = "," + ActivityLiveView.wizard_curCamera.getDev_id1() + "," + ActivityLiveView.wizard_curCamera.getView_pwd();
        msg.sendToTarget();
        
    	int NETWORKID = save_getNetworkId;
    	Log.e("wizard", String.valueOf(NETWORKID));
    	mWifiManager.enableNetwork(NETWORKID, true);
    	
    }
    
    //-----------------------------------------------------------------------------------------------------------------------------
    
    public static void Live_View()
	{
		// Creates a camera for the wizard's DID with the password 123456, adds it to ms_devs and
		// opens the live view on it. m_bClearCamConn makes the next device tree rebuild every
		// camera.
		P2PDev came;
		
		came = new P2PDev();
		came.setCam_name(ActivityWizard.str_did);
		came.setDev_id1(ActivityWizard.str_did);
		came.setView_pwd("123456");
		
		came.assembleUID();
		
		came.regAVListener((IAVListener)main_global_context);
		came.regRecvIOCtrlListener((IRecvIOCtrlListener)main_global_context);
		came.startConn(100);
		came.m_bEnterLiveView = false;
		
		ms_devs.add(came);
		log("new camera. name = " + came.getCam_name() + ", did = " + came.getDev_id1() + ", pwd = " + came.getView_pwd());

		ActivityLiveView.wizard_curCamera = came;
		//--------
		
		String did, passwd;
		Bundle b;
		
		did = ActivityWizard.str_did;
		passwd = "123456";
		b = new Bundle();
		b.putString("did", did);
		b.putString("passwd", passwd);
		    		
		P2PDev cam = getP2PDevFromDid(did);
		if (cam != null) {
			log("isVelvaLiaCanView = " + cam.isViewPwdOK());
			
			m_LiveViewType = 1;
			Intent intent = new Intent();
			intent.putExtra("index", getCameraIndexFromDid(did));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(main_global_context, ActivityLiveView.class);
			isEnteringStatusPage = false;
			main_global_context.startActivity(intent);
			
			m_bClearCamConn = true;
		}		
	}
    
    /**
     * Starts a connection for each camera that is not connected, with startConn arguments of 0,
     * 100, 200 and so on by position, and lets session-closed events reconnect.
     */
    public void enterStatusPage()
    {    	
    	isEnteringStatusPage = true;
    	
    	for (int i = 0; i < ms_devs.size(); i++)
    	{
    		P2PDev camera = ms_devs.get(i);
    		if (!camera.isConnected()) {
    			camera.startConn(i*100);
    		}
    	}
    }
    
    public void leaveStatusPage()
    {    
    	isEnteringStatusPage = false;
    }
    
    public void updateEventNotify(boolean bEvent)
    {
    	Log.e("updateEventNotify", "updateEventNotify"+ bEvent);
    	
    }
    
    /**
     * Looks for record/video_<local yyyyMMddHHmmss>.avi; in a UTC zone, 1700000000000 gives
     * video_20231114221320.avi.
     */
    public static boolean checkVideoOnStorage(long utcTime)
    {
    	Calendar nowCal = Calendar.getInstance();
    	nowCal.setTimeInMillis(utcTime);    	
    	String pattern = "yyyyMMddHHmmss";
    	SimpleDateFormat tmpSdf = new SimpleDateFormat(pattern);
    	tmpSdf.setTimeZone(TimeZone.getDefault());
    	String fileTime = tmpSdf.format(nowCal.getTime());
    	String recFilePath = "video" + "_" + fileTime + ".avi";
    	String recFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/record" + "/" + recFilePath;
    	
    	File videoFile = new File(recFile);
    	return videoFile.exists();
    }
    
    public static String getVideoFileName(long utcTime)
    {
    	Calendar nowCal = Calendar.getInstance();
    	nowCal.setTimeInMillis(utcTime);    	
    	String pattern = "yyyyMMddHHmmss";
    	SimpleDateFormat tmpSdf = new SimpleDateFormat(pattern);
    	tmpSdf.setTimeZone(TimeZone.getDefault());
    	String fileTime = tmpSdf.format(nowCal.getTime());
    	String recFilePath = "video" + "_" + fileTime + ".avi";
    	
    	return recFilePath;
    }

	
	/**
	 * Parses a devicejsontree reply on a worker thread. The gateway's version is saved under its
	 * DID in the gateway preferences and in gatewayCurVersion, every item becomes an ItemModel
	 * with each field optional, and the cameras are then rebuilt. A missing result, gateway or
	 * item object stops the parse after logging.
	 */
	class SaveDeviceItemsThread implements Runnable
	{
		String reply = "";
		public  SaveDeviceItemsThread(String r)
		{
			reply = r;
		}
		
		@Override
		public void run() 
		{
			log("run in SaveDeviceItemsThread...");
			
			JSONObject jsonReply;
			try 
			{
				jsonReply = new JSONObject(reply);
				
		    	JSONObject jsonResult = jsonReply.getJSONObject("result");
		    	
		    	JSONObject jsonGateway = jsonResult.getJSONObject("gateway");
		    	String gwVer = jsonGateway.getString("gateway_app_version");
		    	String gwDid = jsonGateway.getString("did");
		    	SharedPreferences preferences = getSharedPreferences("gateway", MODE_PRIVATE);
		    	preferences.edit().putString(gwDid, gwVer).commit();
		    	Log.e("gwVer:","DID :"+gwDid+",gwVer:"+gwVer);
		    	gatewayCurVersion = gwVer;
		    	JSONObject jsonItems = jsonResult.getJSONObject("item");
		    	
		    	 Iterator<String> iter = jsonItems.keys();
				    for(;iter.hasNext();){
				    	String key = iter.next();
				    	JSONObject jsonItem = jsonItems.getJSONObject(key);
				    	
				    	// each field is optional
				    	ItemModel model = new ItemModel();
						try {
							model.id = jsonItem.getString("id");
						} catch (JSONException e) {
						}
						try {
							model.busname = jsonItem.getString("busname");								
						} catch (JSONException e) {
						}
						try {
							model.bind = jsonItem.getString("bind");
						} catch (JSONException e) {
						}
						try {
							model.name = jsonItem.getString("name");
						} catch (JSONException e) {
						}
						try {
							model.fullmodelno = jsonItem.getString("fullmodelno");
						} catch (JSONException e) {
						}
						try {
							model.parent = jsonItem.getString("parent");
						} catch (JSONException e) {
						}
						try {
							model.child = jsonItem.getString("child");
						} catch (JSONException e) {
						}
						try {
							model.nodeid = jsonItem.getString("nodeid");
						} catch (JSONException e) {
						}
						try {
							model.did = jsonItem.getString("did");
						} catch (JSONException e) {
						}
						try {
							model.password = jsonItem.getString("password");
						} catch (JSONException e) {
						}
						// Every item starts as off; later status replies set the real state.
						model.stateOnOff = false;
						mItemsList.add(model);
				    }
		    	
		    	log("total items = " + mItemsList.size());
		    	createP2PDevIfCamExist();
				
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

	/**
	 * Reads one chunk of up to 128 bytes from a gateway's reply connection with a 3-second limit,
	 * keeps it only while the search window is open, and adds it to mSearchResult under that
	 * list's lock unless it is already there. The socket is closed afterwards unless an exception
	 * occurs first.
	 */
	class TCPReadDataRunnable implements Runnable 
	{
		private Socket socket = null;

		public TCPReadDataRunnable(Socket s)
		{
			socket = s;
		}

		@Override
		public void run() 
		{
			try 
			{
				log("reading data from gateway...");
				InputStream inputStream = socket.getInputStream();
			
				byte[] data = new byte[128];
				int size = readWithTimeout(inputStream, data, SEARCH_TCP_READ_TIMEOUT);
				
				if (-1 != size)
				{
					String result = new String(data, 0, size);
					//if still valid
					if (true == mSearchResultValid)
					{
						Log.e("gateway lan search","result:"+result);
						synchronized (mSearchResult) {
							if(!mSearchResult.contains(result))
								mSearchResult.add(result);
						}
						
                	}
                }
    			socket.close();
            } 
			catch (Exception e) 
            {
    			e.printStackTrace();
            }
		}
	}

}
