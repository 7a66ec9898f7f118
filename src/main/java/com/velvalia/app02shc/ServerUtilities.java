/*
 * Sends push registration commands to the push server as HTTP GET requests that run off the main
 * thread. Callers pass a query string to registClient or registerAllDevice. getServerRequest
 * appends it to SERVER_URL plus /apns.php? and starts a RequestTask, which fetches the URL and
 * only logs the reply. regId is shared static state: registClient stores the token and
 * registerAllDevice reads it, so registClient must run first for a device mapping to carry a
 * token.
 */
package com.velvalia.app02shc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Helper class used to communicate with the push registration server.
 */
public final class ServerUtilities {

	private static ServerUtilities uniqInstance;

	public static String regId = "";
	private Context mContext;
	
	/**
	 * Creates the single instance on first use; synchronized so two threads calling at once get
	 * the same object.
	 */
	public static synchronized ServerUtilities getInstance() {
		if (null == uniqInstance) {
			uniqInstance = new ServerUtilities();
		}
		return uniqInstance;
	}

	private  ServerUtilities() {
	}

	public void getServerRequest(String strParam) throws IOException {

		String strApnsPath = "/apns.php?";
		String strQuery = CommonUtilities.SERVER_URL + strApnsPath + strParam;
		RequestTask request = new RequestTask();
		// execute returns at once; the request runs on a background thread and its outcome is
		// never reported back to the caller.
		request.execute(strQuery);
	}
	
	
	/**
     * Registers the devices with the push server.
     * 
     * @param strDIDs
     *            the device ids.
     * @param strNickname
     *            the device aliases.
     */
    public boolean registerAllDevice(String strDIDs, String strNickname) {
    	this.getClass().getPackage().getName();
    	
    	try {
    		// Each value is URL-encoded, so a nickname of Front door is sent as alias=Front+door.
    		String strCmd = "cmd=reg_mapping&token="+encodeParam(regId)+"&did="+encodeParam(strDIDs)+"&appid=com.nedis.smarthomesecurity&alias="+encodeParam(strNickname)+"&pst=gcm";
    		Log.e("reg_mapping", strCmd);
    		getServerRequest(strCmd);
    	} catch (IOException e) {
    		e.printStackTrace();
    		return false;
    	}
    	
    	// True means the request was started, not that the server accepted it.
    	return true;
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException {
    	// String.valueOf turns null into the text null, so a missing argument is sent as that word
    	// rather than throwing.
    	return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void registClient(String strCmd, String token) {
    	// The token is stored before sending, so later registerAllDevice calls reuse it even if
    	// this request fails.
    	regId = token;
    	Log.e("reg_mapping", strCmd);
    	try {
    		getServerRequest(strCmd);
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
	
	public class RequestTask extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;
			try {
				// Only the first URL is used; getServerRequest always passes exactly one.
				Log.e("http get", "url:" + uri[0] );
				HttpGet httpget = new HttpGet(uri[0]);
				HttpClient httpClient = new DefaultHttpClient();
	            
	            HttpResponse responseGet = httpClient.execute(httpget);
	            
	            HttpEntity resEntityGet = responseGet.getEntity();
	            if (resEntityGet != null) {
	                // the entity stream can only be read once
	                responseString = EntityUtils.toString(resEntityGet, "utf-8");
	                Log.e("http get", "result:" + responseString);
	            }


			} catch (Exception e) {
	            // Errors become text and are returned as the result, so onPostExecute logs the
	            // exception message in place of a reply.
	            responseString = e.toString();
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread after doInBackground; the result is only logged.
			Log.e("http get", "result:" + result);
			
		}

		@Override
		protected void onProgressUpdate(String... values) {
		}
		
	}

	public Context GetContext() {
		return this.mContext;
	}

	public void SetContext(Context context) {
		mContext = context;
	}

}
