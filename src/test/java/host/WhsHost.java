/*
 * Runs the app under Robolectric as a JUnit test and feeds it commands from standard input. main
 * runs this class through JUnitCore, prints the trace of each failure and exits with 0 only if the
 * run succeeded. The test starts a Host, then reads UTF-8 lines and skips blank ones and those
 * starting with #. It echoes each other line with a leading "> " and hands it to host.command.
 * quit or the end of input ends the loop, and the finally block stops the host in every case.
 */
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The app's start (./run): Robolectric runs the app with the device and HTTP stand-ins on this
 * machine. It starts ActivitySplash, then reads commands on standard input, playing the page and
 * the user:
 *   exec <action> [arg]     Echo through Cordova's bridge, as cordova.exec does
 *   native <method> [args]  a window.native method, called as the JavaScript bridge calls it
 *   click <text>            a button or list item of the dialog shown, or a button on the screen
 *   type <text>             into the first empty text field of the dialog or screen
 *   draw <cells>            a lock pattern (cells 0-8), or taps on the AES key view
 *   back                    the back key
 *   home                    the user leaves the app for the home screen and comes back
 *   wait <ms> | push <msg> | shot <file.png> | quit
 * It prints the JavaScript calls the app makes, callbacks, returns, toasts, dialogs, activities
 * and notifications.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PageWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhsHost {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(WhsHost.class);
		for (Failure f : result.getFailures())
			System.out.println("host failed: " + f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host.echo = true;
		// The devices file comes from the system property whs.standin.devices, else from
		// stubs/standin/devices.txt, a path relative to the working directory.
		Host host = new Host().start(System.getProperty("whs.standin.devices", "stubs/standin/devices.txt"));
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				System.out.println("> " + line);
				if (line.equals("quit"))
					break;
				try {
					host.command(line);
				} catch (Exception e) {
					System.out.println("error: " + e);
				}
				host.pump(200);
			}
		} finally {
			host.stop();
		}
	}
}
