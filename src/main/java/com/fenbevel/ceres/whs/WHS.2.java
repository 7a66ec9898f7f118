package com.fenbevel.ceres.whs;
import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import com.p2p.pppp_api.PPPP_APIs;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.starx.utils.StarxNetworkUtil;
import com.fenbevel.gesturelock.LockActivity;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener, WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener{
	public static Context main_global_context;
	static final String[] PERMISSIONS = new String[] {
		Manifest.permission.RECORD_AUDIO,
		Manifest.permission.GET_ACCOUNTS,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.WRITE_EXTERNAL_STORAGE };
	
	public static boolean mPreConnectGateway = false;
	public static String mGestruePwInput = null;
	public static boolean mPinlockEnabled = false;
	public static boolean mGesturePwExist = false;
	public static boolean mAppRunInBackground = true;
	public static int ACTIVITY_REQUEST_CODE_GATEWAY_AUTH = 5;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;
	protected ArrayList<P2PGateway> mP2PGatewayList = null;

	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	public static WHS SELF = null;
	public static volatile boolean m_bLogout = false;
	
	public static DisplayMetrics ms_displayM = new DisplayMetrics();
	public static int ms_nWidth = 1;
	public static int ms_nHeight =1;
	public static int ms_nWidthOneItem = 1;
	public static int ms_nHeightOneItem = 1;
	public static int ms_nWidthVideo = 1;
	public static int ms_nHeightVideo = 1;

	public static Handler mHandler;

	private Monitor mMonitorView;
	
	private static boolean m_bCheckPermission = false;

	private PermissionsChecker mPermissionsChecker; // 权限检测器
	
	private int mStep = 0;
	private String mInitString;
	private WebAppInterface mWebAppInterface;
	
	
	public static AnimationDrawable animation = null;
	
	public static volatile boolean bInIPCamWizrad = false;
	public static boolean b_Wizaer_runing = false;
	
	public static int NOTIFICATION_ID = 1;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.init();
        log("WHS - onCreate");
        main_global_context = this;
        m_bLogout = false;
        // ms_devs and SELF are static and outlive a recreated activity in the same process, so the
        // list is emptied and SELF repointed to this instance.
        ms_devs.clear();
        SELF = this;
        mPermissionsChecker = new PermissionsChecker(this);
        mStep = 0;
        getScreenSize();
        handler_init();
        int n = PPPP_APIs.ms_verAPI;
        String apiver = String.format("API ver: %d.%d.%d.%d", ((n >> 24) & 0xff),((n >> 16) & 0xff),((n >> 8) & 0xff), (n & 0xff));
        log(apiver); 
        mInitString = "ECGBFFBJKAIEGHJAEBHLFGEMHLNBHCNIGEFCBNCIBIJALMLFCFAPCHODHOLCJNKIBIMCLDCNOBMOAKDMJGNMIJBJML";
        
    	initP2PDev();
    	
    	mP2PGatewayList = new ArrayList<P2PGateway>();
    	
    	mMonitorView = new Monitor(this,null);
    	mMonitorView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 400));
    	mMonitorView.setVisibility(View.GONE);
    	
    	mWebAppInterface = new WebAppInterface(this);
    	WebView webView = (WebView)appView.getEngine().getView();
    	// The object is exposed to page scripts as window.native.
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
            // Reacting only to ACTION_UP gives one JavaScript call per press. Returning true
            // consumes the key so the WebView does not handle back itself.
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
        // There are nine frames of 200 ms each, so one loop lasts 1.8 s and repeats because
        // oneShot is false.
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
        
        // Both flags are read once at creation. Only mGesturePwExist is refreshed on each resume.
        mPinlockEnabled = isPINLockEnabled();
        mGesturePwExist = isGesturePwExist();
        getWifiInfo();
    }
	private boolean checkPlayServices() {
		boolean googleservice_installed = false;
		try
		{
        // getPackageInfo throws NameNotFoundException when the package is absent, which leaves the
        // result false.
        PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo("com.google.android.gms", 0);
        if(info != null){
        	googleservice_installed = true;}
		}
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();

		}
		return googleservice_installed;
	}
	public boolean isTablet() {
		// Both large and xlarge layouts count as tablets because the masked size is compared with
		// >=.
		return (getApplicationContext().getResources().getConfiguration().screenLayout
		            & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	private void showGCMNotification(String message){
    	log("showGCMNotification");
        NotificationManager notificationManager;
        Notification notification = new Notification();
        String title = null;
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE); 
  
        //this indent is when you click the notification to which Activity jump
		Intent in = new Intent(this, WHS.class);
        // A unique action per call makes each Intent distinct under filterEquals, so request code
        // 0 with FLAG_UPDATE_CURRENT creates a fresh PendingIntent and does not reuse the previous
        // one.
        in.setAction("" + System.currentTimeMillis());
        in.setFlags(2);
        
        in.putExtra("message",message);
        
        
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
        // The fixed NOTIFICATION_ID means every new warning replaces the one already shown instead
        // of stacking.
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
        // m_bCheckPermission is static, so the permission screen is launched at most once per
        // process, even if permissions are still missing on later resumes.
        if ( mPermissionsChecker.lacksPermissions(PERMISSIONS)
        		&& ( m_bCheckPermission==false ) ) 
        {
            startPermissionsActivity();
            m_bCheckPermission = true;
        }
        else 
        {
        	mGesturePwExist = isGesturePwExist();
        	Log.e("onResume","mAppRunInBackground = "+mAppRunInBackground);
	        if (mAppRunInBackground && mPinlockEnabled && mGesturePwExist) 
	        {
				// The flag is cleared before starting LockActivity, so the onResume that follows
				// its return does not open the lock again.
				mAppRunInBackground = false;
				
				Intent in = new Intent(this, LockActivity.class);
				startActivity(in);
	        }
        } 
    }
    @Override
    protected void onStart() {
        super.onStart();
        log("WHS - onStart()");
    }
    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, 0, PERMISSIONS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        log("WHS - onStop()");
        // The background flag is only set while pin lock is enabled, so disabling it stops the
        // lock screen from appearing on the next resume.
        if (mPinlockEnabled && !isAppOnForeground()) {
    		log("App run in background");
    		mAppRunInBackground = true;
        }
    }
	
	/**
	 * This lets other classes route a result through the same handling as a normal activity
	 * result.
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
				// While a gateway pre-connect is in progress, the password is left in the static
				// field for P2PGateway to read. Otherwise the connection starts here.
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
			// This runs whatever the result of the AES key screen was: it moves to step 3 and
			// re-checks after the 1 s delay.
			mStep = 3;
			updateCheckStep();
		} 
		else if( (requestCode == 2) )
		{
			// nothing to do
		}
		else if( (requestCode == 10) )
		{
			// The wizard flag is cleared before rejoining the saved SSID.
			bInIPCamWizrad = false;
			connect_save_SSID();
			try
			{
			  String search_ret = intent.getStringExtra("saerch_result");
			  log("search_ret = " + search_ret);
			  
			  JSONArray jArray = new JSONArray(search_ret);  
				  
		      // An empty array still posts an empty list. If any entry lacks "did" or "ipaddr",
		      // getString throws and the whole batch is dropped in the catch.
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
				msg.what = 0x36;
				msg.obj  = result;
				msg.sendToTarget();
				
			} catch (Exception e)
			{
				 e.printStackTrace();
			}
		}
		else if( (requestCode == 11) )
		{
			log("back from REQ_CODE_ADV_SETTING");
		}
		else if( (requestCode == 12) )
		{
			callJSFunction("footer_goto_1_status_page", "",""); 
		}
		else if( requestCode == 0 && resultCode == 1)
		{
		    this.finish();
		}
		
		// super is called last so Cordova plugins also receive every result after the native
		// handling.
		super.onActivityResult(requestCode, resultCode, intent);
	} 

	private void setGatewayAESKey(String did) {
		log("setGatewayAESKey() did = " + did);

		String aesKey = getAesKey(did);
		// The key is applied only when one is stored and the device is also marked as having saved
		// it. Otherwise the current AES key stays as it is.
		if (null != aesKey && isDeviceSavedAESKey(did)) {
			AESUtils.setAesKey(aesKey);
			log("Uesed AES Key of did = " + did);
		}
	}

	private void updateCheckStep() {
		log("updateCheckStep()");
		// Message 0x50 is handled by handleUpdateCheckStep on the main thread.
		mHandler.sendEmptyMessageDelayed(0x50, 1000); // check steps after 1s
	}
	
	private void handleUpdateCheckStep() {
		log("handleUpdateCheckStep(). mStep = " + mStep);
		// Steps 0 and 4 do nothing, and 5 only logs. Only steps 1 to 3 trigger a check.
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
	 	getWindowManager().getDefaultDisplay().getMetrics(ms_displayM);
		ms_nWidth = ms_displayM.widthPixels;
		ms_nHeight = ms_displayM.heightPixels;
		ms_nWidthVideo = ms_displayM.widthPixels;
		// Video height is 3/4 of the full width, multiplied before the integer division. For
		// example, 1080 px wide gives 810.
		ms_nHeightVideo = ms_nWidthVideo * 3 /4;
		ms_nWidthOneItem = ms_displayM.widthPixels - 12;
		// Items are 12 px narrower than the screen. For example, 1080 px gives 1068 × 801.
		ms_nHeightOneItem = ms_nWidthOneItem * 3 /4;
	}
	
	private void initP2PDev() {
		P2PDev.ms_bNetworkAvailable = StarxNetworkUtil.isNetworkAvailable(this);
		P2PDev.initAll();
	}

	private void handler_init(){
		// The Handler is created in onCreate without a Looper argument, so it binds to the main
		// thread. Every case below runs on the UI thread, which lets other threads post here
		// through the static mHandler.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what)
				{
					case 0x00:
						{
							String msgString = (String) msg.obj;
							// getIdentifier returns 0 when no string resource has that name. The
							// text is then shown as given.
							int id = getApplicationContext().getResources().getIdentifier(msgString, "string", getPackageName());

							if( id != 0 )
							{
								msgString = getApplicationContext().getString(id);
							}
							android.widget.Toast.makeText(getApplicationContext(),msgString,android.widget.Toast.LENGTH_SHORT).show(); 
						}	
						break;
					case 0x01: // GATEWAY CONNECT JUST START
						p2p_gateway_connect_start(msg);
						break;
					case 0x02: // GATEWAY DISCONNECT
						p2p_gateway_disconnected(msg);
						break;
					case 0x03: // LOAD HOMEPAGE URL
						load_homepage_url();
						break;
					case 0x05: // GATEWAY LOGIN FAIL
						p2p_gateway_connect_fail(msg);
						break;
					case 0x06: // GATEWAY LOGIN OK
						m_bLogout  = false;
						p2p_gateway_connect_success(msg);
						break;
					case 0x07: // GATEWAY RE-CONNECT JUST START
						p2p_gateway_reconnect_start(msg);
						break;
					case 0x08: // GATEWAY P2P CONNECT OK
						p2p_gateway_auth_ok(msg);
						break;
					case 0x09: // GATEWAY P2P CONNECT AUTH FAIL
						p2p_gateway_auth_not_ok(msg);
						break;
					case 0x0a: // check if has next action
						callJSFunction("native_sensor_next_action","NextAction",(String) msg.obj);
						break;
					case 0x0b: // open camera
						open_camera(msg);
						break;
					case 0x0c: // close camera
						close_camera();
						break;
					case 0x0d: // enter advanced settting
						String did = (String) msg.obj;
						enter_advanced_setting(did);
						break;
					case 0x0f: // show event list
						showCameraEventList(msg);
						break;
					case 0x10: // check gateway upgrade
						checkGatewayUpgrade();
						break;
					case 0x11: // check pin lock setup
						checkPinlockSetup();
						break;
					case 0x12: // connect camera
						conn_camera(msg);
						break;
					case 0x13: // new pin lock state data
						changePinlockState(msg);
						break;
					case 0x14: // gateway upgrade check exit
						checkGatewayUpgradeExit(msg);
						break;
					case 0x15: // open video record
						open_camera_record(msg);
						break;
					case 0x16: // delete event list
						beginDeleteCameraEventList(msg);
						break;
					case 51: // send control command
						{
							String cmdType = (String) msg.obj;
							// Event list requests containing "getEventListMix" go through the
							// looping variant, and all other commands are sent once.
							if (cmdType.contains("getEventListMix")) {
								request_command_loop((String) msg.obj);
							} else {
								request_command((String) msg.obj);
							}
						}
						break;
					case 52: // handle search gateway information result
						handleSearchGatewayInfoResult(msg);
						break;
					case 53:
						beginSearchCameraWizard();//the wifi hot camera
						break;
					case 54:
						{
					      handleSearchCameraWizardResult(msg);
							break;
						}
					case 55: // CAMERA SEARCH LAN
						beginSearchCameraLan();
						break;
					case 56: // CAMERA SEARCH LAN OK
						{
							handleSearchCameraLanResult(msg);
							break;
						}
					case 0x50: // check steps
						handleUpdateCheckStep();
						break;
					case 81: // handle load gateway AES key rsp
						handleGatewaySaveAesKeyRsp(msg);
						break;
					case 82: // send upgrade command to gateway
						sendUpgradeCmd2GatewayReq(msg);
						break;
					case 83: // handle send upgrade command to gateway rsp
						handleSendUpgradeCmd2GatewayRsp(msg);
						break;
					case 84: // gateway download complete
						handleGatewayDownloadComplete();
						break;
					case 85: // gateway download error
						handleGatewayDownloadError();
						break;
					case 0x5A:
						showTimeFilter();
						break;
					case 101: // sensor status
					{
						// The return value is ignored, so the status is always forwarded to
						// JavaScript whether or not it was a power switch failure.
						powerSwitchActionFail((String) msg.obj);
						callJSFunction("native_sensor_status","NextAction",(String) msg.obj);
						break;
					}
					case 102: // gateway logout
						p2p_gateway_logout(msg);
						break;
					case 200: // camera state change
						log("inform html camera state: " + (String) msg.obj);
						callJSFunction("native_ipc_state_change","IpCamState",(String) msg.obj);
						break;
					case 201: // receive camera AV info data 
						handleP2PCamAVInfoData(msg);
						break;
					case 202: // receive camera AV info data 
						handleP2PCamAVInfo2Data(msg);
						break;
					case 203: // receive camera IOCTRL data 
						handleP2PCamIOCtrlData(msg);
						break;
					case 204: // receive camera new security code 
						handleP2PCamNewSecurityCode(msg);
						break;	
					case 300:
						handleP2PCamEventlistErrorDid(msg);
						break;
					case 901: // reset command reply
						getResetCommandReply(msg);
						break;
					case 902: // stop resetting all gateways
						stopResetAllGateways();
						break;
					case 1000:
						fullExitApp();
						break;
					case 1001:
					{
						String newCameraPassword = (String) msg.obj;
						syncCameraPasswordToItemModel(newCameraPassword);
						break;
					}
					case 1100:
					{
						log("inform html camera state:  change_status_items");
						
						String msg_str = (String) msg.obj;						
						
						// Only tree and arm link table payloads are forwarded. Any other text is
						// dropped.
						if( msg_str.contains("devicejsontree") )
							callJSFunction("change_status_items" , msg_str , null );
						else if( msg_str.contains("getArmLinktable") )
						{
							callJSFunction("updateArmIconState" , msg_str , null );
							callJSFunction("Update_armLinktable" , msg_str , null );
						}
						break;
					}
					case 20000: // firmware upgrade status
						String msgString = (String) msg.obj;
						int id = getApplicationContext().getResources().getIdentifier(msgString, "string", getPackageName());

						if( id != 0 )
						{
							msgString = getApplicationContext().getString(id);
						}
						//for the upgrading process show to html
						callJSFunction("update_firemware_status_label", msgString, null);
						break;
					case 100000:
						JSONArray jarr = new JSONArray();
						String cameraParameter = (String) msg.obj;
						
						// The payload must be "name,did,password" with at least three fields, or
						// indexing throws. A comma inside the name shifts the did and password.
						String cameraName = (String) cameraParameter.split(",")[0];
						String cameraDID = (String) cameraParameter.split(",")[1];
						String cameraPassword = (String) cameraParameter.split(",")[2];
						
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
						// The wizard flag is cleared only after the result has been handed to
						// JavaScript.
						b_Wizaer_runing = false;
						com.velvalia.app02hd.ActivityLiveView.quit();
						break;
					default:
						break;
					} 
				}
			};
	}
	
	protected boolean powerSwitchActionFail(String msgString) {
		// This is a plain substring test on the raw text, so the quotes and spacing must match
		// exactly. JSON with a space after the colon is treated as not a failure.
		if (msgString.contains("\"status\":\"RFLinkstaus\"") == false) {
			Log.e("powerSwitchActionFail", "not power switch fail event");
			return false;
		}
		
		try 
		{
			JSONObject jstatus = new JSONObject(msgString).getJSONObject("source");
			// getString throws when a key is missing, so these calls only check that the keys are
			// present. The values are discarded, and true is returned even if parsing failed.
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

}
