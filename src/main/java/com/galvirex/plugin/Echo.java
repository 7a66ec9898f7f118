/*
 * Bridges Cordova JavaScript calls to the host WHS activity. execute dispatches each action name
 * in one of three ways: to an immediate callback, to an android.os.Message posted on
 * WHS.getHandler(), or to a background P2PRequestDeviceJSONTree task. Message-based actions carry
 * the first argument as a raw string, a parsed JSONObject or a single field, and do not answer the
 * callback themselves. Task-based actions ("devicejsontree", "command") wrap the callback in a
 * P2PRequestParam and call a blocking request method on the WHS activity off the UI thread. They
 * then resolve the callback with the parsed JSON reply or an error.
 */
package com.galvirex.plugin;

import android.os.AsyncTask;
import android.os.Message;
import android.util.Log;

import com.fenbevel.ceres.whs.WHS;

import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Echo extends CordovaPlugin {
	
    /**
     * Keyed store of response params; in the code shown it is only ever emptied, by the logout
     * action.
     */
    private HashMap<String,P2PResponseParam> mMapReqResp = new HashMap<String,P2PResponseParam>();
    private String mStrDeviceTree = "";

	/**
	 * Returns true for actions Cordova should treat as handled. reconnect_gateway,
	 * deletecameraevent, checkGatewayUpgrade, PinlockSetup, PinlockChangeState and any unknown
	 * name return false, which Cordova reports to JavaScript as an invalid action.
	 * args.getString(0) throws JSONException when the first argument is absent, and that
	 * propagates out of execute.
	 */
	@Override
	public boolean execute(String action, JSONArray args,CallbackContext callbackContext) throws JSONException {
        boolean bRequestP2P = true;
		System.out.println("------------> action: " + action);
        
		if (action.equals("echo")) {
            
			String message = args.getString(0);
			this.echo(message, callbackContext);
        } 
        else if (action.equals("devicejsontree")) {

            devicejsontree(callbackContext);
        }

        else if (action.equals("addgateway")) {
            // The callback is resolved with the literal "addgateway" before params are parsed or
            // the message is posted. JavaScript therefore learns only that the call was accepted,
            // and a malformed params string then throws after success was already sent.
            this.echo("addgateway", callbackContext);
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);

            System.out.println("------------> params did: " + jo.getString("did"));
            // Only whether a password is present is logged, masked as asterisks; getString throws
            // JSONException if did or password is missing, before any message is posted.
            System.out.println("------------> params password: " + (jo.getString("password").isEmpty() ? "" : "******"));
            
            Message msg = new Message();
            msg.what = WHS.MSG_ADD_GATEWAY;
            msg.obj = jo;
            WHS.getHandler().sendMessage(msg); 
        } else if (action.equals("command")) {
            String params = args.getString(0);
            request_command(callbackContext, action, params);
        } else if (action.equals("exit")) {
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            Message msg = new Message();
            msg.what = WHS.MSG_APP_FULL_EXIT;
            msg.obj = jo;
            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("logout")) {
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            Message msg = new Message();
            msg.what = WHS.MSG_P2P_GATEWAY_LOGOUT;
            msg.obj = jo;

            // Cached responses are dropped before the logout message is queued.
            mMapReqResp.clear();

            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("connect_gateway")) {
            String params = args.getString(0);
            
            JSONObject jo = new JSONObject(params);
            System.out.println("------------> params did: " + jo.getString("did"));
            System.out.println("------------> params password: " + (jo.getString("password").isEmpty() ? "" : "******"));
            Message msg = new Message();
            msg.what = WHS.MSG_CONNECT_TO;
            msg.obj = jo;
            // The same arg1 value of 1 accompanies both MSG_CONNECT_TO here and MSG_RECONNECT_TO
            // below.
            msg.arg1 = 1;

            WHS.getHandler().sendMessage(msg);
        } else  if (action.equals("reconnect_gateway")) {
            Message msg = new Message();
            msg.what = WHS.MSG_RECONNECT_TO;
            msg.arg1 = 1;
            WHS.getHandler().sendMessage(msg);
            bRequestP2P = false;
        } else if (action.equals("conncamera")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_CONN_CAMERA;
            // Camera actions forward the unparsed JSON string as msg.obj, unlike the gateway
            // actions, which pass a JSONObject.
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("opencamera")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_OPEN_CAMERA;
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("opencamerarecord")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_OPEN_CAMERA_RECORD;
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("closecamera")){
            Message msg = new Message();
            msg.what = WHS.MSG_CLOSE_CAMERA;
            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("enter_advanced_setting")){
            System.out.println("enter_advanced_setting");
            String params = args.getString(0);
            JSONObject jo = new JSONObject(params);
            Message msg = new Message();
            msg.what = WHS.MSG_ENTER_ADVANCED_SETTING;
            // Only the did value is forwarded, typed as whatever JSONObject.get returns; a missing
            // did throws JSONException before the message is sent.
            msg.obj = jo.get("did");

            WHS.getHandler().sendMessage(msg);
        } else if (action.equals("gestrure_unlock")) {
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_GESTRUE_UNLOCK;
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
        } else if(action.equals("cameraEventList")){
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_SHOW_CAMERA_EVENTLIST;
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
        } else if(action.equals("deletecameraevent")){
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_DELETE_CAMERA_EVENTLIST;
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
            bRequestP2P = false;
        }else if(action.equals("checkGatewayUpgrade")){
            Message msg = new Message();
            msg.what = WHS.MSG_CHECK_GATEWAY_UPGRADE;
            WHS.getHandler().sendMessage(msg);
            bRequestP2P = false;

        }else if(action.equals("PinlockSetup")){
            Message msg = new Message();
            msg.what = WHS.MSG_CHECK_PINLOCK_SETUP;
            WHS.getHandler().sendMessage(msg);
            bRequestP2P = false;
        }else if(action.equals("PinlockChangeState")){
            String params = args.getString(0);
            Message msg = new Message();
            msg.what = WHS.MSG_CHECK_PINLOCK_CHANGESTATE;
            msg.obj = params;
            WHS.getHandler().sendMessage(msg);
            bRequestP2P = false;
        }else {
            bRequestP2P = false;
        }
		return bRequestP2P;
	}

	/**
	 * Resolves the callback with the message itself; null or empty input produces an error
	 * instead.
	 */
	private void echo(String message, CallbackContext callbackContext) {
		if (message != null && message.length() > 0) {
			callbackContext.success(message);
		} else {
			callbackContext.error("Expected one non-empty string argument.");
		}
	}

	private void sendMessageToWHSActivity(Message msg)
	{
		WHS.getHandler().sendMessage(msg);
	}

    /**
     * A new task instance is built for every request because an AsyncTask can be executed only
     * once.
     */
    private void devicejsontree(CallbackContext callbackContext) {

        P2PRequestParam p= new P2PRequestParam();
        p.callbackContext= callbackContext;
        p.method="devicejsontree";
        p.param= "";
        AsyncTask<P2PRequestParam, Integer, String> mP2PRequest  = new P2PRequestDeviceJSONTree();
        mP2PRequest.execute( p );
    }

    /**
     * For params containing addItem or setArmLinktable, the callback succeeds at once with a fixed
     * result, yet the background request is still sent afterwards and its onPostExecute reports on
     * the same callback. Matching is a plain substring test on the whole params string, so addItem
     * takes precedence when both appear. method is always "command" when reached from execute.
     */
    private void request_command(CallbackContext callbackContext,  String action, String params) {
        P2PRequestParam p= new P2PRequestParam();
        p.callbackContext= callbackContext;
        p.method=action;
        p.param= params;
        if (p.param.contains("addItem")) {
            if (callbackContext != null) {
                callbackContext.success("{\"result\":\"addItem  success\"}");
            }
        } else if (p.param.contains("setArmLinktable") && callbackContext != null) {
            callbackContext.success("{\"result\":\"setArmLinktable  success\"}");
        }

        AsyncTask<P2PRequestParam, Integer, String> mP2PRequest  = new P2PRequestDeviceJSONTree();
        mP2PRequest.execute( p );
    }

    private void cjlog(String msg) {
        Log.v("devlog", "======= " + msg);
    }

    /**
     * Value type of mMapReqResp; as a non-static inner class, each instance is bound to an Echo.
     */
    public class P2PResponseParam {
        public CallbackContext callbackContext;
        public String method;
        public String result;
        public JSONObject jsonResult;
    }

    /**
     * Carries one request into the background task: method selects which WHS request runs, and
     * param is the raw JSON string passed through unchanged.
     */
    public class P2PRequestParam {
        public CallbackContext callbackContext;
        public String method;
        public String param;
        public Echo echo;
    }

    /**
     * Non-static inner class, so doInBackground can reach the plugin's cordova field. The request
     * is kept in mRequestParam so the UI-thread callbacks can answer the same CallbackContext.
     */
    public class P2PRequestDeviceJSONTree extends AsyncTask<P2PRequestParam, Integer, String> {
        private P2PRequestParam mRequestParam;
        private static final String TAG = "P2P-Request";

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "onPreExecute() enter");
        }

        /**
         * Runs on a worker thread and blocks on the WHS request calls. Any exception, including a
         * failed cast of the activity to WHS, becomes a null reply. A method other than
         * devicejsontree or command also leaves s null, so both cases end as an error in
         * onPostExecute.
         */
        @Override
        protected String doInBackground(P2PRequestParam... params) {
            Log.i(TAG, "doInBackground(String... params) enter");
            String s = null;
            try {
                mRequestParam= params[0];
                WHS myAct = (WHS)cordova.getActivity();

                if (mRequestParam.method.equals("devicejsontree") == true ) {
                    Log.e("doInBackground", "devicejsontree -- param:" + mRequestParam.param);
                    s = myAct.request_devicejsontree();
                } else if (mRequestParam.method.equals("command") == true) {
                    Log.e("doInBackground", "command -- param:" + mRequestParam.param);
                    // Commands whose params contain getEventListMix go through
                    // request_command_loop; all others use the single request_command.
                    if (mRequestParam.param.contains("getEventListMix")) {
                        s = myAct.request_command_loop(mRequestParam.param);
                    } else {
                        s = myAct.request_command(mRequestParam.param);
                    }
                }

                Log.i(TAG, "reply = " + s);
            } catch(Exception e){
                s = null;
            }
            return s;
        }

        @Override
        protected void onProgressUpdate(Integer... progresses) {
            Log.i(TAG, "onProgressUpdate(Integer... progresses) enter");
        }

        /**
         * Runs on the UI thread. The reply must be JSON object text: a null reply, or text
         * JSONObject cannot parse such as a JSON array, yields the error "request <method>
         * failed."
         */
        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "onPostExecute(). result = " + result);

            try {
                if (result != null) {
                    mRequestParam.callbackContext.success(new JSONObject(result));
                } else {
                    mRequestParam.callbackContext.error("request " + mRequestParam.method + " failed.");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                mRequestParam.callbackContext.error("request " + mRequestParam.method + " failed.");
            }
        }

        /**
         * The error text names devicejsontree regardless of which method was requested.
         */
        @Override
        protected void onCancelled() {
            Log.i(TAG, "onCancelled() called");
            mRequestParam.callbackContext.error("request devicejsontree failed.");
        }
    }
}
