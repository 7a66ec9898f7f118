package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.p2p.pppp_api.P2P_Error_Message;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivityLiveView;
import com.velvalia.app02hd.ActivityWizard;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener
{
	public static Handler mHandler = null;
	public static Context main_global_context;
	public static boolean isEnteringStatusPage = false;
	private static P2PGateway mP2PGwRunning = null;
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static volatile int m_LiveViewType = 1;
    
	public static volatile boolean m_bLogout = false;
	public static volatile boolean bInIPCamWizrad = false;

	private static WifiManager     mWifiManager   = null;
	public static	String mSavedSSID = null ;
	private static String mSavedDID = null ;
	public static	int		 save_getNetworkId = 0 ;
	public  static boolean m_bClearCamConn = false;
	public static boolean mRunLvieView = false;
	public static  volatile boolean mResetAllGatewayRunning = false;
	
	public static ArrayList<ItemModel> mItemsList = null;
	
	private boolean mSearchResultValid = false;
	private TCPServerRunnable mSearchThread = null;
	private int SEARCH_TCP_LISTEN_PORT = 13000;
	private int SEARCH_TCP_READ_TIMEOUT = 3000; //ms
	private ArrayList<String> mSearchResult=null;
	private boolean mbResetPwd=false;
	private String gatewayCurVersion="";
	
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop = null;
	private int mCurrentSearchEventCameraChannel = 0;
	private int mCamEventDelIndex = -1;
	private ArrayList<CamEventInfo> mCamDelEventList = null;
	
	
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
    
    private void p2p_gateway_auth_ok(Message msg){
    	log("p2p_gateway_auth_ok. mResetAllGatewayRunning = " + mResetAllGatewayRunning);
    	String password = (String) msg.obj;
    	if (mResetAllGatewayRunning) {
    		resetSendRestfactoryCommand();
    	} else {
    		toast(R.string.password_ok);
    		if(!mbResetPwd){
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
    				msg.what = 7;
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
				char ch_temp = 34 ;
				String str_temp = String.valueOf(ch_temp);
				if(mSavedSSID != null && !mSavedSSID.isEmpty() && mSavedSSID.subSequence(0, 1).equals(str_temp))
				{
					mSavedSSID =(String) mSavedSSID.subSequence(1, mSavedSSID.length()-1);
				}
			}
		}
	}
	private void connect_save_SSID()
    {
    	log("connect_save_SSID. ");
		
	    mWifiManager.reconnect();
	    
	    if (mP2PGwRunning == null && mSavedDID != null) {
	    	Message msg = mHandler.obtainMessage();
			msg.what = 7;
			msg.obj = mSavedDID;
			msg.sendToTarget();
	    }
    }
    
    public  static void connect_save_SSID2()
    {
    	log("connect_save_SSID. ");
        mWifiManager.reconnect();
	    
	    if (mP2PGwRunning == null && mSavedDID != null) {
	    	Message msg = mHandler.obtainMessage();
			msg.what = 7;
			msg.obj = mSavedDID;
			msg.sendToTarget();
	    }
	    
	    Log.v("WHS-Ceres", "exit");
    	Message msg = mHandler.obtainMessage();
        msg.what = 100000;
        msg.obj = "," + ActivityLiveView.wizard_curCamera.getDev_id1() + "," + ActivityLiveView.wizard_curCamera.getView_pwd();
        msg.sendToTarget();
        
    	int NETWORKID = save_getNetworkId;
    	Log.e("wizard", String.valueOf(NETWORKID));
    	mWifiManager.enableNetwork(NETWORKID, true);
    	
    }
    
    //-----------------------------------------------------------------------------------------------------------------------------
    
    public static void Live_View()
	{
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
		
		public CamEventInfo(int cam_index, int event, long time, int status,String id,String did,String name)
		{
			camIndex = cam_index;
			EventType = event;
			utcTime = time;
			EventStatus = status;
			bSeled = false;
			
			this.id = id;
			this.did = did;
			this.name = name;
		}
		
		public CamEventInfo(long time,String id, String did)
		{
			utcTime = time;
			this.id = id;
			this.did = did;
		}
		
		@Override
		public String toString(){
			Date d = new Date(utcTime);
			return id+","+did+","+name+","+d.toString();
		}
	}
	
	
	class GetCamsEventListRunnable implements Runnable
	{
		private P2PDev searchCamera = null;

		public GetCamsEventListRunnable(P2PDev did)
		{
			searchCamera = did;
		}
		
		@Override
		public void run() 
		{
			log("getting eventlist for camera: " + searchCamera.getDev_id1());
			log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());

			byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel, mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte) 0, (byte) 0);
			searchCamera.sendIOCtrl_outer(10, pIOData, 24);
		}
	}

	class DelCamsEventListRunnable implements Runnable
	{
		@Override
		public void run() 
		{
			for (CamEventInfo e : mCamDelEventList)
			{
				mCamEventDelIndex++;
				
				int index = getCameraIndexFromDid(e.did);
				if (-1 == index) {
					log("invalid did: " + e.did);
					continue;
				}
				
				P2PDev cam = ms_devs.get(index);
				byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte) 1, 1);
				cam.sendIOCtrl_outer(108, pIOData, 16);
				
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
			}
		}
	}

	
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
		    	SharedPreferences preferences = getSharedPreferences("gateway", 0);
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
	
	class TCPServerRunnable implements Runnable 
	{
		@Override
	    public void run()
	    {
	        try 
	        {
	        	ServerSocket serverSocket = new ServerSocket(SEARCH_TCP_LISTEN_PORT);
	            while (true) 
	            {
	                Socket socket = serverSocket.accept();
	                
	                log("get one gateway tcp connect");
	                
	                //if still valid
	                if (true == mSearchResultValid)
	                {
	                	new Thread(new TCPReadDataRunnable(socket)).start();
	                }
	            }
	        } 
	        catch (Exception e)
	        {
	        	log("TCPServerRunnable exception!");
	        	mSearchThread = null;
	        	log("exit TCP Listen thread");
	        }
	    }
	}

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
						if(!mSearchResult.contains(result))
							mSearchResult.add(result);
						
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
