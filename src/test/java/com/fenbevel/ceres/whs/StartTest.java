/*
 * Checks the start of the app through Host: the splash leads to WHS and its page, the permission
 * screen decides whether the app stays, the back key goes to the page, and an echo call passes
 * through the bridge. Before each test m_bCheckPermission is reset, since as a static field it
 * would otherwise carry over and the permission screen would not be shown.
 */
package com.fenbevel.ceres.whs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** The start, the permission screen, the back key, and Echo's echo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private Host host;

    @Before
    public void start() throws Exception {
        // each test starts the app as a new process does: the permission screen not yet shown
        java.lang.reflect.Field asked = WHS.class.getDeclaredField("m_bCheckPermission");
        asked.setAccessible(true);
        asked.set(null, false);
        host = new Host().start();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void splashOpensWhsWithThePageAndItsBridges() throws Exception {
        assertNotNull(Host.seen("activity: com.fenbevel.ceres.whs.WHS"));
        assertNotNull(Host.seen("page: file:///android_asset/www/index.html"));
        assertNotNull(Host.seen("dialog: permissions android.permission.RECORD_AUDIO"));
        host.command("click Allow");
        // PermissionsActivity returns result 0 after Allow, and WHS stays open.
        assertNotNull(host.await("finished: PermissionsActivity result 0", 1000));
        assertTrue(host.whs() != null && !host.whs().isFinishing());

        host.command("native getGatewayList");
        assertNotNull(host.await("return: []", 1000));
        // Back goes to the page as get_back_button_action with null arguments.
        host.command("back");
        assertNotNull(host.await("js: get_back_button_action(\"null\", \"null\");", 1000));
    }

    @Test
    public void refusedPermissionsCloseTheApp() throws Exception {
        host.command("click Deny");
        // Deny ends the app by finishing WHS.
        assertNotNull(host.await("finished: WHS", 1000));
    }

    @Test
    public void echoAnswersThroughTheBridge() throws Exception {
        host.command("exec echo hello");
        // Host.seen finds the line if it was logged at any point, so no waiting is needed.
        assertNotNull(Host.seen("S01 Echo1 shello"));
    }
}
