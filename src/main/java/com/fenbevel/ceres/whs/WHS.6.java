package com.fenbevel.ceres.whs;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import com.velvalia.WifiManager.WifiHotManager;
import com.velvalia.app02hd.Alert;
import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.IRecvIOCtrlListener;
import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.starx.utils.StarxPackgeUtil;
import com.fenbevel.gesturelock.LockPatternView;
import com.fenbevel.gesturelock.LockSetupActivity;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.json.JSONException;
import org.json.JSONObject;

public class WHS extends CordovaActivity implements IAVListener,
		WifiHotManager.WifiBroadCastOperations, IRecvIOCtrlListener {

	public static boolean AES_ENABLE = true;// Whether to use encryption
	
	private static P2PGateway mP2PGwRunning = null;

	public static boolean mPinlockEnabled = false;// if gesture pw enabled
	public static boolean mGesturePwExist = false;
	public static int ACTIVITY_REQUEST_CODE_GESTUREPW_SETUP = 7;
	public static int ACTIVITY_REQUEST_CODE_AESKEY_SETUP = 8;

	public static ArrayList<P2PDev> ms_devs = new ArrayList<P2PDev>();
	
	public static boolean m_bClearCamConn = false;
	public static ArrayList<ItemModel> mItemsList = null;
	private int mStep = 0;// checking AES and gesture pw

	private String gatewayCurVersion = "";//gateway current version
	private int eventHasGetCount = 0;

	// Whether the AES key setup step is enabled
	private boolean gEableAESKeySetup = false;

	public String request_command_loop(String param) {
		System.gc();
		String reply = "";
		if (mP2PGwRunning == null)
			return "{\"result\":\"gateway disconnected\"}";

		// Send
		int nLen = param.length();
		// The buffer is sized from the parameter's character count, rounded down to 16 and then
		// raised by twelve 16-byte blocks. For example, 40 characters gives (2 + 12) * 16 = 224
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
				// The ciphertext must be a whole number of 16-byte AES blocks, or the request is
				// refused with errorcode 3.
				if (enData.length % 16 != 0) {
					return "{\"result\":\"ERROR! encrypt data length error!\",\"errorcode\":\"3\"}";
				}

				// The header packs the payload byte count into the low 24 bits and the tag 0x11
				// into the top byte, written little-endian. For example, 48 bytes gives
				// 0x11000030, sent as 30 00 00 11.
				int info2 = enData.length + (int) (0x11 << 24);
				buffer.putInt(info2);

				buffer.put(enData, 0, enData.length);

				// The 4-byte header plus the ciphertext are sent, so the length passed is
				// enData.length + 4.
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
						
						// The head is everything up to and including "result":[. The tail is the
						// array body without the closing ]}. Both are empty when the reply has no
						// result array.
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
							// This adds the count of "t": splits over the whole joined string on
							// every pass, not only the new chunk.
							eventHasGetCount += replyTempString.split("\"t\":").length;
							Log.e("p2p loop", "current count:"+replyTempString.split("\"t\":").length);
							Log.e("p2p loop", "eventHasGetCount:"+eventHasGetCount);
						}
						if(hasSensorEvent)
						{
							// The array and object are closed again because splitEventListResponse
							// removed the final two characters.
							replyTempString += "]}";
							reply = replyTempString;
						}
						else {
							// A reply without a "result":[ array is replaced by an empty result,
							// even if the gateway sent something else.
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
			int info2 = paramlen + (int) (0x11 << 24);

			buffer.putInt(info2);

			buffer.put(param.getBytes(), 0, paramlen);
			data = mP2PGwRunning.sendAndWaitReply(buffer, paramlen + 4);
			if (data != null)
				reply = new String(data);
			buffer.clear();
		}

		return reply;
	}
	
	private String getHeadEventListResponse(String reply)
	{
		int resultIndex = reply.indexOf("\"result\":[");
		if( resultIndex == -1 )
		{
			return "";
		}
		return reply.substring(0, resultIndex + 10);
	}
	
	private String splitEventListResponse(String reply)
	{
		int resultIndex = reply.indexOf("\"result\":[");
		if( resultIndex == -1 )
		{
			return "";
		}
		// The 10 skips "result":[. The end index assumes the reply ends in ]}. For example,
		// "result":[]} gives an empty body.
		return reply.substring(resultIndex + 10, reply.length()-2);
	}
	
	/**
	 * This sends one request for the next part of the event list. It returns "" on a bad length or
	 * an exception, and null if decryption yields null. Either one ends the caller's loop.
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

				int info2 = enData.length + (int) (0x11 << 24);
				buffer.putInt(info2);

				buffer.put(enData, 0, enData.length);

				// This uses loopWaitReply, not sendAndWaitReply, to read the follow-up parts of
				// the list.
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
	
	private void updateItemModelStatusByDictionary(JSONObject statusDictionary)
	{
		// Any bad value stops the walk silently, so keys after it stay unapplied.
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
	 * Every item whose id matches, ignoring case, is updated. Values other than On/Open/Off/Close
	 * leave the state as it is. mItemsList must not be null here.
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

	protected void toastStatus(final String string) 
	{
		runOnUiThread(new Runnable() {
	        public void run() {
	            try {
	        		Thread.sleep(3000);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
	        }
	    });
	}

	public static Handler mHandler;

	public static Handler getHandler() {
		return mHandler;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The exit item is added only while the menu is empty, so repeated prepares don't
		// duplicate it.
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

		// The back key is consumed, so it never closes this activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	public CordovaWebView getAppView() {
		return appView;
	}

	private void saveDeviceItemsInAndroid(String reply) {
		log("saveDeviceItemsInAndroid(). ");

		// The list is emptied on the calling thread before the worker thread fills it.
		if (mItemsList == null) {
			mItemsList = new ArrayList<ItemModel>();
		} else {
			mItemsList.clear();
		}

		Thread thread = new Thread(new SaveDeviceItemsThread(reply));
		thread.start();
	}/* end save deviceitems json String from gateway*/

	private void createP2PDevIfCamExist() {
		log("createP2PDevIfCamExist()");

		// When the flag is set, all camera connections are dropped before rebuilding, and the flag
		// resets so this happens only once.
		if (m_bClearCamConn) {
			disconnAllIPCams();
			ms_devs.clear();
			m_bClearCamConn = false;
		}

		// The item count is taken before the one-second pause.
		int itemN = mItemsList.size();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		for (int i = 0; i < itemN; i++) {

			
			ItemModel model = mItemsList.get(i);

			// Only items of this model number become P2P cameras.
			if ("JSW-Camera-0001".equals(model.fullmodelno)) {

				int index = getCameraIndexFromDid(model.did);

				if (-1 != index) {

					P2PDev existCam = ms_devs.get(index);

					existCam.setCam_name(model.name);

					log("camera exist: " + existCam.getCam_name() + ","
							+ existCam.getDev_id1());

					// An existing camera is renamed every time, but it only reconnects when its
					// stored password differs.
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
					// Connection starts are staggered by 100 per item index.
					came.startConn(i * 100);

					came.m_bEnterLiveView = false;

					ms_devs.add(came);

					log("new camera. name = " + came.getCam_name()
							+ ", did = " + came.getDev_id1() + ", pwd = "
							+ came.getView_pwd());

				}
			}
		}

	}
	
	private void stopP2PCamConn(String did) {
		log("stopP2PCamConn(). did = " + did);

		// A null or empty did is ignored.
		if (did != null && did.length() > 0) {

			P2PDev cam = getP2PDevFromDid(did);

			cam.unregAVListener(this);
			cam.unregRecvIOCtrlListener(this);

			if (cam.isConnected())
				cam.stopConn(false);
		}
	}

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

	private boolean isPINLockEnabled() {
		log("isPINLockEnabled");
		boolean enabled = false;
		SharedPreferences sp = getSharedPreferences("gateway",
				MODE_PRIVATE);
		String yesno = sp.getString("pinlock_enable", "no");

		// Only the exact string "yes" counts as enabled.
		if ("yes".equals(yesno))
			enabled = true;

		log("enabled = " + enabled);
		return enabled;
	}
	
	public String getPINLockEnabled() {
		log("getPINLockEnabled()");
		SharedPreferences sp = getSharedPreferences("gateway",
				MODE_PRIVATE);
		String yesno = sp.getString("pinlock_enable", "no");
		return yesno;
	}

	public String setPINLockEnabled(String yesno) {
		log("setPINLockEnabled(). yesno = " + yesno);
		String ret = "fail";
		// Nothing is stored unless a gateway is connected. commit() writes synchronously before
		// the flag is re-read.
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
		String yesno = sp.getString("advance_mode_enable", "false");
		return yesno;
	}
	public String setAdvanceMode(String yesno) {
		log("setAdvanceMode(). yesno = " + yesno);
		String ret = "fail";
		if (mP2PGwRunning != null) {
			SharedPreferences sp = getSharedPreferences("gateway",
					MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			// The input is yes/no, but it is stored as "true"/"false". Anything other than "yes"
			// is stored as false.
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
		String curVerName = StarxPackgeUtil.getVerName(this, this.getPackageName());
		return curVerName;
	}

	private void changePinlockState(Message msg) {
		log("changePinlockState(). ");
		JSONObject jObj;
		try {
			jObj = new JSONObject((String) msg.obj);
			Boolean enable = jObj.getBoolean("enable");
			log("enable = "+enable);
			SharedPreferences sp = getSharedPreferences("gateway",
					MODE_PRIVATE);
			// This stores a boolean under the same key that the other pin-lock accessors read as a
			// string.
			sp.edit().putBoolean("pinlock_enable", enable).commit();
			mPinlockEnabled = enable;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * The check steps run 1 (gesture password), 2 (AES key setup), 3 (send the key to the
     * gateway), then 5. Each step advances through updateCheckStep.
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

	private boolean isGesturePwExist(){
		boolean exist = false;
		log("isGesturePwExist()");
        SharedPreferences pref = getSharedPreferences("gestrue_lock",
				MODE_PRIVATE);		
		String patternString = pref.getString("lock_key",
                null);
        
        // Only the presence of a stored pattern counts. The parse only logs it.
        if (patternString != null) {
			exist = true;
            List<LockPatternView.Cell> lockPattern;
            lockPattern = LockPatternView.stringToPattern(patternString);
            LockPatternView.printPattern(lockPattern);
        }
		return exist;
	}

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

	private void checkStep2AesKeySetup(){
		log("checkStep2AesKeySetup()");
		// When key setup is disabled, steps 3 and 4 are skipped entirely.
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
	
	private boolean isDeviceSavedAESKey(String did){
		log("isDeviceSavedAESKey()");
		boolean delivered = false;
		SharedPreferences pref;
		pref = getSharedPreferences("aes", MODE_PRIVATE);
		boolean hasDelivered = pref.getBoolean(did+"_saved", false);
		delivered = hasDelivered;
		return delivered;
	}

	private String getAesKey(String did){
		log("getAesKey() did = "+did);
		SharedPreferences pref;
		pref = getSharedPreferences("aes", MODE_PRIVATE);
		String key;
		// With a shared key, one key serves every gateway. Otherwise the key is stored per gateway
		// DID.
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

	private void checkStep3DeviceSavedAesKey(){
		log("checkStep3DeviceSavedAesKey()");
		String aesKey = getAesKey(mP2PGwRunning.mGatewayDID);
		// The key is sent only when it exists, has the expected length and isn't yet marked as
		// saved on this gateway.
		if( aesKey == null || 
				AESUtils.AES_KEY_LENGTH != aesKey.length() ||
				isDeviceSavedAESKey(mP2PGwRunning.mGatewayDID) ){
			mStep = 5;
			updateCheckStep();
		}else{
			// If the gateway isn't authenticated, the step doesn't advance here.
			if( mP2PGwRunning != null && mP2PGwRunning.isAuth ){
				String aesStr = String.format("{\"callid\":\"123456\"," +
						"\"method\":\"saveAESKey\"," +
						"\"param\":{\"aeskey\":\"%s\"},\"option\":{}}", getAesKey(mP2PGwRunning.mGatewayDID));
				mP2PGwRunning.sendUserAesKey(aesStr);
			}
		}
	}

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
			// Returning here leaves mStep unchanged. A JSON error still falls through to step 5.
			if( res == null || rspAesKey == null || myAesKey == null ){
				return;
			}
			// The key is marked as saved only when the gateway confirms it and echoes back the
			// same key.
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

	public String getConnectGatewayDID() {
		// This returns "" rather than null when no gateway is connected.
		return mP2PGwRunning != null ? mP2PGwRunning.mGatewayDID : "";
	}
	
	public String getConnectGatewayVersion()
	{
		return gatewayCurVersion;
	}


}
