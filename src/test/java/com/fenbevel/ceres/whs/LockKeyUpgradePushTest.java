/*
 * Drives the pin lock, the gateway AES key setup, the firmware upgrade check and push
 * notifications through Host. Each test grants WHS.PERMISSIONS first so no permission screen comes
 * up, and turns the upgrade check flag off. It then starts the app as a new process, with
 * mAppRunInBackground set so the first resume counts as a return from the background. After each
 * test the AES key goes back to AESUtils.DEFAULT_AES_KEY, because setAesKey is static and the key
 * test changes it.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;

import com.velvalia.app02shc.R;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;
import standin.HttpStandIn;

/** The pin lock, the AES key, the gateway firmware upgrade and pushes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockKeyUpgradePushTest {

    private static final String GW = "VLVG-200001-ABCDE";
    /**
     * Start of the line Host logs when LockActivity is started; tests wait for it or count it.
     */
    private static final String LOCK = "activity: com.fenbevel.gesturelock.LockActivity";
    private Host host;

    @Before
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WHS.PERMISSIONS);
        WHS.mGatewayUpgradeCheck = false;
        startApp();
    }

    // as a new process: the lock due on the first resume
    private void startApp() throws Exception {
        // Set before the start, because the lock is decided on resume.
        WHS.mAppRunInBackground = true;
        host = new Host().start();
    }

    @After
    public void stop() {
        host.stop();
        AESUtils.setAesKey(AESUtils.DEFAULT_AES_KEY);
    }

    /**
     * Waits up to 5 s and fails with both the command and the expected text when nothing matches.
     */
    private String run(String command, String expected) throws Exception {
        host.command(command);
        String line = host.await(expected, 5000);
        assertNotNull(command + " gave no " + expected, line);
        return line;
    }

    /**
     * Connects with the gateway's password and waits past Connecting for AuthOK.
     */
    private void connect() throws Exception {
        run("exec connect_gateway {\"did\":\"" + GW + "\",\"password\":\"gw1234\",\"name\":\"Home\"}",
                "native_p2p_connect_result(\"AuthOK\"");
    }

    /**
     * Switches the lock through the page bridge, then checks that the stored state is reported
     * back as yes or no.
     */
    private void pinlock(boolean on) throws Exception {
        host.command("exec PinlockChangeState {\"enable\":" + on + "}");
        run("native getPINLockEnabled", "return: " + (on ? "yes" : "no"));
    }

    @Test
    public void aPatternSetAndTheLockOnLockTheReturnFromTheBackgroundAndTheNextStart() throws Exception {
        // LockSetupActivity opens with request code 7; drawing the same pattern twice saves it.
        run("exec PinlockSetup", "activity: com.fenbevel.gesturelock.LockSetupActivity for result 7");
        host.command("draw 01258");
        host.command("draw 01258");
        assertNotNull(host.await("toast: " + host.whs().getString(R.string.pinlock_setup_ok), 1000));
        // home sends the app to the background and back. With the lock still off, no LockActivity
        // may start within 300 ms.
        host.command("home");
        assertNull("lock off", host.await(LOCK, 300));

        pinlock(true);
        host.command("home");
        assertNotNull(host.await(LOCK, 1000));
        host.command("draw 01258");
        // Result -1 is RESULT_OK: the drawn pattern matched the saved 01258.
        assertNotNull(host.await("finished: LockActivity result -1", 1000));

        // the next start reads the state as it was left, and opens with the lock
        host.stop();
        startApp();
        assertNotNull(host.await(LOCK, 1000));
        host.command("draw 01258");
        // After this unlock the lock is switched off, so the next return starts nothing.
        pinlock(false);
        host.command("home");
        assertNull("lock off", host.await(LOCK, 300));
    }

    @Test
    public void gestureUnlockConnectsTheGatewayOnceTheSavedPatternIsDrawn() throws Exception {
        // The pattern is stored the way LockSetupActivity saves it: the cell digits 0, 4 and 8.
        RuntimeEnvironment.getApplication().getSharedPreferences("gestrue_lock", Context.MODE_PRIVATE).edit()
                .putString("lock_key", "048").commit();
        pinlock(true);
        host.command("native addGateway Home " + GW + " gw1234");
        // gestrure_unlock opens LockActivity for result 5, carrying the password and the DID to
        // connect with.
        run("exec gestrure_unlock {\"did\":\"" + GW + "\",\"password\":\"gw1234\"}", LOCK + " pw=gw1234 did=" + GW + " for result 5");
        host.command("draw 048");
        assertNotNull(host.await("finished: LockActivity result -1", 1000));
        // The connect follows the successful unlock, using the DID and password handed back.
        assertNotNull(host.await("native_p2p_connect_result(\"AuthOK\"", 5000));
        // coming back from the unlock is no return from the background
        assertEquals(1, count(LOCK));
    }

    @Test
    public void theKeyDrawnIsSavedOnTheGatewayAndEncryptsFromTheNextConnect() throws Exception {
        connect();
        // These preferences hold the key under aes_key and, once a gateway has it, a flag named by
        // the DID followed by _saved.
        SharedPreferences aes = host.whs().getSharedPreferences("aes", Context.MODE_PRIVATE);
        // left with its cancel button: no key stored, none to send
        openKeyScreen();
        host.command("click Cancel");
        // Result 0 is RESULT_CANCELED. The 1200 ms wait leaves time for anything to be stored
        // before checking that nothing was.
        assertNotNull(host.await("finished: AESKeySetup result 0", 1000));
        host.command("wait 1200");
        assertFalse(aes.contains("aes_key"));

        openKeyScreen();
        host.command("draw 012");
        host.command("wait 50");
        Button ok = (Button) host.top().findViewById(R.id.right_btn);
        assertFalse("four touches make the key", ok.isEnabled());
        host.command("draw 4");
        host.command("wait 50");
        assertTrue(ok.isEnabled());
        // The touch view is looked up for its size, which the check below needs to rebuild the
        // touch coordinates.
        View taps = Host.find(host.top().getWindow().getDecorView(), AESKeySetupView.class, null);
        host.command("click Ok");
        assertNotNull(host.await("finished: AESKeySetup result -1", 1000));
        String key = aes.getString("aes_key", null);
        // 16 characters make 16 bytes in UTF-8 as used below, the length of an AES-128 key.
        assertEquals(16, key.length());
        // no character is the coordinate of a touch alone
        String alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ", touched = "", taken = "";
        // For cells 0, 1, 2 and 4, the centre x and y in a 3 by 3 grid are each mapped into the
        // 62-character alphabet; cell 4 gives the character at (1.5 * width / 3) mod 62 for x. The
        // pairs built this way must differ from characters 0 and 2 of each 4-character group of
        // the key.
        for (int i = 0; i < 4; i++) {
            int cell = "0124".charAt(i) - '0';
            touched += alphabet.charAt((int) ((cell % 3 + 0.5f) * taps.getWidth() / 3) % 62) + ""
                    + alphabet.charAt((int) ((cell / 3 + 0.5f) * taps.getHeight() / 3) % 62);
            taken += key.charAt(4 * i) + "" + key.charAt(4 * i + 2);
        }
        assertNotEquals(touched, taken);
        // step 3 sends it; the gateway's reply (81) marks it saved
        for (int i = 0; i < 40 && !aes.getBoolean(GW + "_saved", false); i++)
            host.command("wait 100");
        // The loop above waits up to 40 times 100 ms, about 4 s, for the saved flag.
        assertTrue(aes.getBoolean(GW + "_saved", false));

        // A new connect uses the key drawn from then on.
        connect();
        run("exec command {\"callid\":\"2\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}", "gateway_app_version");
        // The app's encryption of {} is decrypted with the drawn key using AES/ECB/NoPadding. It
        // must give {} back once delTailString strips the tail, which shows the app now encrypts
        // with that key.
        Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        assertEquals("{}", AESUtils.delTailString(new String(c.doFinal(AESUtils.encryptAES("{}")), "UTF-8")));
    }

    // as step 2 of the check chain opens it (beginAESKeySetup)
    private void openKeyScreen() throws Exception {
        WHS whs = host.whs();
        // Host logs ACTIVITY_REQUEST_CODE_AESKEY_SETUP as 8 in the line awaited next.
        whs.startActivityForResult(new Intent(whs, AESKeySetup.class).putExtra("did", GW), WHS.ACTIVITY_REQUEST_CODE_AESKEY_SETUP);
        run("wait 50", "AESKeySetup did=" + GW + " for result 8");
    }

    @Test
    public void aNewerFirmwareIsDownloadedSentAndStartedOnTheGateway() throws Exception {
        connect();
        // The app must first have read V1.0.2 from the tree, a version older than the one offered
        // for download.
        gatewayVersion("V1.0.2");
        // The check finds a newer version and downloads it; the in-progress dialog then asks
        // before the file is sent.
        run("exec checkGatewayUpgrade", "update_firemware_status_label(\"Downloading");
        assertNotNull(host.await("dialog: " + host.whs().getString(R.string.Gateway_update_in_progress), 5000));
        run("click Yes", "dialog: " + host.whs().getString(R.string.start_to_upgrade_firmware));
        host.command("wait 300");
        // the gateway took the whole file (its size and md5) and runs the new version
        gatewayVersion("V1.0.3");
        // With V1.0.3 reported, the check ends in Fail with the already-latest message.
        run("exec checkGatewayUpgrade", "native_gateway_firmware_updates(\"Fail\", \"" + host.whs().getString(R.string.gateway_firmware_is_latest));
    }

    /**
     * Reads the tree so the app learns the gateway's version, then waits up to 20 times 50 ms for
     * getConnectGatewayVersion to report it.
     */
    private void gatewayVersion(String version) throws Exception {
        run("exec command {\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}", version);
        for (int i = 0; i < 20 && !version.equals(host.whs().getConnectGatewayVersion()); i++)
            host.command("wait 50");
        assertEquals(version, host.whs().getConnectGatewayVersion());
    }

    @Test
    public void oneCheckAtATimeStopOrARejectionEndsItAndAServerDownIsReported() throws Exception {
        // host:port of the firmware server. The part after the last colon is the port, reused for
        // the silent socket and for the later restart.
        String fw = System.getProperty("whs.fw.host");
        HttpStandIn.stop();
        // a server that takes the request and never answers
        ServerSocket silent = new ServerSocket(Integer.parseInt(fw.substring(fw.lastIndexOf(':') + 1)));
        // The first check is never answered. The second finds one already running and only shows
        // the checking label.
        host.command("exec checkGatewayUpgrade");
        run("exec checkGatewayUpgrade", "update_firemware_status_label(\"" + host.whs().getString(R.string.gateway_upgrade_check));
        // Stopping reports the user-cancel message.
        run("native stopFirmwareUpgrade", "native_gateway_firmware_updates(\"Fail\", \"" + host.whs().getString(R.string.Gateway_upgrade_user_cancel_msg));

        // Closing the socket ends the pending request of the stopped check.
        silent.close();
        String cannot = "native_gateway_firmware_updates(\"Fail\", \"" + host.whs().getString(R.string.can_not_get_gateway_version);
        // The new check finds no server and reports that it cannot get the version. After the
        // wait, the count shows the stopped check added no second such line.
        run("exec checkGatewayUpgrade", cannot);
        host.command("wait 300");
        assertEquals("the stopped check reports nothing", 1, count(cannot));

        // an empty firmware file, which the gateway rejects
        File download = new File(Files.createTempDirectory("fw").toFile(), "download");
        download.mkdir();
        Files.copy(new File("stubs/standin/http/download/gateway_version.json").toPath(), new File(download, "gateway_version.json").toPath());
        new File(download, "gateway.zip").createNewFile();
        HttpStandIn.start(Integer.parseInt(fw.substring(fw.lastIndexOf(':') + 1)), download.getParentFile());
        connect();
        gatewayVersion("V1.0.2");
        // The gateway rejects the empty file. The next check starts a download again, so the
        // rejection ended the earlier one.
        run("exec checkGatewayUpgrade", "update_firemware_status_label(\"" + host.whs().getString(R.string.gateway_reject_upgrade));
        run("exec checkGatewayUpgrade", "update_firemware_status_label(\"Downloading");
    }

    @Test
    public void aPushShowsTheAppNameTheMessageAndTheTimeAndOpensTheApp() throws Exception {
        String line = run("push Door opened", "notification: ");
        // The line holds the app name, the message and a time in yyyy/MM/dd HH:mm form, and the
        // notification opens ActivitySplash.
        assertTrue(line, line.matches("notification: WHS \\| Door opened \\| \\d{4}/\\d\\d/\\d\\d +\\d\\d:\\d\\d"
                + " \\| opens com.fenbevel.ceres.whs.ActivitySplash"));
        NotificationManager nm = (NotificationManager) host.whs().getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent stands for a tap on the notification and starts
        // ActivitySplash.
        shadowOf(nm).getAllNotifications().get(0).contentIntent.send();
        run("wait 50", "activity: com.fenbevel.ceres.whs.ActivitySplash");
    }

    /**
     * Counts every line in Host.lines that holds text.
     */
    private static int count(String text) {
        int n = 0;
        for (String line : Host.lines)
            if (line.contains(text))
                n++;
        return n;
    }
}
