package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JSONSharedPreferencesTest {

	@Test
	public void gatewayListIsEmptyUntilSavedThenComesBack() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(0, JSONSharedPreferences.loadJSONArray(ctx, "WHS", "gateway_list").length());

		JSONArray list = new JSONArray().put(new JSONObject()
				.put("name", "Home").put("did", "GW-000001-ABCDE").put("password", "123456"));
		JSONSharedPreferences.saveJSONArray(ctx, "WHS", "gateway_list", list);

		JSONArray back = JSONSharedPreferences.loadJSONArray(ctx, "WHS", "gateway_list");
		assertEquals(1, back.length());
		assertEquals("GW-000001-ABCDE", back.getJSONObject(0).getString("did"));
		assertEquals("123456", back.getJSONObject(0).getString("password"));
	}
}
