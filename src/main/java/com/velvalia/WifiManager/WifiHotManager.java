/*
 * Only declares types: a callback interface for Wi-Fi scan results, connect results, and typed
 * operations that take an SSID and a password.
 */
package com.velvalia.WifiManager;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;

import java.util.List;

/**
 * Wi-Fi scan and connect callbacks, as the activities that implement them take them.
 */
public class WifiHotManager
{
	public static enum OpretionsType
	{
	}

	public interface WifiBroadCastOperations
	{
		void disPlayWifiScanResult(List<ScanResult> wifiList);

		boolean disPlayWifiConResult(boolean result, WifiInfo wifiInfo);

		void operationByType(OpretionsType type, String SSID, String pWd);
	}
}
