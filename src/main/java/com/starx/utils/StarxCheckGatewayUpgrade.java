/*
 * Checks for newer gateway firmware and fetches it on a background thread. checkUpgrade reads the
 * version JSON through get, compares versions with parseVersion, downloads the zip through get,
 * then calls the listener on that worker thread. Every other outcome reaches WHS's handler through
 * post. mStopped is shared between the caller's thread and the worker: once it is set, get stops
 * reading, and neither post nor the listener reports anything. The listener must be set before the
 * download ends in order to be called.
 */
package com.starx.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.fenbevel.ceres.whs.WHS;
import com.util.FWVersion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Gateway firmware check. On its own thread it reads serverUrl + versionFile, a JSON object
 * {"version":"V1.0.3"}; when that version is newer than the current one it downloads
 * serverUrl + zipFile to <SD root>/WHS/zipFile and calls onDownloadFinish(newVersion) there.
 * No update or a failure goes to WHS's handler as MSG_CHECK_GATEWAY_UPGRADE_EXIT (obj: the name
 * of the string to show, which also ends the check); MSG_CHECK_GATEWAY_UPGRADE_TOAST shows the
 * download as it starts.
 */
public class StarxCheckGatewayUpgrade {

	private static final String TAG = "StarxCheckGatewayUpgrade";

	public interface GwDownloadListener {
		void onDownloadFinish(String newVersion);
	}

	private final String mServerUrl;
	private final String mVersionFile;
	private final String mZipFile;
	private final String mCurVersion;
	private GwDownloadListener mListener;
	/**
	 * Volatile because stopUpgradeProgress runs on a different thread from the worker that reads
	 * it.
	 */
	private volatile boolean mStopped = false;

	public StarxCheckGatewayUpgrade(Activity activity, Context context, String serverUrl,
			String versionFile, String zipFile, String curVersion) {
		mServerUrl = serverUrl;
		mVersionFile = versionFile;
		mZipFile = zipFile;
		mCurVersion = curVersion;
	}

	public void setListenre(GwDownloadListener listener) {
		mListener = listener;
	}

	public void startCheckUpgrade() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpgrade();
			}
		}).start();
	}

	/** Cancels the download; nothing is reported after this. */
	public void stopUpgradeProgress() {
		mStopped = true;
	}

	private void checkUpgrade() {
		String newVersion;
		try {
			ByteArrayOutputStream json = new ByteArrayOutputStream();
			get(mServerUrl + mVersionFile, json);
			// Any failure here, whether an HTTP error, a bad document or a missing version key,
			// ends as can_not_get_gateway_version.
			newVersion = new JSONObject(json.toString("UTF-8")).getString("version");
		} catch (Exception e) {
			Log.w(TAG, "version check failed: " + e);
			post(WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT, "can_not_get_gateway_version");
			return;
		}
		Log.v(TAG, "current " + mCurVersion + ", server " + newVersion);
		// Server V1.0.10 against current 1.0.9 compares 1,0,10 with 1,0,9 and goes on to download;
		// an equal or older version stops here.
		if (parseVersion(newVersion).compareTo(parseVersion(mCurVersion)) <= 0) {
			post(WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT, "gateway_firmware_is_latest");
			return;
		}
		post(WHS.MSG_CHECK_GATEWAY_UPGRADE_TOAST, "gateway_firmware_downloading");
		try {
			String root = StarxFileHandler.getSDRootPath();
			// Unmounted storage goes to the catch below and is reported as a download error.
			if (root == null) {
				throw new Exception("no external storage");
			}
			File dir = new File(root + "/WHS/");
			dir.mkdirs();
			OutputStream out = new FileOutputStream(new File(dir, mZipFile));
			try {
				get(mServerUrl + mZipFile, out);
			} finally {
				// The stream is closed even when the download throws, so the file handle is never
				// left open.
				out.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "download failed: " + e);
			post(WHS.MSG_CHECK_GATEWAY_UPGRADE_EXIT, "gateway_download_firmware_error");
			return;
		}
		// A stop during the download ends get's loop without an error, so the listener is skipped
		// for a file that may be incomplete.
		if (!mStopped && mListener != null) {
			mListener.onDownloadFinish(newVersion);
		}
	}

	private void get(String url, OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		// The connection attempt and each read give up after 10 seconds.
		conn.setReadTimeout(10000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode() + " for " + url);
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			// The flag is checked before each read, so a stop takes effect once the current read
			// returns.
			while (!mStopped && (n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			conn.disconnect();
		}
	}

	/** "V3.1.2" -> 3.1.2: the runs of digits, in order. */
	private static FWVersion parseVersion(String version) {
		ByteArrayOutputStream parts = new ByteArrayOutputStream();
		Matcher m = Pattern.compile("\\d+").matcher(version);
		while (m.find()) {
			// write keeps only the low 8 bits, so each part must be 0-255 for the comparison to
			// hold.
			parts.write(Integer.parseInt(m.group()));
		}
		return FWVersion.create(false, parts.toByteArray());
	}

	private void post(int what, String text) {
		if (!mStopped) {
			WHS.getHandler().obtainMessage(what, text).sendToTarget();
		}
	}
}
