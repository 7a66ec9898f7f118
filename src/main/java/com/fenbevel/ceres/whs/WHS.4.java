package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations,IRecvIOCtrlListener{
    public static Handler mHandler;
    CountDownTimer mSearchTimer;
    private int SEARCH_BROADCAST_GATEWAY_PORT = 12000;
    private boolean mSearchResultValid = false;
    private TCPServerRunnable mSearchThread = null;
    private int SEARCH_TCP_LISTEN_PORT = 13000;
    private ArrayList<String> mSearchResult = null;
    private boolean stopGatewaySearch;
    private static int ONE_SEARCH_TIME = 10000;
    public static ArrayList<P2PDev> ms_devs=new ArrayList<P2PDev>();
    public static int i_WiFi_Wizard_run=0;
    public static boolean b_Run_Wizard=false;
    public static ProgressDialog wait_dialog;
    public static Context main_global_context;
    /**
     * Search Gateway information TCP listener.
     */
    class TCPServerRunnable implements Runnable {
        @Override
        public void run() {
            try {
                ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
                while(true){
                    Socket socket = serverSocket.accept();
                    log("get one gateway tcp connect");
                    if(true == mSearchResultValid){
                        new Thread(new TCPReadDataRunnable(socket)).start();
                    }
                }
            } catch(Exception e) {
                log("TCPServerRunnable exception!");
            }
            mSearchThread = null;
            log("exit TCP Listen thread");
        }
    }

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

                if (!stopGatewaySearch){
                    Message msg = mHandler.obtainMessage();
                    msg.what = 52;
                    msg.obj = mSearchResult;
                    msg.sendToTarget();
                }
            }
        }.start();

        if(null == mSearchThread) {
            mSearchThread = new TCPServerRunnable();
            new Thread(mSearchThread).start();
        }

        toast(R.string.searching);

        return "waiting";
    }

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
            cam.startAV(3, cameraIndex, Long.valueOf(eventUtcStartTime), true, 0);
        }
        else {
            Log.e("Save Camera Event", "Download Twice");
        }
    }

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
    public void launchGNU(){
        // Get the path of desired directory
        String strDstDir = ( Environment.getExternalStorageDirectory().getAbsolutePath()+ "/snapshot");
        File dir = new File(strDstDir);
        getAssets();
        String name= "GPL.pdf";
        File fileDst = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/snapshot/" + name);
        copy(main_global_context, name, strDstDir, name);
        Uri uri = Uri.parse(strDstDir + "/" + name);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(fileDst), "application/pdf");

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(intent);
    }
    Handler refreshDownloadProgressHandler;
    private Runnable refreshDownloadProgressRunnable;
    private boolean eventDownloadFinish = false;
    private int downloadStopCount = 0;
    private int preDownloadProgress = 0;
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
                    if (downloadStopCount == 200){
                        refreshDownloadProgressHandler.removeCallbacks(refreshDownloadProgressRunnable);
                        refreshDownloadProgressHandler = null;
                        refreshDownloadProgressRunnable = null;
                        downloadStopCount = 0;
                        dialog.dismiss();
                        showDownloadFailedAlertview();
                    }
                    else {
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

    private static String intToIp(final int i) {
        return (i & 0xFF ) + "." + ((i >> 8 ) & 0xFF) + "." + ((i >> 16 ) & 0xFF) + "." + ( i >> 24 & 0xFF) ;
    }

    public static String getWiFiIP(Context ctx) {
        final WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        if(!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = intToIp(ipAddress);
        return ip;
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
            sendSocket = new DatagramSocket(SEARCH_BROADCAST_GATEWAY_PORT);
            byte[] buffer = new byte[sendDate.length()];
            DatagramPacket sendPacket = new DatagramPacket(buffer, sendDate.length());

            byte[] data = sendDate.getBytes();
            sendPacket.setData(data);
            sendPacket.setLength(data.length);
            sendPacket.setPort(SEARCH_BROADCAST_GATEWAY_PORT);
            InetAddress broadcastAddr = InetAddress.getByName("255.255.255.255");
            sendPacket.setAddress(broadcastAddr);

            sendSocket.send(sendPacket);
        } catch (Exception e) {
            e.printStackTrace();
            log("Exception! " + e.getMessage());
        }

        if (sendSocket != null) {
            sendSocket.close();
        }

        releaseMulicast();
    }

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
}
