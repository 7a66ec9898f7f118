/*
 * Drives the whole app through Host, which starts the devices listed in DEVICES and takes page
 * commands, clicks and pumps, and waits for printed lines. Each test connects the gateway and
 * reads its device tree so the cameras connect. It then checks what the page is told, which
 * activity opens and what the devices print. said gathers all of System.out, so a test takes
 * said.length() as a mark and looks only at later device output. start empties the static
 * WHS.ms_devs, which outlives each Host.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvalia.app02hd.P2PDev;
import com.velvalia.app02shc.R;
import com.velvalia.liveview.TouchedView;
import com.velvalia.model.ModelHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import host.Host;

/** Cameras reached through the gateway's device tree, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    // 1 plain, 2 pan/tilt, 3 records as .mp4 (played back), 4 not held by the gateway; the
    // gateway also holds a camera that is nowhere
    static final String DEVICES = "camera VLVC-100001-ABCDE cam123 admin1 WAPP-CS100\n"
            + "camera VLVC-100002-FGHJK cam456 admin2 GMPT3-200\n"
            + "camera VLVC-100003-KLMNP cam789 admin3 DWS5-300\n"
            + "camera VLVC-100004-QRSTU cam000 admin4 WAPP-CS100\n"
            + "gateway VLVG-200001-ABCDE gw1234 V1.0.2 VLVC-100001-ABCDE VLVC-100002-FGHJK VLVC-100003-KLMNP VLVC-999999-ZZZZZ\n";

    /** The page adds camera 4 with a wrong password to the gateway. */
    static final String ADD_WRONG_PASSWORD = "exec command {\"callid\":\"2\",\"method\":\"addItem\",\"param\":{\"name\":\"Porch\",\"fullmodelno\":\"JSW-Camera-0001\","
                + "\"did\":\"VLVC-100004-QRSTU\",\"password\":\"nope\"},\"option\":{}}";

    /** What the device stand-in says: it shares this process's output. */
    static final StringBuffer said = new StringBuffer();

    static {
        // The real stream is kept so output still appears, and every byte is also appended to said
        // as a char, so only single-byte text reads back as written; autoflush sends each println
        // on at once.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                said.append((char) b);
            }
        }, true));
    }

    private Host host;

    @Before
    public void start() throws Exception {
        // Cameras left from the previous test are stopped and removed first, or WHS.ms_devs would
        // keep them and shift the indexes later checks expect, such as index=1 for camera 2.
        for (P2PDev cam : WHS.ms_devs)
            cam.stopConn(true);
        WHS.ms_devs.clear();
        // The device list goes to a temporary file whose path Host.start reads.
        File devices = File.createTempFile("cameras", ".txt");
        Files.write(devices.toPath(), DEVICES.getBytes("UTF-8"));
        host = new Host().start(devices.getPath());
        // A permission dialog shown at start is allowed, so it does not block later steps.
        if (Host.seen("dialog: permissions") != null)
            host.command("click Allow");
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Connects the gateway, sends the page's commands, then reads the device tree: its cameras connect. */
    private void connect(String... commands) throws Exception {
        // The gateway must report AuthOK before the page's commands are sent.
        host.command("exec connect_gateway {\"did\":\"VLVG-200001-ABCDE\",\"password\":\"gw1234\",\"name\":\"Home\"}");
        assertNotNull(host.await("native_p2p_connect_result(\"AuthOK\"", 5000));
        for (String c : commands) {
            host.command(c);
            // Each command gets 300 ms of pumping before the next one.
            host.pump(300);
        }
        host.command("exec command {\"callid\":\"1\",\"method\":\"devicejsontree\",\"param\":{},\"option\":{}}");
        // Camera 3 reaching connected is the sign that the tree was read.
        assertNotNull(host.await(state("VLVC-100003-KLMNP", "connected"), 8000));
        // Each camera then gets up to 50 pumps of 20 ms, about 1 s, until its view password has an
        // answer (isViewPwdOK not 0) or its model is known.
        for (P2PDev cam : WHS.ms_devs)
            for (int i = 0; i < 50 && cam.isViewPwdOK() == 0 && cam.getModelHelper().getModel() == ModelHelper.DEV_MODE_UNKW; i++)
                host.pump(20);
    }

    private static String state(String did, String state) {
        // The state JSON sits inside a quoted string in the printed JS call, so its quotes are
        // escaped: state("A", "connected") matches \"did\":\"A\",\"state\":\"connected\".
        return "\\\"did\\\":\\\"" + did + "\\\",\\\"state\\\":\\\"" + state + "\\\"";
    }

    /** Pumps until the device stand-in says text (after from); true if it did within ms. */
    private boolean deviceSays(String text, int from, long ms) throws Exception {
        // The text is checked about every 20 ms until ms runs out; from skips anything printed
        // before the action.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; host.pump(20))
            if (said.indexOf(text, from) >= 0)
                return true;
        return false;
    }

    /** The live view's picture shows the stand-in's frame: several colours across its middle. */
    private boolean showsPicture() throws Exception {
        // Up to 100 tries, 30 ms apart, about 3 s in all.
        for (int tries = 0; tries < 100; tries++, host.pump(30)) {
            View v = host.top().findViewById(R.id.touchedView);
            // A view that does not exist yet or has had no frame counts as a failed try.
            if (!(v instanceof TouchedView) || ((TouchedView) v).getLastFrame() == null)
                continue;
            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(b));
            Set<Integer> colours = new HashSet<Integer>();
            // Every 4th pixel of the middle row is sampled and black is dropped, so a black or
            // single-colour view fails and only a picture with two other colours passes.
            for (int x = 0; x < b.getWidth(); x += 4)
                colours.add(b.getPixel(x, b.getHeight() / 2));
            colours.remove(0xFF000000);
            if (colours.size() >= 2)
                return true;
        }
        return false;
    }

    /** The events of the last native_ipc_eventlist. */
    private JSONArray events() throws Exception {
        // The arguments between the first '(' and the last ')' are parsed as a JSON array; the
        // second one is itself a JSON string holding the events.
        String line = host.await("js: native_ipc_eventlist(", 8000);
        assertNotNull(line);
        return new JSONArray(new JSONArray("[" + line.substring(line.indexOf('(') + 1, line.lastIndexOf(')')) + "]").getString(1));
    }

    /**
     * Returns the source of the first event from did, or null.
     */
    private static JSONObject eventOf(JSONArray events, String did) throws Exception {
        for (int i = 0; i < events.length(); i++)
            if (events.getJSONObject(i).getJSONObject("source").getString("did").equals(did))
                return events.getJSONObject(i).getJSONObject("source");
        return null;
    }

    @Test
    public void camerasConnectWithTheirModelAndStates() throws Exception {
        // The wrong password for camera 4 is sent before the tree is read.
        connect(ADD_WRONG_PASSWORD);
        assertNotNull(Host.seen(state("VLVC-100001-ABCDE", "connecting")));
        assertNotNull(Host.seen(state("VLVC-100001-ABCDE", "connected")));
        assertNotNull(host.await(state("VLVC-100004-QRSTU", "wrong password"), 3000));
        // The DID that the gateway holds but no device answers ends as not online.
        assertNotNull(host.await(state("VLVC-999999-ZZZZZ", "not online"), 3000));
        // the device info gives the model and its capabilities
        assertEquals(ModelHelper.DEV_MODE_WAPPCS, WHS.getP2PDevFromDid("VLVC-100001-ABCDE").getModelHelper().getModel());
        // Camera 2's model supports pan/tilt, and camera 3 records .mp4.
        assertTrue(WHS.getP2PDevFromDid("VLVC-100002-FGHJK").getModelHelper().isSupportPTZ());
        assertEquals(".mp4", WHS.getP2PDevFromDid("VLVC-100003-KLMNP").getVideoSubName());

        // Connecting that camera again goes through connecting to not online once more.
        host.command("exec conncamera {\"did\":\"VLVC-999999-ZZZZZ\"}");
        assertNotNull(host.await(state("VLVC-999999-ZZZZZ", "connecting"), 2000));
        assertNotNull(host.await(state("VLVC-999999-ZZZZZ", "not online"), 3000));
        // A DID that the gateway does not hold gets a toast rather than a state.
        host.command("exec conncamera {\"did\":\"VLVC-555555-ABCDE\"}");
        assertNotNull(host.await("toast: Invalid camera DID", 1000));
    }

    @Test
    public void liveViewShowsPlaysTalksPansAndOpensAgain() throws Exception {
        // Only non-zero audio bytes are counted, so silence written to an AudioTrack does not
        // count as sound.
        final AtomicInteger heard = new AtomicInteger();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            for (byte b : data)
                if (b != 0)
                    heard.incrementAndGet();
        });
        connect();
        // The unknown DID opens nothing, so the next command must open camera 2, at index 1.
        host.command("exec opencamera {\"did\":\"VLVC-100009-NONE0\",\"password\":\"cam456\"}"); // none of the list
        host.command("exec opencamera {\"did\":\"VLVC-100002-FGHJK\",\"password\":\"cam456\"}");
        assertNotNull(host.await("activity: com.velvalia.app02hd.ActivityLiveView index=1", 2000));
        assertTrue(showsPicture());
        for (int i = 0; i < 100 && heard.get() == 0; i++)
            host.pump(30);
        assertTrue("the camera's sound plays", heard.get() > 0);

        // From this mark on, only the device's replies to this talk are matched.
        int from = said.length();
        host.command("click Talk");
        host.pump(500);
        // Talk, then Talking, starts sending sound; the device reports how much it heard, and
        // "heard 0 bytes" would mean nothing arrived.
        host.command("click Talking");
        assertTrue(deviceSays("VLVC-100002-FGHJK: heard ", from, 2000));
        assertTrue(said.indexOf("heard 0 bytes", from) < 0);

        // a swipe to the left pans the camera
        View v = host.top().findViewById(R.id.touchedView);
        long t = SystemClock.uptimeMillis();
        // A swipe from 80% to 20% of the width, lasting 100 ms.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() * 0.8f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, v.getWidth() * 0.2f, v.getHeight() / 2f, 0));
        assertTrue(deviceSays("VLVC-100002-FGHJK: IOCTRL 9", from, 1000));

        // Back returns to the page's status page, and the same camera must then open and show a
        // picture again.
        host.command("back");
        assertNotNull(host.await("js: footer_goto_1_status_page(", 2000));
        host.pump(1000);
        host.command("exec opencamera {\"did\":\"VLVC-100002-FGHJK\",\"password\":\"cam456\"}");
        assertNotNull(host.await("activity: com.velvalia.app02hd.ActivityLiveView index=1", 2000));
        assertTrue(showsPicture());
        host.command("back");
        assertNotNull(host.await("finished: ActivityLiveView", 1000));
    }

    private static MotionEvent touch(long t, int action, float... xy) {
        // xy holds x,y pairs, one pointer per pair with ids 0, 1, and so on; an odd last value is
        // ignored.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(t, t, action, p.length, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    @Config(qualifiers = "w240dp-h320dp") // narrower than the 320 px frame
    public void liveViewKeepsAPinchedZoomAndASwipeClosedAtOnceLeavesNoFrameDropping() throws Exception {
        connect();
        host.command("exec opencamera {\"did\":\"VLVC-100002-FGHJK\",\"password\":\"cam456\"}");
        assertNotNull(host.await("activity: com.velvalia.app02hd.ActivityLiveView index=1", 2000));
        assertTrue(showsPicture());
        TouchedView v = (TouchedView) host.top().findViewById(R.id.touchedView);
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A 200 px move to the left, from x+100 to x-100.
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x + 100, y));
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_UP, x - 100, y)); // a swipe: pans the camera

        // two fingers spread to twice their distance, then one lifts: the zoom stays
        float[] m = new float[9];
        // m[0] is the matrix's scale, which starts as the fit scale; it is below 1 because the
        // view is narrower than the frame.
        v.mMatrix.getValues(m);
        float fit = m[0];
        assertTrue(fit < 1);
        // Pointer index 1 shifted into the action makes the pointer-down and pointer-up events
        // belong to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_DOWN, x - 20, y));
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_DOWN | second, x - 20, y, x + 20, y));
        // The fingers go from 40 px apart to 80 px, twice the distance, so a fit scale of 0.5
        // should become 1.0.
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_MOVE, x - 40, y, x + 40, y));
        v.dispatchTouchEvent(touch(t, MotionEvent.ACTION_POINTER_UP | second, x - 40, y, x + 40, y));
        v.mMatrix.getValues(m);
        // Checked after the second finger lifts: the doubled scale must remain, within 0.01.
        assertEquals(2 * fit, m[0], 0.01);

        // closed within the swipe's 200 ms: the camera drops no frames after it
        host.command("back");
        assertNotNull(host.await("finished: ActivityLiveView", 1000));
        host.pump(500);
        // bNeedDropPFrame must be false once the activity has closed and 500 ms have passed.
        assertFalse(WHS.getP2PDevFromDid("VLVC-100002-FGHJK").bNeedDropPFrame);
    }

    @Test
    public void eventsPlayBackOrDownload() throws Exception {
        connect();
        // A range from 1000 to 99999999999999, wide enough to hold every event.
        host.command("native beginGetAllCamEventlist 1000 99999999999999");
        JSONArray events = events();
        JSONObject mp4 = eventOf(events, "VLVC-100003-KLMNP"), avi = eventOf(events, "VLVC-100001-ABCDE");

        // t is utctime / 1000, so a utctime of 5000 gives a t of 5.
        host.command("exec opencamerarecord " + mp4.put("t", mp4.getLong("utctime") / 1000));
        // Camera 3's .mp4 event plays in the live view (LiveViewType=2).
        assertNotNull(host.await("ActivityLiveView LiveViewType=2", 3000));
        assertTrue(showsPicture());
        host.command("back");
        assertNotNull(host.await("finished: ActivityLiveView", 1000));

        host.command("exec opencamerarecord " + avi.put("t", avi.getLong("utctime") / 1000));
        // Camera 1's event is downloaded instead, behind a progress dialog that starts at 0 %.
        assertNotNull(host.await("dialog: Downloading event... | 0 %", 2000));
        assertNotNull(host.await("Event download finished", 8000));
        // The stored file for that t must exist and be larger than 100000 bytes.
        File file = WHS.getP2PDevFromDid("VLVC-100001-ABCDE").getEventFile(avi.getString("t"));
        assertTrue(file != null && file.length() > 100000);
        host.command("click OK");
        // once on storage, it is shown from there
        host.command("exec opencamerarecord " + avi);
        assertNotNull(host.await("activity: android.intent.action.VIEW file://" + file.getPath(), 2000));
    }

    @Test
    public void eventListSkipsASilentCameraDeletesAndShowsAnEvent() throws Exception {
        // a camera with a wrong password is on line but answers no request
        connect(ADD_WRONG_PASSWORD);
        assertNotNull(host.await(state("VLVC-100004-QRSTU", "wrong password"), 3000));
        host.command("native beginGetAllCamEventlist 1000 99999999999999");
        JSONArray events = events();
        // Nine events in all; three of them are camera 1's, as the count of 6 after their deletion
        // shows.
        assertEquals(9, events.length());
        assertEquals(null, eventOf(events, "VLVC-100004-QRSTU"));

        // All of camera 1's event sources are collected and deleted in one command.
        JSONArray del = new JSONArray();
        for (int i = 0; i < events.length(); i++)
            if (events.getJSONObject(i).getJSONObject("source").getString("did").equals("VLVC-100001-ABCDE"))
                del.put(events.getJSONObject(i).getJSONObject("source"));
        host.command("exec deletecameraevent " + new JSONObject().put("event_del", del));
        host.pump(500);
        host.command("native beginGetAllCamEventlist 1000 99999999999999");
        events = events();
        assertEquals(6, events.length());
        assertEquals(null, eventOf(events, "VLVC-100001-ABCDE"));
        // the page's event opens that camera's playback at its time
        JSONObject mp4 = eventOf(events, "VLVC-100003-KLMNP");
        // Here t goes as a string, and the live view's PlaybackTime carries the full utctime.
        host.command("exec cameraEventList " + new JSONObject().put("t", String.valueOf(mp4.getLong("utctime") / 1000)).put("id", mp4.getString("id")));
        assertNotNull(host.await("ActivityLiveView LiveViewType=2 CamIndex=0 index=2 show_sensor_conrol=false PlaybackTime=" + mp4.getLong("utctime"), 3000));
        // a time with no events gets an empty list
        host.command("native beginGetAllCamEventlist 1000 2000");
        assertEquals(0, events().length());
    }

    /** The camera's session closes (WHS then calls stopConn) while the user talks, or while a picture is taken. */
    @Test
    public void talkAndPictureStartAgainAfterTheCameraSessionCloses() throws Exception {
        connect();
        P2PDev cam = WHS.getP2PDevFromDid("VLVC-100002-FGHJK");
        host.command("exec opencamera {\"did\":\"VLVC-100002-FGHJK\",\"password\":\"cam456\"}");
        assertTrue(showsPicture());
        host.command("click Talk");
        host.pump(500);
        // The session closes while talking; the live view is then left and the camera connected
        // again.
        cam.stopConn(true);
        host.pump(500);
        host.command("back");
        host.command("exec conncamera {\"did\":\"VLVC-100002-FGHJK\"}");
        // Up to 150 pumps of 20 ms, about 3 s.
        for (int i = 0; i < 150 && !cam.isConnected(); i++)
            host.pump(20);
        host.command("exec opencamera {\"did\":\"VLVC-100002-FGHJK\",\"password\":\"cam456\"}");
        assertTrue(showsPicture());
        int from = said.length();
        host.command("click Talk");
        host.pump(500);
        host.command("click Talking");
        assertTrue(deviceSays("VLVC-100002-FGHJK: heard ", from, 2000));
        host.command("back");
        host.pump(300);

        // a picture from the stream; the session closes, and the live view's start stops the picture
        assertEquals(0, cam.startGetOnePicFromRealStream());
        host.pump(300);
        cam.stopConn(true);
        // Stopped only after the session closed, so the next start must work on the new session.
        cam.stopGetOnePicFromRealStream();
        host.command("exec conncamera {\"did\":\"VLVC-100002-FGHJK\"}");
        // The loop tries again while the call returns -2, up to 150 times, and expects 0 in the
        // end.
        int started = -2;
        for (int i = 0; i < 150 && started == -2; i++, host.pump(20))
            started = cam.startGetOnePicFromRealStream();
        assertEquals(0, started);
    }

    @Test
    public void eventDownloadThatCannotBeStoredEndsWithoutACrash() throws Exception {
        final Vector<Throwable> crashes = new Vector<Throwable>();
        // Swapping the default handler records an exception from any thread instead of ending the
        // run; finally puts the old one back.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            connect();
            // a file stands where the camera's record folder goes
            File dir = new File(Environment.getExternalStorageDirectory(), "record/100001");
            // A plain file named record/100001 makes creating that folder fail.
            dir.getParentFile().mkdirs();
            assertTrue(dir.createNewFile());
            host.command("native beginGetAllCamEventlist 1000 99999999999999");
            JSONObject avi = eventOf(events(), "VLVC-100001-ABCDE");
            host.command("exec opencamerarecord " + avi.put("t", avi.getLong("utctime") / 1000));
            // Any "Event download" message ends the wait, and 500 ms more give a late thread time
            // to fail.
            assertNotNull(host.await("Event download", 8000));
            host.pump(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Enters the admin password in the dialog that enter_advanced_setting shows. */
    private void enterAdvanced(String password) throws Exception {
        host.command("exec enter_advanced_setting {\"did\":\"VLVC-100001-ABCDE\"}");
        assertNotNull(host.await("dialog: Admin password", 1000));
        host.command("type " + password);
        host.command("click OK");
    }

    @Test
    public void advancedSettingsNeedTheAdminPasswordAndAFreeCamera() throws Exception {
        connect();
        // another phone is in the camera's advanced settings
        P2PDev other = new P2PDev();
        other.setDev_id1("VLVC-100001-ABCDE");
        other.setView_pwd("cam123");
        other.assembleUID();
        other.startConn(0);
        for (int i = 0; i < 100 && other.isViewPwdOK() != 0; i++)
            host.pump(20);
        // The admin password goes in a 40-byte field, zero-filled after its 6 characters, and is
        // sent as IO-control 47.
        byte[] admin = new byte[40];
        System.arraycopy("admin1".getBytes(), 0, admin, 0, 6);
        other.sendIOCtrl_outer(47, admin, admin.length);
        host.pump(300);

        enterAdvanced("admin1");
        assertNotNull(host.await("toast: Advanced settings are in use by another user", 2000));
        other.stopConn(true);
        // Once the other session has stopped, Cancel closes the dialog before the next try.
        host.command("click Cancel");
        host.pump(300);
        // admin4 belongs to camera 4, so it is wrong for camera 1.
        enterAdvanced("admin4");
        assertNotNull(host.await("toast: Wrong admin password", 2000));
        host.command("click Cancel");
        enterAdvanced("admin1");
        // With the right password and no other user, the settings open for index 0.
        assertNotNull(host.await("activity: com.velvalia.app02hd.ActivitySettingAdvanced P2PDev_index=0", 2000));
    }

    @Test
    public void cameraSearchFindsTheNewCameras() throws Exception {
        connect();
        host.command("native searchCameraLan");
        // The LAN search reports only camera 4, the one the gateway does not hold.
        assertNotNull(host.await("js: native_search_camera_lan_result(\"CameraSearchLan\", \"[{\\\"did\\\":\\\"VLVC-100004-QRSTU\\\"}]\")", 3000));
        host.command("native searchCameraWizard");
        assertNotNull(host.await("activity: com.velvalia.app02hd.ActivityWizard", 1000));
        // The wizard's result lists every camera found, whether the gateway holds it or not.
        String result = host.await("js: native_search_camera_wizard_result(", 3000);
        assertTrue(result.contains("VLVC-100001-ABCDE") && result.contains("VLVC-100004-QRSTU"));
        host.command("back");
        assertNotNull(host.await("finished: ActivityWizard", 1000));
    }
}
