package com.fenbevel.ceres.whs;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.velvalia.app02shc.ServerUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {
    public P2PDev mCurrentCam = null;
    public static ProgressDialog wait_dialog;
    public static Handler mHandler;
    private AlertDialog mDlg_auth_admin_pwd;
    private boolean needCheckAdminPassword = false;
    private boolean m_bEnterAdvanced;
    private String mLastUrl;
    private int curIndex;
    private boolean IPCAM_CONTROL_NATIVE = true;
    private Monitor mMonitorView;
    public static boolean isEnteringStatusPage = false;
    private static P2PGateway mP2PGwRunning = null;
    public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();

    public static volatile int m_LiveViewType = 1;
    public static boolean b_onRegistered = false;
    public static volatile boolean bInIPCamWizrad = false;
    private static String mSavedDID = null;
    public static P2PDev save_mCurrentCam = null;
    public static int i_WiFi_Wizard_run = 0;
    public static boolean b_Run_Wizard_exit = false;
    public static boolean mRunLvieView = false;

    private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>();

    class CamEventInfo {
        private int camIndex;
        private int EventType;
        private long utcTime;
        private int EventStatus;
        private boolean bSeled;

        private String id;
        private String did;
        private String name;

        public CamEventInfo(int cam_index, int event, long time, int status, String id, String did, String name) {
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
         * The camIndex of an event built this way stays 0, and name stays null, so toString prints
         * "null" for it.
         */
        public CamEventInfo(long time, String id, String did) {
            this.utcTime = time;
            this.id = id;
            this.did = did;
        }

        public String toString() {
            // utcTime is milliseconds since the epoch. Date.toString renders it in the device's
            // local time zone.
            Date d = new Date(this.utcTime);
            return id + "," + did + "," + name + "," + d.toString();
        }
    }

    protected void enter_advanced_setting(String did) {
        WHS.log("enter_advanced_setting. did = " + did);
        P2PDev cam = null;
        int P2PDev_index = -1;
        // The first device whose getDev_id1() matches wins, so duplicate ids resolve to the lowest
        // index.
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
            // curIndex changes only after the device is found and its view password check passes.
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
                    // If the camera is not connected, OK does nothing at all. There is no toast
                    // and the dialog is not dismissed.
                    if (refCam != null && refCam.isConnected()) {
                        byte[] bytAdminPwd = adminPwd.getBytes();
                        // The password goes into a 40-byte zeroed buffer, but at most 32 bytes are
                        // copied. A 5-byte password fills bytes 0 to 4 and leaves 5 to 39 as zero.
                        // A 40-byte password is cut to its first 32 bytes. The limit counts bytes
                        // from getBytes(), not characters.
                        byte[] bytPasswd = new byte[40];
                        Arrays.fill(bytPasswd, (byte) 0);
                        int nLen = 32;
                        nLen = bytAdminPwd.length <= nLen ? bytAdminPwd.length : nLen;
                        System.arraycopy(bytAdminPwd, 0, bytPasswd, 0, nLen);

                        // The flag is raised before the send, so it stays set even when the send
                        // below fails.
                        needCheckAdminPassword = true;
                        // send the admin password to the camera for checking
                        int nRet = refCam.sendIOCtrl_outer(47, bytPasswd, bytPasswd.length);
                        if (nRet < 0) {
                            Alert.showToast(WHS.this, WHS.this.getText(R.string.toast_fail_send_admin_passwd).toString());
                        } else {
                            // m_bEnterAdvanced is cleared only when the send succeeds. After a
                            // failure it stays true and the dialog stays open for another try.
                            m_bEnterAdvanced = false;
                        }
                    }
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only Cancel unregisters the listener. The OK path leaves it registered.
                    refCam.unregRecvIOCtrlListener(WHS.this);
                    mDlg_auth_admin_pwd.dismiss();
                }
            });
            // For model 2 no dialog is shown. The listener is still registered and
            // m_bEnterAdvanced is still set above.
            if (cam != null && cam.getModelHelper().getModel() != 2) {
                mDlg_auth_admin_pwd.show();
            }
        }
    }

    protected void close_camera() {
        log("close_camera(). You should not come here!!!");
        // mLastUrl is set only by the html-controlled branch of open_camera. Without it this
        // returns at once and leaves the current camera attached.
        if (appView == null || mLastUrl == null) {
            return;
        }
        appView.loadUrl(mLastUrl);
        mMonitorView.setVisibility(View.GONE);
        WebView webView = (WebView) appView.getEngine().getView();
        // The web view is hidden while its layout is reset, then shown again at the end.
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

    protected void conn_camera(Message msg) {
        log("==============> conn_camera");

        if (msg == null) {
            toast(R.string.please_click_connect_button);
            return;
        } else {
            log("conn camera params = " + (String) msg.obj);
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
        // When the app is not in the foreground the request is dropped silently, with no toast.
        if (isAppOnForeground() == false) {
            return;
        }
        if (IPCAM_CONTROL_NATIVE) {
            if (msg == null) {
                toast(R.string.please_click_view_button);
                return;
            } else {
                log("opencamera params = " + (String) msg.obj);
            }

            // This static flag blocks a second live view from opening while one is starting. It is
            // set before the JSON is parsed. In this method it is cleared only on the
            // password-failure path. A missing device or a JSON error leaves it set.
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

                        b_onRegistered = true;
                        m_LiveViewType = 1;
                        Intent intent = new Intent();
                        intent.putExtra("index", getCameraIndexFromDid(did));
                        intent.putExtra("show_sensor_conrol", true);
                        intent.setClass(WHS.this, ActivityLiveView.class);
                        isEnteringStatusPage = false;
                        startActivityForResult(intent, 12);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        } else {
            //html-controlled
            mLastUrl = appView.getUrl();

            load_receiver_list_webapp();
            mMonitorView.setVisibility(View.VISIBLE);
            // The previous camera is fully detached before switching: listeners are removed, then
            // audio and AV are stopped.
            if (mCurrentCam != null) {
                mCurrentCam.m_bEnterLiveView = false;
                mCurrentCam.unregRecvIOCtrlListener(this);
                mCurrentCam.unregAVListener(this);
                mCurrentCam.audioStop();
                mCurrentCam.stopAV();
            }
            // The html-controlled path always uses the first device, so ms_devs must not be empty
            // here.
            mCurrentCam = ms_devs.get(0);
            mCurrentCam.m_bEnterLiveView = false;
            mCurrentCam.regRecvIOCtrlListener(this);
            mCurrentCam.regAVListener(mMonitorView);
            // AV is started before audio.
            mCurrentCam.startAV(1, 0, 0, false, 0);

            mCurrentCam.audioStart();

            WebView webView = (WebView) appView.getEngine().getView();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(params);
        }
    }

    /**
     * Returns the matching event's camIndex, not its list position, or -1 when nothing matches.
     * eventUtcTime must parse as a long, or a NumberFormatException is thrown.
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
        log("open_camera_record()");

        if (msg == null) {
            toast(R.string.parameter_error);
            return;
        } else {
            Log.e("open Camera Record", "params = " + (String) msg.obj);
        }
        try {
            JSONObject root = new JSONObject((String) msg.obj);
            String id = root.getString("id");
            String did = root.getString("did");
            String utctime = root.getString("utctime");
            String t = root.getString("t");

            P2PDev cam = getP2PDevFromDid(did);
            // Both statics are written before the null check, so an unknown did also sets
            // save_mCurrentCam to null.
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
                        // utctime is parsed as a long in milliseconds. Only JSONException is
                        // caught, so a non-numeric value throws out of this method.
                        if (checkVideoOnStorage(Long.parseLong(utctime))) {
                            Intent viewIntent = new Intent("android.intent.action.VIEW");
                            File videoFile = new File(android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/record/" + getVideoFileName(Long.parseLong(utctime)));
                            viewIntent.setDataAndType(Uri.fromFile(videoFile), "video/*");
                            log("Intent Video file name: " + Uri.fromFile(videoFile));
                            startActivity(viewIntent);
                        } else {

                            // The channel comes from the cached event list, matched by both id and
                            // utctime.
                            int cameraChannel = findEventItemByUtcAndIdentify(id, utctime);
                            final int cameraIndex = getCameraIndexFromDid(did);

                            // If either lookup fails, the request ends silently.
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
                            // This local Handler hides the static one. It binds to the calling
                            // thread's Looper, so this method must run on a thread that has one.
                            // The activity starts 1000 ms later.
                            Handler mHandler = new Handler();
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
     * True only if a process named after this package reports IMPORTANCE_FOREGROUND. A null
     * process list counts as background.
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

    private void beginConnecGateway(final String did, String pw) {
        log("beginConnecGateway(). did = " + did);
        JSONObject jo;
        try {
            jo = new JSONObject();
            jo.put("did", did);
            jo.put("password", pw);
            // Unlike the string payloads read in conn_camera and open_camera, obj here is a
            // JSONObject, sent with what = 1 and arg1 = 1.
            Message msg = new Message();
            msg.what = 1;
            msg.obj = jo;
            msg.arg1 = 1;
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
            log("json error!");
        }
    }

    /**
     * Every entry whose did matches is dropped, so duplicates all go. Any entry without a "did"
     * key throws JSONException.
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
        // Re-registration runs on a background thread. getDidListString() supplies the did string
        // at index 0 and the name string at index 1.
        new Thread(new Runnable() {
            public void run() {
                ArrayList<String> tempArray = getDidListString();
                String didString = tempArray.get(0);
                String nameString = tempArray.get(1);
                ServerUtilities.getInstance().registerAllDevice(didString, nameString);
            }
        }).start();
        return newGatewayList;
    }

    //allow multicast group
    private WifiManager.MulticastLock multicastLock;

    /**
     * MulticastLock is reference-counted by default, so each call must be paired with
     * releaseMulicast(). A second call replaces the field, and the earlier lock can no longer be
     * released.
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

    public String searchCameraWizard() {
        log("searchCameraWizard()");


        // The work runs later on mHandler's thread. The caller gets "waiting" back at once.
        Message msg = mHandler.obtainMessage();

        msg.what = 53;
        msg.sendToTarget();

        return "waiting";
    }

    public String i_WiFi_Wizard_run0() {
        i_WiFi_Wizard_run = 0;
        return "waiting";
    }

    public String i_WiFi_Wizard_run_close() {
        Log.v("WHS - i_WiFi_Wizard_run_close", "Timeout 300");
        ActivityWizard.exitActivityWizard();
        if (wait_dialog != null) {
            wait_dialog.dismiss();
        }
        return "close";
    }

    /**
     * b_Run_Wizard_exit is a one-shot flag. When it is set, it is consumed and the wizard is not
     * started this time.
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
        // builder.show() already shows the dialog. The message view can only be found after that,
        // so the gravity is set afterwards.
        AlertDialog dialog = builder.show();
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        dialog.show();
    }

    /**
     * Deletes depth-first, because a directory must be empty before delete() succeeds. The result
     * reflects only the top-level delete; failures inside are ignored. A missing path returns
     * false. If listFiles() returns null, this returns true without deleting the path.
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

    private void beginSearchCameraWizard() {
        log("beginSearchCameraWizard");

        if (wait_dialog != null) {
            wait_dialog.dismiss();
        }
        bInIPCamWizrad = true;
        if (mP2PGwRunning != null) {
            mSavedDID = mP2PGwRunning.mGatewayDID;
        }
        // State steps: 0 starts the wizard and moves to 1. 2 stays at 2 and re-enters WiFi_Wizard.
        // 3, set by searchCameraLan, resets to 0 and starts the wizard. In state 1 nothing
        // happens.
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

    private void handleSearchCameraWizardResult(Message msg) {
        log("handleSearchCameraWizardResult()");
        // msg.obj must be a list of SearchLAN_Result, as posted by beginSearchCameraLan.
        ArrayList<SearchLAN_Result> result = (ArrayList<SearchLAN_Result>) msg.obj;
        int size = result.size();


        JSONArray jarr = new JSONArray();

        // An empty result still calls the JS function, with "[]".
        if (size != 0) {
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject jobj = new JSONObject();
                    jobj.put("did", result.get(i).getDevId());
                    jarr.put(jobj);
                } catch (Exception e) {
                    e.printStackTrace();
                    // On an error, the entries built so far are still sent.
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

        // Setting 3 here makes the next beginSearchCameraWizard reset the state to 0 and start the
        // wizard afresh.
        i_WiFi_Wizard_run = 3;
        Message msg = mHandler.obtainMessage();
        msg.what = 55;
        msg.sendToTarget();

        return "waiting";
    }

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
                    // The copy count comes from SearchDID.i_lan_search_number, not from
                    // result.length, so the two must agree.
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
                    msg.what = 56;
                    msg.obj = m_listSearch;
                    msg.sendToTarget();
                }
            }
        }).start();
    }

}
