package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;
import com.p2p.extend.Ex_IOCTRLPlayRecordResp;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.ActivitySettingAdvanced;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.DebugLog;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02hd.Packet;
import com.velvalia.app02shc.R;
import com.starx.utils.StarxNetworkUtil;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity
        implements IAVListener ,WifiHotManager.WifiBroadCastOperations , IRecvIOCtrlListener {


	//=================================================
	public static boolean isEnteringStatusPage = false;
	public static String TAG = "WHS-Ceres";
	
	//=================================================
	private static P2PGateway mP2PGwRunning = null;

	//=================================================
	public static ArrayList<P2PDev> ms_devs = new ArrayList<>() ;
	public static WHS SELF = null;
	public static Handler mHandler;
	public static volatile boolean m_bLogout = false;
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	public static boolean b_onRegistered = false;
	public static Context main_global_context;
	public static volatile boolean mResetAllGatewayRunning = false;
	public static ArrayList<ItemModel> mItemsList = null;
	private int curIndex;
	
	//==================================================
	private AlertDialog mDlg_auth_admin_pwd;
	private boolean m_bEnterAdvanced;
	private boolean needCheckAdminPassword = false;
	private String mInitString;
	
	//========================= P2P Gateway =====================
	protected ArrayList<P2PGateway> mP2PGatewayList = null;
	private boolean mbResetPwd = false;
	private boolean eventDownloadFinish = false;

	//===============================================================
	/*define a class to record events from all camera.*/
	class CamEventInfo {
		private int camIndex = 0;
		private int EventType = 0;
		private long utcTime = 0;
		private int EventStatus = 0;
		private boolean bSeled = false;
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
		
		public CamEventInfo(long time, String id, String did) {
			this.utcTime = time;
			this.id = id;
			this.did = did;
		}
		
		@Override
		public String toString() {
			Date d = new Date(utcTime);
			String originId = this.id;
			return originId + "," + did + "," + name + "," + d.toString();
		}		
	};
	
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<>();
	private boolean bIsGettingCamEvent = false;
	private Date mCamEventDateStart = null;
	private Date mCamEventDateStop = null;
	private int mCurrentSearchEventCameraIndex = 0;    // used to search event for all cameras. default camera is 0.
	private int mCurrentSearchEventCameraChannel = 0;    // used to search event for all camera channels. default channel is 0.
	private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<>();
	private int eventHasSendCount = 0;
	private int eventTotalCount = 0;

	@Override
	public void updateAVInfo2(int type, Object obj, int index, int state) {
	}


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
					byte tCur[] = new byte[8];
					System.arraycopy(data, j*nLEN_HEAD+pos, tCur, 0, tCur.length);
					Ex_DayTime_t time = new Ex_DayTime_t(tCur);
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

	private void handleP2PCamEventlistErrorDid(Message msg) {
		log("handleP2PCamEventlistErrorDid()");

		String did = (String)msg.obj;
		log("did = " + did);
		this.getNextCamEventlist();
	}
	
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
				msg.what = 200;
				msg.obj = String.format("{\"id\":\"%s\",\"did\":\"%s\",\"state\":\"%s\",\"code\":\"%s\"}", camId+"", cam.getDev_id1(), state, String.valueOf(codeInfo));
				mHandler.sendMessageDelayed(msg, 10);
			}
			
			if(5006 == codeInfo && !m_bLogout) {	
				// try to reconnect.
				cam.stopConn(true);   //stop this connection.
				if(isEnteringStatusPage) {
					cam.startConn(0);
				}
			}
		}
	}

	@Override
	public void onRecvIOCtrlData(int avChannel, Object obj, byte[] data) {
		log("WHS - onRecvIOCtrlData(). codeInfo = " + avChannel);
		
        Message msg = mHandler.obtainMessage();
        msg.what = 203;
        msg.arg1 = avChannel;
        msg.obj = obj;       
        if(null != data) 
        {
            Bundle bundle= new Bundle();
		    bundle.putByteArray("data", data);
		    msg.setData(bundle);									    	             
		    if ( avChannel == 8 
		       ) {
	    		handleP2PCamRecord(avChannel, data);
	    		return;
		    }   
        }
        
        mHandler.sendMessage(msg);
		
	}
	
	private boolean handleP2PCamRecord(int avChannel, byte[] data) {
		boolean handled = false;
		int nLEN_HEAD_RESP = 12;
		if(data.length >= nLEN_HEAD_RESP) {
			
			Ex_IOCTRLPlayRecordResp stPlayResp = new Ex_IOCTRLPlayRecordResp(data, 0);
			DebugLog.v(TAG, "handleP2PCamRecord(): codeInfo="+avChannel);
			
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
							startActivityForResult(intent, 11);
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
	
	public static boolean isPortrait() {
		SELF.getWindowManager().getDefaultDisplay().getMetrics(ms_displayM); 
		final int nWidth = ms_displayM.widthPixels;
		final int nHeight = ms_displayM.heightPixels;  
		
		return (nWidth < nHeight); 
	}	
	
	public static String infoCode2Str(Context context, int infoCode) {
		String str = "";
		switch (infoCode) {
		case 5001:
			str = context.getString(R.string.info_connecting);
			break;
		case 5003:
			str = context.getString(R.string.info_connect_wrong_did);
			break;
		case 5004:
			str = context.getString(R.string.info_connect_wrong_pwd);
			break;
		case 5005:
			str = context.getString(R.string.info_connect_fail);
			break;
		case 5009:
			str = context.getString(R.string.info_connected);
			break;
		}
		return str;
	}
	
	//===================================================
	public void confirmToDeleteItem(final String functionName, final String functionParameter) { 
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.e("confirmToDeleteItem", "javascript:"+functionName+"("+functionParameter+");");
				WebView webView = (WebView) appView.getEngine().getView();
				webView.loadUrl("javascript:"+functionName+"("+functionParameter+");",null);
			}
		});
	}
	    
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
		boolean ret = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) main_global_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();

		if ((null != info) && (null != refNetType)) {
			refNetType[0] = info.getType();
		}

		ret = (info != null);
		return ret;
	}
	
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

	private void p2p_gateway_disconnect_all() {
		log("p2p_gateway_disconnect_all");
		
		if(mP2PGwRunning != null) {
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			P2PGateway gw = getP2PGatewayFromDid(mP2PGwRunning.mGatewayDID);
			
			if(gw != null)gw.clearP2pCount();
			mP2PGwRunning = null;
		}
	}
	
	protected void p2p_gateway_disconnect_by_myself(String did) {
		log("p2p_gateway_disconnect_by_myself. did = " + did);

		P2PGateway gw = getP2PGatewayFromDid(did);
		if(gw == null) {
			toast(R.string.gateway_not_exist);
		} else {
			gw.disconnect();
		}
	}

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
				setGatewayAESKey(gw.mGatewayDID);			
				mP2PGwRunning = gw;
				mP2PGwRunning.start_to_connect();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void p2p_gateway_reconnect_start(Message msg) {
		log("p2p_gateway_reconnect_start");

		// check network before you try to connect gateway.
		if (!StarxNetworkUtil.isNetworkAvailable(this)) {
			toast(R.string.please_check_network);
		}		
		
		// when manual connect the gateway, you should show "connecting" dialog.
		callJSFunction("native_p2p_connect_result", "Connecting", "");		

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
	
}
