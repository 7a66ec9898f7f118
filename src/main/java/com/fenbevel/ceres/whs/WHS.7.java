package com.fenbevel.ceres.whs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.p2p.extend.Ex_IOCTRLListEventReq;
import com.p2p.extend.Ex_IOCTRLRemoveEventReq;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.starx.utils.StarxCheckGatewayUpgrade;
import com.starx.utils.StarxFileHandler;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, 
											WifiHotManager.WifiBroadCastOperations ,IRecvIOCtrlListener {
	
	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static String TAG = "WHS-Ceres";
	public static final String UPGRADE_SERVER_URL = ProjectDefineValue.getFwServerUrl();
	public static final String UPGRADE_SERVER_URL_V3 = ProjectDefineValue.getFwServerUrlV3();
	public static boolean mGatewayUpgradeCheck = false; //同一时间只允许检测一次固件更新
	public static Context main_global_context;
	public static Handler mHandler = null;
	private static P2PGateway mP2PGwRunning = null;

	private StarxCheckGatewayUpgrade mGatewayUpgrade; 
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;
	private Handler updateFwHandler;
	private Runnable updateFwRunnable;
	private int mStep = 0;
	private String gatewayCurVersion = "";
	private ProgressDialog mProgressDialog = null;
	/**
	 * The countdown length in one-second ticks, and the divisor used for the percentage.
	 */
	int countDownCurrentIndex = 300;
	///////////////////////////////////////////////
	//camera event list

	private boolean bIsGettingCamEvent = false;			/*Flag for GetCamsEventList*/
	private Date mCamEventDateStart = null;				/*store the getting event utc start time*/
	private Date mCamEventDateStop = null;				/*store the getting event utc stop time*/
	private int mCurrentSearchEventCameraIndex = 0;		/*current search event camera index*/
	private int mCurrentSearchEventCameraChannel = 0;		/*current search event camera channel*/
	private ArrayList<P2PDev> mCamEventDIDList = new ArrayList<P2PDev>(); //the connected cameras to query for events
	private ArrayList<CamEventInfo> mCamEventList = new ArrayList<CamEventInfo>(); //the store of all cameras's event list
	private GetCamsEventListRunnable mCamEventGetThread = null; //the thread for get camera event

	private int eventHasSendCount = 0;
	private int eventTotalCount = 0;
	
	private boolean bIsDelingCamEvent = false;		/*Flag for DelCamsEventList*/
	/**
	 * -1 in both fields means no deletion is in progress. initDelCamEventData sets the total and
	 * starts the index at 0.
	 */
	private int mCamEventDelTotal = -1;				/*The total count of the deleting events*/
	private int mCamEventDelIndex = -1;				/*The current deleting index*/
	private ArrayList<CamEventInfo> mCamDelEventList = null; //the delete events array
	private DelCamsEventListRunnable mCamEventDelThread = null; //the thread for delete camera event

	class CamEventInfo{
		private int camIndex = 0;		/*the camera index*/
		private int EventType = 0;		/*the event type*/
		private long utcTime = 0L;		/*the event position utc time*/
		private int EventStatus = 0;	/*the event status*/
		private boolean bSeled = false;						/* true:the event has been seled*/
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
		 * Used for deletions only. name stays null, so toString prints "null" for it.
		 */
		public CamEventInfo(long time, String id, String did) {
			this.utcTime = time;
			this.id = id;
			this.did = did;
		}
		
		/**
		 * Date.toString formats the time in the device's default time zone.
		 */
		public String toString() {
			Date d = new Date(this.utcTime);
			return id + "," + did + "," + name + "," + d.toString();
		}
	}

	
	class GetCamsEventListRunnable implements Runnable {
		
		private P2PDev searchCamera = null;
		public GetCamsEventListRunnable(P2PDev did)
		{
			searchCamera = did;
		}

		@Override
		public void run() {
			
			WHS.log("getting eventlist for camera: " + searchCamera.getDev_id1());
			// Needs mCamEventDateStart and mCamEventDateStop to be non-null. initGetamEventData
			// sets them and clearGetCamEventsData nulls them.
			WHS.log("start = " + mCamEventDateStart.toString() + ", end = " + mCamEventDateStop.toString());
			
			// The request window runs from start to stop, in milliseconds since the epoch as given
			// by Date.getTime.
			byte[] pIOData = Ex_IOCTRLListEventReq.parseConent(mCurrentSearchEventCameraChannel,
						mCamEventDateStart.getTime(), mCamEventDateStop.getTime(), (byte)0, (byte)0);
			searchCamera.sendIOCtrl_outer(10, pIOData, 24);
		}
		
	}


	class DelCamsEventListRunnable implements Runnable{

		@Override
		public void run() {
			// The index is advanced for every entry, including skipped ones. After the last send
			// it equals mCamEventDelTotal; for 3 events it ends at 3.
			for(CamEventInfo e : mCamDelEventList){
				mCamEventDelIndex++;
				int index = getCameraIndexFromDid(e.did);
				// An event whose DID matches no camera in ms_devs is skipped but still counted
				// toward the index.
				if(-1 == index){
					WHS.log("invalid did: " + e.did);
					continue;
				}
				P2PDev cam = ms_devs.get(index);
				byte[] pIOData = Ex_IOCTRLRemoveEventReq.parseConent(0, e.utcTime, (byte)1, 1);
				cam.sendIOCtrl_outer(108, 
					pIOData, 16);
				try{
					// Spaces the remove requests 50 ms apart.
					Thread.sleep(50);
				}catch(InterruptedException ie){
					ie.printStackTrace();
				}				
			}		
		}	
	}


	private void checkGatewayUpgrade() {
		log("checkGatewayUpgrade() mGatewayUpgradeCheck = " + mGatewayUpgradeCheck);
		// While a check is running, a second request only shows a notice. The flag is cleared on
		// user exit, download error, a JSON error in the gateway reply, or either dialog button.
		if (true == mGatewayUpgradeCheck) {
			toast(R.string.gateway_upgrade_check);

			//Update on firmware update label for user			
			callJSFunction("update_firemware_status_label", getString(R.string.gateway_upgrade_check) , null);
		} else {
			String curVerName = gatewayCurVersion;
			log("gateway curVer = " + gatewayCurVersion);
			if (gatewayCurVersion != null) {
				mGatewayUpgradeCheck = true;
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
					@Override
					public void onDownloadFinish(String newVersion) {
						// The download result is posted to mHandler as message 82 carrying the new
						// version, so it is handled on the handler's thread rather than the
						// downloader's.
						Message msg = mHandler.obtainMessage();
						msg.what = 82;
						msg.obj = newVersion;
						msg.sendToTarget();
					}					
				};
				
				String gatewayGeneration = null;
				try {
					// Reads the generation from a version such as "V3.1.2": the first
					// dot-separated part is "V3", and dropping its first character gives "3". On
					// any format error the generation stays null.
					gatewayGeneration = gatewayCurVersion.split("\\.")[0].substring(1);
				} catch(Exception e){
					Log.w(TAG, "WHS> FW Version format error " + gatewayCurVersion);
				}
				
				// "3".equals(null) is false, so an unparsable version falls back to
				// UPGRADE_SERVER_URL, not the V3 server.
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

	private void checkStep4GatewayUpgrade() {
		log("checkStep4GatewayUpgrade()");
		// If a check is already running, this goes straight to step 5.
		if (true == mGatewayUpgradeCheck) {
			mStep = 5;
			updateCheckStep();
		} else {
			mGatewayUpgradeCheck = true;
			SharedPreferences preferences = getSharedPreferences(
					"gateway", Context.MODE_PRIVATE);
			// The stored version is keyed by the running gateway's DID, so mP2PGwRunning must be
			// non-null here. If no version is stored, this also advances to step 5.
			String curVerName = preferences.getString(
					mP2PGwRunning.mGatewayDID, null);
			log("gateway curVer = " + curVerName);
			
			if (curVerName != null) {
				mGwDlListener = new StarxCheckGatewayUpgrade.GwDownloadListener() {
					
					@Override
					public void onDownloadFinish(String newVersion) {
						Message msg = mHandler.obtainMessage();
						msg.what = 82;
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
				mStep = 5;
				updateCheckStep();
			}
		}
	}

	
	

	private void sendUpgradeCmd2GatewayReq(Message msg) {
		Log.e("firmware update","sendUpgradeCmd2GatewayReq");
		String path = StarxFileHandler.getSDRootPath() + "/WHS/gateway.zip";
		boolean b = StarxFileHandler.fileIsExists(path);
		// With no downloaded zip, or no authenticated gateway, the upgrade is skipped and the flow
		// moves to step 5.
		if(b == false || mP2PGwRunning == null || mP2PGwRunning.isAuth == false)
		{
			mStep = 5;
			updateCheckStep();
		}
		else
		{
			long size = StarxFileHandler.getFileSizes(path);
			String md5 = StarxFileHandler.md5sum(path);
			// If no checksum is produced, nothing is sent and the step does not advance.
			if (md5 != null) {
				mP2PGwRunning.sendUpgradeRequest(size, md5, (String)msg.obj);
			}
		}	
	}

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
					// The firmware upload runs on its own thread so the file transfer stays off
					// the handler's thread. It reads the same fixed path that was checked before
					// the request.
					new Thread(new Runnable() {

						@Override
						public void run() {
							mP2PGwRunning
									.sendUpgradeFirmware(StarxFileHandler
											.getSDRootPath() + "/WHS/gateway.zip");
						}
					}).start();
				} else if ("reject".equals(res)) {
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

	private void handleGatewayDownloadComplete() {
		log("handleGatewayUpgradeComplete()");
		// The dialog cannot be cancelled, so the gateway always gets an answer. The yes label is
		// on the negative button and sends "yes"; the cancel label is on the positive button and
		// sends "no".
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
	 * Ticks once a second and stops when the countdown reaches 0 or the dialog is no longer
	 * showing. With a start of 300, that is about five minutes.
	 */
	private void updateProgressViewForFirmwareUpdate(){
		
		updateFwHandler = new Handler();
		updateFwRunnable = new Runnable() {
			public void run() {
				Log.e("updateFwHandler", "Calls");
				// The dialog was closed some other way, so the ticking stops and the references
				// are dropped.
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
						// Integer division turns the remaining ticks into a percentage. At 299
						// left, 299*100/300 = 99, so the bar shows 1%; at 150 it shows 50%; at 0
						// it shows 100%.
						int percent = 100 - (countDownCurrentIndex * 100 / 300);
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


	public void fullExitApp() {
		log("fullExitApp()");
		if (mP2PGwRunning != null) {
			// The DID is read before mP2PGwRunning is nulled. The gateway is disconnected before
			// its P2P count is cleared.
			p2p_gateway_disconnect_by_myself(mP2PGwRunning.mGatewayDID);
			P2PGateway gw = getP2PGatewayFromDid(mP2PGwRunning.mGatewayDID);
			if (gw != null) {
				gw.clearP2pCount();
			}
			mP2PGwRunning = null;
		}
		disconnAllIPCams();
		
		//Logout gateway
		callJSFunction("logout_gateway()", null, null);
		
	}
		
	/**
	 * Unlike fullExitApp, this also deinitializes every P2PDev and finishes the activity.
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
		callJSFunction("logout_gateway()", null, null);
		
		finish();			
	}


	public void disconnAllIPCams() {
		log("disconnAllIPCams");
		if (ms_devs != null && ms_devs.size() != 0) {
			for (int i = 0; i < ms_devs.size(); i++) {
				P2PDev cam = ms_devs.get(i);
				// Listeners are removed before disconnecting so no callbacks reach this activity
				// afterward. The shared list is then emptied.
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
	 * Relies on main_global_context being set before the first call.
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

	private void showCameraEventList(Message msg){
		if(msg == null){
			toast(R.string.parameter_error);
		}else{
			log("camera_list params = " + (String) msg.obj);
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

	private void showCameraEventActivity(String did, int index, String time){
		log("showCameraEventActivity(). did = " + did + ", index = " + index + ", time = " + time);
	}
	
	///////////////////////////////////////////////////////////////////////////
	///*********** Camera Event list ***********///
	
	private void clearDelCamEventsData(){
		bIsDelingCamEvent = false;
		mCamEventDelTotal = -1;
		mCamEventDelIndex = -1;
		mCamDelEventList = null;
		mCamEventDelThread = null;
	}
	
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
	
	private void beginDeleteCameraEventList(Message msg){
		log("beginDeleteCameraEventList()");
		if(msg == null){		
			toast(R.string.parameter_error);
		}else{
			log("params = " + (String) msg.obj);		
			// Only one deletion runs at a time. A request made while one is running is dropped,
			// not queued.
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
					// Resets the flag on a parse error so later deletion requests are not blocked.
					clearDelCamEventsData();
				}		
			}
		}
		
	}
	
	private void handleDelEventlistResp(){
		log("handleDelEventlistResp(). total = " + mCamEventDelTotal + ", currIndex = " + mCamEventDelIndex);
		
		// Deletion state is cleared only once the sender has passed every entry. A response that
		// arrives earlier leaves the state in place.
		if (mCamEventDelIndex >= mCamEventDelTotal) {
			log("delete camera event list finish!");
			clearDelCamEventsData();
		}
	}
	

	
	private void clearGetCamEventsData(){
		bIsGettingCamEvent = false;
		if(mCamEventDateStart != null) mCamEventDateStart = null;
		if(mCamEventDateStop != null) mCamEventDateStop = null;
		if(mCamEventGetThread != null) mCamEventGetThread = null;
		
		mCamEventDIDList.clear();
		mCamEventList.clear();						
		System.gc();	
	}
	
	private void initGetamEventData(long start, long end){
		bIsGettingCamEvent = true;
		mCamEventDateStart = new Date(start);
		mCamEventDateStop = new Date(end);
		
		mCamEventDIDList.clear();
		mCamEventList.clear();	
		
		if(ms_devs != null){
			int num = ms_devs.size();
		
			// Only cameras connected at this moment are queried. Ones that connect later are not
			// added to this search.
			for(int i = 0, index; i < num; i++){
				index = i;
				P2PDev cam = ms_devs.get(index);
				if(cam.isConnected()){				
					mCamEventDIDList.add(cam);
				}
			}		
		}
	}
	
	public boolean checkDidIsDWH(String did){
		// Compares the first two characters with "AH", ignoring case. A null DID or one shorter
		// than two characters throws.
		if(did.subSequence(0, 2).toString().toUpperCase().equals("AH"))
			return true;
		else
			return false;
	}	
	
	public String beginGetAllCamEventlist(long start, long end) {
		String errorStr;
		// A zero for either bound is rejected. "waiting" means the search started and its result
		// will come through the JavaScript callback.
		if(0L == start || 0L == end){
			errorStr = "paramter error";
		}else if(null == ms_devs || ms_devs.size() == 0){
			errorStr = "no cameras";
			Log.e("beginAllCamEventlist()", errorStr);
		}else{
			// The camera index and channel are reset before the data is rebuilt, so the search
			// starts from the first connected camera.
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
		
		// The index reaching the list size ends the search. With no connected cameras the size is
		// 0, so an empty result goes to JavaScript at once.
		if(mCurrentSearchEventCameraIndex == mCamEventDIDList.size()){
			log("get all cameras event list finished!");
			printAllCamEventList();
			
			try{
				String jsonStr = buildCamEventlist2JsonStr();
				log("jsonStr = " + jsonStr);
				if(jsonStr != null){
					callJSFunction("native_ipc_eventlist", "CameraEventList", jsonStr);
				}
			}catch(JSONException e1) {
				e1.printStackTrace();
			}			
			bIsGettingCamEvent = false;
		}else if(mCurrentSearchEventCameraIndex <= mCamEventDIDList.size()){
			eventTotalCount = 0;
			eventHasSendCount = 0;
			new Thread(new GetCamsEventListRunnable(mCamEventDIDList.get(mCurrentSearchEventCameraIndex))).start();
		}
	}
	
}
