/*
 * Drives the app end to end through Host, which takes text commands and logs output lines; each
 * test waits for a line that holds the expected text. Before each test, the static state of WHS
 * that outlives a test is reset by reflection and by clearing its lists. The HttpStandIn
 * registration queue is emptied and the permission screen is accepted. After each test, IP camera
 * links are dropped before the host stops. Gateways are reached through DeviceStandIn, and the
 * tests read push registrations from the HttpStandIn queue.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.SystemClock;


import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;
import standin.DeviceStandIn;
import standin.HttpStandIn;

/** The gateway list, link, commands and pushes, LAN search, and the settings, files and exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GatewayTest {

    /**
     * HOME and OFFICE are gateways the tests connect to. CAMERA is the camera that shows up once
     * HOME's device tree is read.
     */
    private static final String HOME = "VLVG-200001-ABCDE", OFFICE = "VLVG-200002-FGHJK", CAMERA = "VLVC-100001-ABCDE";

    private Host host;

    @Before
    public void start() throws Exception {
        // each test starts as a new process does
        set("m_bCheckPermission", false);
        set("mP2PGwRunning", null);
        // Static fields keep their values from test to test in the same run, so the item list and
        // the device map left by an earlier test are cleared here.
        WHS.mItemsList = null;
        WHS.ms_devs.clear();
        // Otherwise registered() would return an earlier test's registrations as if they came from
        // this one.
        HttpStandIn.registrations.clear();
        host = new Host().start();
        // The permission screen comes up on each start because m_bCheckPermission was reset above;
        // Allow leaves WHS running.
        host.command("click Allow");
    }

    @After
    public void stop() {
        // whs() can be null if the start never reached WHS, so the camera disconnect is guarded;
        // it runs before stop so no camera link is left open when the host goes down.
        if (host.whs() != null)
            host.whs().disconnAllIPCams();
        host.stop();
    }

    /**
     * Sets a static field of WHS, private fields included; null is passed as the target because
     * the field is static.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = WHS.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Carries out a command and gives the first line after it that holds expect. */
    private String run(String command, String expect, long ms) throws Exception {
        host.command(command);
        return expect(expect, ms);
    }

    /**
     * Waits up to ms for a line holding text and fails with that text in the message, so callers
     * can use the returned line without a null check.
     */
    private String expect(String text, long ms) throws Exception {
        String line = host.await(text, ms);
        assertNotNull("no line with " + text, line);
        return line;
    }

    /**
     * Builds the page-side command call with callid 1 and an empty option. param goes in unquoted,
     * so it must already be JSON; for example command("getIpValue", "{}") puts {} after "param":.
     */
    private static String command(String method, String param) {
        return "exec command {\"callid\":\"1\",\"method\":\"" + method + "\",\"param\":" + param + ",\"option\":{}}";
    }

    /**
     * Waits for the first native_p2p_connect_result; result is the first state reported, which is
     * Connecting when AuthOK follows later.
     */
    private void connect(String did, String password, String result) throws Exception {
        run("exec connect_gateway {\"did\":\"" + did + "\",\"password\":\"" + password + "\",\"name\":\"Home\"}",
                "js: native_p2p_connect_result(\"" + result + "\"", 8000);
    }

    /** The next request the push stand-in got. */
    private Map<String, String> registered() throws Exception {
        // Pumps the main looper in 20 ms steps for up to 100 rounds, about 2 s, because the
        // registration only arrives as the app's work runs. poll gives null when nothing came,
        // which the tests use to assert that nothing was registered.
        for (int i = 0; i < 100 && HttpStandIn.registrations.isEmpty(); i++)
            host.pump(20);
        return HttpStandIn.registrations.poll();
    }

    @Test
    public void gatewayListIsStoredAndRegisteredAtThePushServer() throws Exception {
        // addGateway returns the whole stored list as JSON, and storing it registers the listed
        // DIDs at the push server.
        run("native addGateway Home " + HOME + " gw1234", "return: [{\"name\":\"Home\",\"did\":\"" + HOME + "\",\"password\":\"gw1234\"}]", 2000);
        assertEquals(HOME, registered().get("did"));
        run("exec addgateway {\"name\":\"Office\",\"did\":\"" + OFFICE + "\",\"password\":\"123456\"}", "addgateway", 1000);
        // The second registration carries both DIDs, joined by a comma in list order.
        assertEquals(HOME + "," + OFFICE, registered().get("did"));
        // The arguments are the old DID, then the new name, DID and password.
        run("native modifyGateway " + OFFICE + " Work " + OFFICE + " 654321", "return: ", 2000);
        String work = "[{\"name\":\"Work\",\"did\":\"" + OFFICE + "\",\"password\":\"654321\"}]";
        run("native removeGateway " + HOME, "return: " + work, 2000);
        // Removing HOME registers the remaining list, and its alias holds the new name.
        Map<String, String> removed = registered();
        assertEquals(OFFICE, removed.get("did"));
        assertTrue(removed.get("alias").contains("Work"));
        run("native getGatewayList", "return: " + work, 1000);
        run("native launchAppGetGatewayList", "return: " + work, 1000);
        // launchAppGetGatewayList registers the list again, and the poll takes the next queued
        // request.
        assertEquals(OFFICE, registered().get("did"));
        // an entry without a name: the list is given, and not registered
        String nameless = "[{\"did\":\"" + HOME + "\",\"password\":\"gw1234\"}]";
        // The list is written straight into the preferences rather than through addGateway, so
        // nothing is registered when it is stored.
        JSONSharedPreferences.saveJSONArray(host.whs(), "WHS", "gateway_list", new JSONArray(nameless));
        run("native launchAppGetGatewayList", "return: " + nameless, 1000);
        assertNull(registered());
    }

    @Test
    public void gatewayLinksReconnectsLogsOutAndExits() throws Exception {
        // Connecting is reported first and AuthOK after it, as the two waits require.
        connect(HOME, "gw1234", "Connecting");
        expect("js: native_p2p_connect_result(\"AuthOK\"", 5000);
        // reconnect_gateway starts over with the same gateway, so Connecting and then AuthOK are
        // reported again.
        run("exec reconnect_gateway", "js: native_p2p_connect_result(\"Connecting\"", 1000);
        expect("js: native_p2p_connect_result(\"AuthOK\"", 5000);
        run("exec logout {\"did\":\"" + HOME + "\"}", "toast: Logout", 1000);
        // the logged-out gateway stays the running one, with its link closed
        run(command("getIpValue", "{}"), "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}", 2000);
        // A device tree request over the closed link gets the same errorcode 2 reply.
        run("exec devicejsontree", "{\"result\":\"Alert! gateway reply encrypted data is null!\",\"errorcode\":\"2\"}", 2000);
        connect(HOME, "gw1234", "AuthOK");
        // exit tells the page to log out with null arguments; after it, commands answer that the
        // gateway is disconnected rather than giving the closed-link error.
        run("exec exit {}", "js: logout_gateway(\"null\", \"null\");", 1000);
        run(command("getIpValue", "{}"), "{\"result\":\"gateway disconnected\"}", 2000);
    }

    @Test
    public void refusedAndFailedLinksAreReportedAndRetried() throws Exception {
        // The gateway refuses a wrong password, while an unknown DID does not connect at all and
        // opens the alert dialog.
        connect(HOME, "wrong", "AuthNotOK");
        connect("VLVG-999999-ZZZZZ", "x", "ConnectFailed");
        expect("dialog: Alert | Gateway connection failed", 1000);
        // Cancel on that dialog sends the page back to its gateway list.
        run("click Cancel", "js: native_show_gateway_list_page", 1000);

        // The property holds host:port. The part after the colon is the port used to restart
        // DeviceStandIn in the same place; an address ending in :32100 gives 32100.
        String address = System.getProperty("whs.p2p.address");
        // With the device side stopped, even the right password fails, which brings up the dialog
        // again so Retry can be tried.
        DeviceStandIn.stop();
        connect(HOME, "gw1234", "ConnectFailed");
        expect("dialog: Alert | Gateway connection failed", 1000);
        DeviceStandIn.start("stubs/standin/devices.txt", Integer.parseInt(address.substring(address.indexOf(':') + 1)));
        // Retry repeats the last connect, which succeeds now that the device side is back.
        run("click Retry", "js: native_p2p_connect_result(\"AuthOK\"", 5000);

        // the default password: the user must change it first
        connect(OFFICE, "123456", "Connecting");
        expect("dialog: Please change the gateway password", 5000);
        // No AuthOK comes while the dialog is waiting for a new password.
        assertNull(host.await("AuthOK", 200));
        // The same text is typed twice; the page call is expected to carry it together with the
        // DID and the name.
        host.command("type newpw1");
        host.command("type newpw1");
        run("click Save the new password", "js: forceChangeGatewayPassword(\"newpw1\", \"" + OFFICE + "\", \"Home\");", 1000);
        expect("js: native_p2p_connect_result(\"AuthOK\"", 3000);
    }

    @Test
    public void connectedGatewayAnswersCommandsAndPushes() throws Exception {
        // Before any connect, commands answer that the gateway is disconnected.
        run(command("getIpValue", "{}"), "{\"result\":\"gateway disconnected\"}", 2000);
        // the tree has no answer: the page gets an error, not a success
        assertTrue(run("exec devicejsontree", "request devicejsontree failed.", 2000).contains(" F09 "));
        connect(HOME, "gw1234", "AuthOK");

        // The tree lists the devices by name. The camera in it is then linked, and its state
        // arrives escaped inside a JS string, hence the backslashes.
        run(command("devicejsontree", "{}"), "\"name\":\"Front door\"", 3000);
        expect("\\\"did\\\":\\\"" + CAMERA + "\\\",\\\"state\\\":\\\"connected\\\"", 8000);
        // The tree's three items fill WHS.mItemsList.
        assertEquals(3, WHS.mItemsList.size());
        run("exec devicejsontree", "\"gateway_app_version\":\"V1.0.2\"", 3000);
        run(command("getIpValue", "{}"), "{\"wan_ip\":\"127.0.0.1\",\"wan_netmask\":\"255.0.0.0\",\"wan_gateway\":\"127.0.0.1\",\"dhcp_enable\":\"1\",\"wan_dns\":\"127.0.0.1\"}", 3000);
        // The set is answered by a callback, and the get that follows reads the same value back.
        run(command("setGatewaySiren", "{\"onoff\":\"true\"}"), "callback:", 3000);
        run(command("getGatewaySiren", "{}"), "{\"onoff\":\"true\"}", 3000);

        // setItemOneStatus answers with a next action but leaves the local item alone: the item at
        // index 1, taken here as id 2, stays off.
        run(command("setItemOneStatus", "{\"id\":\"2\",\"status\":\"On\"}"), "js: native_sensor_status(\"NextAction\", \"{\\\"status\\\":\\\"itemStatus\\\"", 3000);
        assertFalse(WHS.mItemsList.get(1).stateOnOff);
        // Reading all the statuses updates the list, so the same item is now on.
        run(command("getMultiItemOneStatus", "{}"), "\"2\":\"On\"", 3000);
        assertTrue(WHS.mItemsList.get(1).stateOnOff);

        // Counting "t": keys counts the events. split gives one more piece than there are matches,
        // so subtracting one gives 12.
        String events = run(command("getEventListMix", "{}"), "getEventListMix", 5000);
        assertEquals(12, events.split("\"t\":").length - 1);

        // addItem starts pairing and hands the page the new id, 4, after the three existing items.
        run(command("addItem", "{\"name\":\"Window\"}"), "js: native_sensor_next_action(\"NextAction\", \"{\\\"nextaction\\\":\\\"pair\\\",\\\"id\\\":\\\"4\\\"}\");", 3000);
        assertTrue(expect("js: change_status_items(", 1000).contains("Window"));
        // a name in a script of three bytes a character, and then the next item
        String name = new String(new char[120]).replace('\0', '\u7a97');
        run(command("addItem", "{\"name\":\"" + name + "\"}"), "\\\"id\\\":\\\"5\\\"}\");", 3000);
        assertTrue(expect("js: change_status_items(", 1000).contains(name));
        // Door gets id 6, so the ids keep counting after the long name.
        run(command("addItem", "{\"name\":\"Door\"}"), "\\\"id\\\":\\\"6\\\"}\");", 3000);
        // The set is answered by the arm link table being pushed to the page as getArmLinktable.
        run(command("setArmLinktable", "{\"1\":\"arm\"}"), "js: Update_armLinktable(\"{\\\"method\\\":\\\"getArmLinktable\\\"", 3000);

        assertNotNull(WHS.getP2PDevFromDid(CAMERA));
        // Removing item 3 also drops the camera's P2P device entry, as the two assertions around
        // it show.
        run(command("removeItem", "{\"id\":\"3\"}"), "\"method\":\"removeItem\"", 3000);
        assertNull(WHS.getP2PDevFromDid(CAMERA));
    }

    @Test
    public void lanSearchOffersTheGatewaysFoundAndStopsOnRequest() throws Exception {
        // sent at 0, 3 and 6 s, all within the search as with its default 10 s
        final int searchTime = 7000;
        set("ONE_SEARCH_TIME", searchTime);
        // searchGatewayInfo returns waiting at once; the gateways found are offered in a dialog
        // only when the search time ends.
        run("native searchGatewayInfo", "return: waiting", 1000);
        assertTrue(expect("dialog: Select one gateway", 30000).contains(OFFICE)); // shows when the search time ends
        // Picking HOME hands its DID and password to the page.
        String info = run("click " + HOME, "js: native_gateway_info(\"GatewayInfo\"", 1000);
        assertTrue(info, info.contains("\\\"did\\\":\\\"" + HOME + "\\\"") && info.contains("\\\"password\\\":\\\"gw1234\\\""));

        // The second search is stopped right after it starts, and the loop below watches for any
        // dialog until one second past the time it would have ended.
        long searchEnd = SystemClock.uptimeMillis() + searchTime; // by the main looper's clock
        run("native searchGatewayInfo", "return: waiting", 1000);
        host.command("native userTerminateSearchAction");
        while (SystemClock.uptimeMillis() < searchEnd + 1000) // past the search time
            assertNull(host.await("dialog:", 100));
        // Host.seen checks every line logged so far. OFFICE's password never reached the page: the
        // first search handed on HOME only, and the stopped search handed on nothing.
        assertNull(Host.seen("\"password\\\":\\\"123456"));
    }

    @Test
    public void resetAllGatewaysSendsEachTheResetCommand() throws Exception {
        // The reset button is shown once a factoryreset file exists in external storage.
        run("native showResetButton", "return: false", 1000);
        assertTrue(new File(Environment.getExternalStorageDirectory(), "factoryreset").createNewFile());
        run("native showResetButton", "return: true", 1000);
        host.command("native addGateway Home " + HOME + " gw1234");
        host.command("native addGateway Office " + OFFICE + " 123456");
        // resetAllGateway returns true at once; each stored gateway then reports its reset, and a
        // toast ends the run.
        run("native resetAllGateway", "return: true", 1000);
        expect("js: native_gateway_reset_result(\"" + HOME + "\", \"OK\");", 5000);
        expect("js: native_gateway_reset_result(\"" + OFFICE + "\", \"OK\");", 5000);
        expect("toast: All gateways reset", 2000);
    }

    @Test
    public void settingsEventFilesDocumentsAndExit() throws Exception {
        // Simple mode stores the DID given, which getSimpleMode returns. Advanced mode fails here
        // with no gateway connected and succeeds after the connect further down.
        run("native setSimpleMode yes " + HOME, "return: success", 1000);
        run("native getSimpleMode", "return: " + HOME, 1000);
        run("native setAdvanceMode yes", "return: fail", 1000);
        run("native getApkVersion", "return: 1.0", 1000);

        run("native showSearchFilter", "dialog: Event time filter", 1000);
        // The regex pulls the start and end numbers out of the escaped JSON that the filter dialog
        // sends to the page.
        Matcher m = Pattern.compile("start\\\\\":\\\\\"(\\d+).*end\\\\\":\\\\\"(\\d+)").matcher(run("click OK", "js: native_seach_time_filter(\"respSearchFilter\"", 1000));
        assertTrue(m.find());
        // one hour; the clock is read once for each end
        long span = Long.parseLong(m.group(2)) - Long.parseLong(m.group(1));
        // 3600000 ms is one hour; the upper bound leaves 1000 ms between the two clock reads.
        assertTrue(span + " ms", span >= 3600000L && span <= 3601000L);

        File storage = Environment.getExternalStorageDirectory();
        // The text is written to SHC as a file named by the third argument, an underscore and the
        // second argument, with a .txt ending, read back as UTF-8.
        run("native saveSensorEvent \"door open\" 20240101120000 door", "Event download finished", 1000);
        host.command("click OK");
        assertEquals("door open", new String(Files.readAllBytes(new File(storage, "SHC/door_20240101120000.txt").toPath()), "UTF-8"));

        // a camera event: from the camera of the gateway's tree, at a time of its event list
        connect(HOME, "gw1234", "AuthOK");
        run("native setAdvanceMode yes", "return: success", 1000);
        run("native getAdvanceMode", "return: true", 1000);
        run(command("devicejsontree", "{}"), "\"name\":\"Front door\"", 3000);
        expect("\\\"state\\\":\\\"connected\\\"", 8000);
        // The event list over the range 1000 to 9999999999999 gives a utctime, which picks the
        // camera event to download.
        m = Pattern.compile("utctime\\\\\":(\\d+)").matcher(run("native beginGetAllCamEventlist 1000 9999999999999", "js: native_ipc_eventlist", 5000));
        assertTrue(m.find());
        // The camera download is given 20 s and must leave exactly one file under record.
        run("native saveCameraEvent " + m.group(1) + " Cam " + CAMERA, "Event download finished", 20000);
        assertEquals(1, new File(storage, "record").listFiles().length);
        host.command("click OK");

        // The dialog title is empty, hence the two spaces. The next line expects both folders gone
        // without any confirming click.
        run("native delete_all_event_file", "dialog:  | Delete all event files?", 1000);
        assertFalse(new File(storage, "record").exists() || new File(storage, "SHC").exists());

        // launchGNU leaves GPL.pdf in snapshot and opens it through a VIEW intent on the file.
        run("native launchGNU", "activity: android.intent.action.VIEW file:", 1000);
        assertTrue(new File(storage, "snapshot/GPL.pdf").length() > 0);
        run("native launchManualPdf", "activity: android.intent.action.VIEW http://www.vendor.example/downloads/user_manuals/SmartHome%20UserManual.pdf", 1000);
        run("native exitAPP", "finished: WHS", 1000);
    }
}
