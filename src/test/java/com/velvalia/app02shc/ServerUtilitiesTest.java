package com.velvalia.app02shc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class ServerUtilitiesTest {

	@After
	public void stop() {
		HttpStandIn.stop();
	}

	@Test
	public void registerAllDeviceReachesThePushServerWithTheDids() throws Exception {
		HttpStandIn.start(new URL(CommonUtilities.SERVER_URL).getPort(), new File("."));
		HttpStandIn.registrations.clear();

		ServerUtilities.getInstance().registerAllDevice("GW-000001-ABCDE,GW-000002-FGHIJ", "Home%2COffice");

		Map<String, String> reg = HttpStandIn.registrations.poll(10, TimeUnit.SECONDS);
		assertNotNull(reg);
		assertEquals("reg_mapping", reg.get("cmd"));
		assertEquals("GW-000001-ABCDE,GW-000002-FGHIJ", reg.get("did"));
		assertEquals("Home%2COffice", reg.get("alias"));
		assertEquals("gcm", reg.get("pst"));
	}
}
