package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02shc.R;
import com.velvalia.app02shc.ServerUtilities;
import com.starx.utils.StarxCheckGatewayUpgrade;
import com.starx.utils.StarxFileHandler;
import com.starx.utils.StarxNetworkUtil;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.apache.cordova.CordovaActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity 
implements IAVListener,WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener
{
	private static P2PGateway mP2PGwRunning = null;
	public static WHS SELF = null;
	public static volatile boolean mResetAllGatewayRunning = false;

	private static final int MSG_SHOW_SEARCH_FILTER				=90;

	public static Handler mHandler = null;
	public static String URL_SCALEAPP_INDEX="file:///android_asset/www/index.html";
	public static String URL_HOMEPAGE="file:///android_asset/www/index.html";
	public static String URL_RECEIVERLIST="file:///android_asset/www/index.html#/receiverlist";
	public static boolean AES_ENABLE = true;
	private String mWebviewUrl = null;
	private boolean m_bAddItem = false;
	public static ArrayList<ItemModel> mItemsList = null;
	private StarxCheckGatewayUpgrade mGatewayUpgrade;
	private StarxCheckGatewayUpgrade.GwDownloadListener mGwDlListener;

	// event search filter dialog
	private Calendar calStart;
	private Calendar calStop;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;
	private Button event_startdate;
	private Button event_starttime;
	private Button event_enddate;
	private Button event_endtime;

    public JSONArray addGateway(String name, String did, String password)
    {
    	JSONArray loc_array = null;
		try {
			loc_array = JSONSharedPreferences.loadJSONArray(getApplicationContext(), "WHS", "gateway_list");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The gateway is neither saved nor registered when the stored list cannot be loaded.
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
			
			// Registration runs on its own thread after the list is saved, so it sees the new
			// entry.
			new Thread(new Runnable(){
				@Override
				public void run(){
					ArrayList<String> tempArray = getDidListString();
					// Index 0 holds the joined dids and index 1 the joined names.
					String didString = tempArray.get(0);
					String nameString = tempArray.get(1);
					ServerUtilities.getInstance().registerAllDevice(didString, nameString);
				}
			}).start();
		}
		
		return loc_array;
    }
    
    public String showSearchFilter(){
    	// The result reaches the page later through respSearchFilter; "waiting" only means the
    	// request was queued.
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
    			// Changing the zone leaves getTimeInMillis unchanged, so both values are epoch
    			// milliseconds either way.
    			calStart.setTimeZone(TimeZone.getTimeZone("gmt"));
    			calStop.setTimeZone(TimeZone.getTimeZone("gmt"));
    			log("====================> calStart = " + calStart.getTime() + ", calStop = " + calStop.getTime());
    			log("========> start = " + calStart.getTimeInMillis() + ", end = " + calStop.getTimeInMillis());
    			// The millisecond values are sent as quoted strings, not JSON numbers.
    			String info = String.format("{\"start\":\"%s\",\"end\":\"%s\"}",
    					calStart.getTimeInMillis(), calStop.getTimeInMillis());
    			callJSFunction("native_seach_time_filter", "respSearchFilter", info);
    		}
    	}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener(){
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    		}
    	}).create();
    	// The dialog can only be closed with OK or Cancel.
    	eventFilterDialog.setCanceledOnTouchOutside(false);
    	eventFilterDialog.show();
    }
    
    public String getSimpleMode(){
    	// "empty" is returned when no simple-mode did is stored.
    	String did = getSharedPreferences("gateway", 0).getString("simple_mode", "empty");
    	log("getSimpleMode(). did = " + did);
    	return did;
    }
    
    public String setSimpleMode(String yesno, String did){
    	log("setSimpleMode(). yesno = " + yesno + ", did = " + did);
    	SharedPreferences preferences = getSharedPreferences("gateway", 0);
    	SharedPreferences.Editor edit = preferences.edit();
    	// Anything but "yes" clears the stored did.
    	if("yes".equals(yesno)){
    		edit.putString("simple_mode", did);
    	}else{
    		edit.remove("simple_mode");
    	}
    	// commit() writes synchronously, so a following getSimpleMode already sees the change.
    	edit.commit();
    	return "success";
    }
    
    private boolean isResetFileExist(){
    	boolean isExists = false;
    	String rootSDFilePath = StarxFileHandler.getSDRootPath();
		if(rootSDFilePath != null){
			// The reset button is shown only when /factoryreset exists under the SD root; with no
			// SD path it stays hidden.
			isExists = StarxFileHandler.fileIsExists(rootSDFilePath+mResetFileName);
		}
		return isExists;
    }
    
    public boolean showResetButton(){
    	boolean isShowButton = isResetFileExist();
    	return isShowButton;
    }
    
    public boolean checkIfSensorExisting(String sensorBing){
    	boolean isSensorExisting = false;
    	int arrayLength = mItemsList.size();
    	for(int i=0; i<arrayLength; i++){
    		ItemModel tempModel = mItemsList.get(i);
    		if(tempModel != null){
    			// Binds are compared case-insensitively, and null entries in the list are skipped.
    			if(sensorBing.equalsIgnoreCase(tempModel.bind)){
    				Log.e("checkIfSensorExisting", "item"+String.valueOf(i)+":"+tempModel.bind);
    				isSensorExisting = true;
    				break;
    			}
    		}
    	}
    	return isSensorExisting;
    }
    
    public void backToPreviousPage(String previousPage){
    	// The expected input looks like "goBack( list , 3 )", which yields func "goBack" with
    	// params "list" and "3". Both parentheses must be present, and params after the second are
    	// ignored.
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
    
    public void stopFirmwareUpgrade(){
    	if(mGatewayUpgrade != null){
    		mGatewayUpgrade.stopUpgradeProgress();
    	}
		// The listener is dropped so no further download callbacks are handled after cancelling.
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
    
    public boolean resetAllGateway(){
    	if(true == StarxNetworkUtil.isNetworkAvailable(this)){
	    	// 直接开始启动重置所有网关
    		startResetAllGateways();
    	}else{
    		// 网络是断开的
    		toast(R.string.please_check_network);
    	}
    	// This always returns true; per-gateway results reach the page through
    	// native_gateway_reset_result.
    	return true;
    }
    private int mResetGatewayIndex = -1;
    private JSONArray mResetGatewayArray = null;
    /**
     * start reset all gateways
     */
    private void startResetAllGateways(){
    	log("startResetAllGateways");
    	// Only one reset-all run may be active; the flag is static and volatile so every thread
    	// sees it.
    	if(true == mResetAllGatewayRunning){
    		toast(R.string.reset_all_gateways);
    		return;
    	}else{
    		mResetGatewayArray = getGatewayList();
    		int gatewayLength = mResetGatewayArray.length();
    		// An empty list starts nothing and leaves the flag false.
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
				// Every gateway's result is first set to "hidden", before any reset starts.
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
     * The index starts at -1, so the first call picks entry 0. When the index reaches the array
     * length, message 902 is posted instead of another gateway.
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
						msg.what = 902;
						msg.sendToTarget();
					}else{
						// 继续查询下一个
						JSONObject objGw = mResetGatewayArray.getJSONObject(mResetGatewayIndex);
						// The gateway object (did, password and name) travels in msg.obj with what
						// = 1.
						Message msg = new Message();
						msg.what = 1;
						msg.obj=objGw; // contain did, password AND name
						msg.arg1=0;
						mHandler.sendMessage(msg);
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}).start();
    }
    
    private String mResetFileName = "/factoryreset";
    private void resetSendRestfactoryCommand(){
    	log("resetSendRestfactoryCommand");
    	new Thread(new Runnable(){
			@Override
			public void run() {
		    	String cmd = "{\"callid\":\"123\",\"method\":\"resetfactory\",\"param\":{},\"option\":{}}";
		    	String reply = request_command(cmd);
		    	Message msg = mHandler.obtainMessage();
				msg.what = 901;
				msg.obj=reply;
				msg.sendToTarget();
			}
		}).start();
    }
    
    private void getResetCommandReply(Message msg){
    	log("getResetCommandReply");
    	String reply = (String) msg.obj;
    	log("reset reply = "+reply);
    	try {
			JSONObject jObj = new JSONObject(reply);
			JSONObject jResult = jObj.getJSONObject("result");
			String result = jResult.getString("result");
			if("success".equals(result)){
				// The result is reported against whichever gateway is currently running.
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
		JSONArray loc_array = getGatewayList();
		ArrayList<String> tempArray = getDidListString();
		String didString = tempArray.get(0);
		String nameString = tempArray.get(1);
		// Unlike addGateway, registration here runs on the calling thread.
		ServerUtilities.getInstance().registerAllDevice(didString, nameString);
		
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
				// Any malformed entry makes the whole call return null, not a partial list.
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
	    	// The joined lists have no trailing comma. Dids ab and cd become "AB,CD"; an empty
	    	// list gives two empty strings.
	    	if(i == loc_count-1){
	    		didString = didString + did;
	    		nameString = nameString + name;
	    	}else{
	    		didString = didString + did + ",";
	    		nameString = nameString + name + ",";
	    	}
		}
		try {
			// Names are URL-encoded after joining, so the separating commas become %2C as well.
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

	protected void load_homepage_url() {
		log("load_homepage_url, current url: " + appView.getUrl());
		mWebviewUrl = URL_HOMEPAGE;
		try{
			// The page is reloaded only when it is not already on the home page, or when it is on
			// the gatewaylist route. A null URL throws here and is caught.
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

	public String request_devicejsontree() {
		log("request_devicejsontree()");

		String reply = "";
		ByteBuffer buffer = ByteBuffer.allocate(256);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		// The 0x12 type in the top byte with a zero length carries no payload, so only the 4
		// header bytes are sent.
		buffer.putInt(0x12000000);
		byte[] data = mP2PGwRunning.sendAndWaitReply(buffer, 4);

		if (AES_ENABLE) {

			// AES output comes in whole 16-byte blocks, so any other length is reported as an
			// error instead of being decrypted.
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

	public String request_command(final String param) {
		System.gc();
		log("send command to p2p device. param = " + param);
		String reply = "";
		// Without a connected gateway nothing is sent and an error JSON is returned.
		if (mP2PGwRunning == null) {
			reply = "{\"result\":\"gateway disconnected\"}";
			return reply;
		}
		// only one addItem command may be pending at a time
		boolean AddItemFlag = false;
		// The check matches on substring, so any command text containing "addItem" takes the
		// single pending slot.
		if (param.contains("addItem")) {
			if (m_bAddItem)
				return "{\"result\":\"addItem  repeat\"}";
			m_bAddItem = true;
			AddItemFlag = true;
		}

		if (true) {
			int nLen = param.length();
			// The buffer is sized in 16-byte blocks from the character count plus 12 spare blocks.
			// For a 40-character command: (40/16 + 12) * 16 = (2 + 12) * 16 = 224 bytes.
			int nAllocatSize = (nLen / 16 + 12) * 16;
			ByteBuffer buffer = ByteBuffer.allocate(nAllocatSize);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			if (AES_ENABLE) {
				try {
					byte[] enData = AESUtils.encryptAES(param);
					if (enData.length % 16 == 0) {
						// The header is a little-endian int with 0x11 in the top byte and the
						// payload length below it. For 48 encrypted bytes, 0x11000030 is written
						// as 30 00 00 11, and 48 + 4 = 52 bytes are sent.
						buffer.putInt(0x11000000 + enData.length);
						buffer.put(enData, 0, enData.length);
						byte[] data = mP2PGwRunning.sendAndWaitReply(buffer,
								enData.length + 4);

						// The slot is released only once the encrypted request has returned from
						// sendAndWaitReply.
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
					reply = "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
				}
			} else {
				// The header length here is the byte length of the encoded text, which can differ
				// from param.length().
				int paramlen = param.getBytes().length;
				buffer.putInt(0x11000000 + paramlen);
				buffer.put(param.getBytes(), 0, paramlen);
				byte[] data = mP2PGwRunning.sendAndWaitReply(buffer, paramlen + 4);
				reply = new String(data);
				buffer.clear();
			}

			log("request_command reply  = " + reply);
			// The reply is classified by substring in this order, and only the first match is
			// post-processed.
			if (reply != null) {
				if (reply.contains("devicejsontree")) {
					saveDeviceItemsInAndroid(reply);
				} // devicejsontree
				else if (reply.contains("removeItem")) {

					// When a camera item is removed, its P2P connection is also stopped and the
					// device is dropped by its did.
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
						// "true" and "false" are mapped to "1" and "0", other values pass through,
						// and "1" is used when the field is absent.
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

						// The reply is replaced by a flat object holding only these five fields;
						// if parsing fails, the raw reply is returned unchanged.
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
						// The boolean reply is rewritten as {"onoff":"true"} or {"onoff":"false"}.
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

}
