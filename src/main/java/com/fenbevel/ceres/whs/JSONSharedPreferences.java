/*
 * Stores and loads a JSONArray as its text under one key of a private preferences file.
 */
package com.fenbevel.ceres.whs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSONArray kept as its text in SharedPreferences (the gateway list: "WHS"/"gateway_list").
 */
public class JSONSharedPreferences {

	public static JSONArray loadJSONArray(Context context, String prefsName, String key) throws JSONException {
		// A missing key reads as "[]", an empty array; stored text that is not a JSON array throws
		// JSONException.
		return new JSONArray(context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "[]"));
	}

	public static void saveJSONArray(Context context, String prefsName, String key, JSONArray array) {
		// commit writes synchronously, so a load right after sees the new list.
		context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, array.toString()).commit();
	}
}
