/*
 * Drives the whole app as a scripted session. start brings up DeviceStandIn and HttpStandIn on
 * local ports and launches ActivitySplash; each command line then sets mark and dispatches to one
 * action. The screens list is a stack of activity controllers: report pushes a new one for each
 * activity the app starts, and when one finishes it pops it, passes its result on and resumes the
 * one beneath. Every observation goes through out into the static lines list, under the class
 * lock, because both the main looper and the JavaBridge thread write to it. Nothing queued on the
 * main looper runs unless pump is running.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevel.ceres.whs.AESKeySetupView;
import com.fenbevel.ceres.whs.ActivitySplash;
import com.fenbevel.ceres.whs.WHS;
import com.fenbevel.gesturelock.LockPatternView;
import com.google.android.gms.gcm.GcmListenerService;
import com.velvalia.app02shc.MyGcmListenerService;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.DeviceStandIn;
import standin.HttpStandIn;

/**
 * Runs the app inside Robolectric (its runner and @Config(shadows = Host.PageWebView.class),
 * @GraphicsMode(NATIVE) are the caller's), with the device and HTTP stand-ins on this machine,
 * and plays the page and the user: Echo through Cordova's bridge as cordova.exec does,
 * window.native calls as the JavaScript bridge makes them, clicks, typing, patterns, the back key
 * and pushes. What the app does comes out as lines (see out): the JavaScript it runs, callbacks,
 * returns, toasts, dialogs, activities and notifications.
 */
public class Host {

	/**
	 * The origin passed with the bridge's init prompt in bridge().
	 */
	static final String PAGE = "file:///android_asset/www/index.html";
	/** The device stand-in's address as the caller gave it; else each start takes a free port. */
	private static final String GIVEN_P2P_ADDRESS = System.getProperty("whs.p2p.address");

	/** Every line so far; each is also printed when echo is set. */
	public static final List<String> lines = new ArrayList<String>();
	/**
	 * Set by the host.echo system property; false when that property is absent.
	 */
	public static boolean echo = Boolean.getBoolean("host.echo");

	/**
	 * The static synchronized method shares the class lock with seen and await, because
	 * callNative's thread can append lines while the main thread reads them.
	 */
	static synchronized void out(String line) {
		lines.add(line);
		if (echo)
			System.out.println(line);
	}

	/** The web view's stand-in for the page: each script the app runs in it is a line. */
	@Implements(WebView.class)
	public static class PageWebView extends ShadowWebView {
		// Loading the page shown again reloads it, as a real web view does: no new history entry.
		@Override
		@Implementation
		protected void loadUrl(String url) {
			// Loading the URL already shown skips the real load, which is what would add a history
			// entry; the line and the finish signal still happen.
			if (!url.equals(getLastLoadedUrl()))
				super.loadUrl(url);
			show(url);
			finished(url);
		}

		@Override
		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			if (!url.equals(getLastLoadedUrl()))
				super.loadUrl(url, headers);
			show(url);
			finished(url);
		}

		@Override
		@Implementation
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			super.evaluateJavascript(script, callback);
			out("js: " + script);
		}

		// A page loads at once: Cordova is told, as the web view's client tells it (else its load timeout shows an error).
		private void finished(String url) {
			if (url.startsWith("javascript:") || getWebViewClient() == null)
				return;
			try {
				// The Cordova client is reached through two private fields, from the web view
				// client to its engine and from there to the engine's client. A renamed field
				// turns into an IllegalStateException.
				Field engine = SystemWebViewClient.class.getDeclaredField("parentEngine"), client = SystemWebViewEngine.class.getDeclaredField("client");
				engine.setAccessible(true);
				client.setAccessible(true);
				((CordovaWebViewEngine.Client) client.get(engine.get(getWebViewClient()))).onPageFinishedLoading(url);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		private static void show(String url) {
			// 11 is the length of "javascript:", so only the script itself is logged.
			out(url.startsWith("javascript:") ? "js: " + url.substring(11) : "page: " + url);
		}
	}

	/**
	 * An activity's controller and the request code it was started with, -1 when no result was
	 * asked for.
	 */
	private static class Screen {
		final ActivityController<? extends Activity> controller;
		final int requestCode;

		Screen(ActivityController<? extends Activity> controller, int requestCode) {
			this.controller = controller;
			this.requestCode = requestCode;
		}
	}

	/**
	 * A stack of screens; the last one is the top.
	 */
	private final List<Screen> screens = new ArrayList<Screen>();
	/**
	 * The dialogs, toasts and notifications already reported; report uses these to log each one
	 * only once.
	 */
	private final List<Dialog> seenDialogs = new ArrayList<Dialog>();
	private int seenToasts = 0;
	private int seenNotifications = 0;
	private CordovaBridge bridge;
	/**
	 * The activity waiting for a permission answer; report sets it and click clears it on Allow or
	 * Deny.
	 */
	private Activity askingPermissions;
	/**
	 * The index into lines where the current command began; await looks only from here on.
	 */
	private int mark = 0;
	private int bridgeSecret;
	/**
	 * Counts upward so every Echo call gets its own id: Echo1, Echo2, and so on.
	 */
	private int callbackId = 0;

	/**
	 * Starts the stand-ins and the app from ActivitySplash. devices: the device stand-in's file;
	 * its port is that of whs.p2p.address, or a free one when that is not set.
	 */
	public Host start(String devices) throws Exception {
		// Clearing lines means seen and await only see this run.
		lines.clear();
		String p2p = GIVEN_P2P_ADDRESS;
		int port = DeviceStandIn.start(devices, p2p == null ? 0 : Integer.parseInt(p2p.substring(p2p.lastIndexOf(':') + 1)));
		// The property is rewritten with the port actually taken, so the app reaches the device on
		// loopback.
		System.setProperty("whs.p2p.address", "127.0.0.1:" + port);
		String http = System.getProperty("whs.fw.host", "127.0.0.1:18080");
		HttpStandIn.start(Integer.parseInt(http.substring(http.lastIndexOf(':') + 1)), new File("stubs/standin/http"));
		// Sets the emulated clock to the real wall time.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the app's clock shows today
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage, as a phone has
		// -1: the splash screen is not waiting for a result.
		start(Robolectric.buildActivity(ActivitySplash.class), -1);
		// Gives the splash screen time to run and start the next activity.
		pump(300);
		return this;
	}

	public Host start() throws Exception {
		return start("stubs/standin/devices.txt");
	}

	public void stop() {
		DeviceStandIn.stop();
		HttpStandIn.stop();
	}

	/** The first line so far that holds text, or null. */
	public static synchronized String seen(String text) {
		// Searches every line of the run, not only the lines since the last command.
		for (String line : lines)
			if (line.contains(text))
				return line;
		return null;
	}

	/** Pumps until a line since the last command holds text; gives it, or null after ms. */
	public String await(String text, long ms) throws Exception {
		// mark is read once, so lines printed while waiting still count and earlier ones do not.
		int from = mark;
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// The lock is held only while scanning; pump runs outside it so other threads can
			// append.
			synchronized (Host.class) {
				for (int i = from; i < lines.size(); i++)
					if (lines.get(i).contains(text))
						return lines.get(i);
			}
			if (System.currentTimeMillis() > end)
				return null;
			pump(20);
		}
	}

	/** Carries out one command line (see WhsHost). */
	public void command(String line) throws Exception {
		mark = lines.size();
		// The limit of 2 keeps the rest intact: "exec ping a b" gives action ping and argument "a
		// b".
		String[] words = line.split("\\s+", 2);
		String rest = words.length > 1 ? words[1] : "";
		switch (words[0]) {
		case "exec": {
			String[] a = rest.split("\\s+", 2);
			exec(a[0], a.length > 1 ? a[1] : null);
			break;
		}
		case "native":
			callNative(tokens(rest));
			break;
		case "click":
			click(rest);
			break;
		case "type":
			type(rest);
			break;
		case "draw":
			draw(rest);
			break;
		case "back":
			back();
			break;
		case "home":
			home();
			break;
		case "wait":
			pump(Long.parseLong(rest));
			break;
		case "push":
			push(rest);
			break;
		case "shot":
			shot(rest);
			break;
		default:
			out("unknown command: " + words[0]);
		}
	}

	// ----- the running screens -----

	private void start(ActivityController<? extends Activity> controller, int requestCode) {
		// The screen is pushed before setup, so top() already returns it while it is created and
		// resumed.
		screens.add(new Screen(controller, requestCode));
		controller.setup();
	}

	public Activity top() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
	}

	/** The lifecycle of the screen on top. */
	private ActivityController<? extends Activity> controller() {
		// Throws when no screen is left; callers expect at least one.
		return screens.get(screens.size() - 1).controller;
	}

	public WHS whs() {
		// Returns the first WHS found anywhere in the stack, not only on top.
		for (Screen s : screens)
			if (s.controller.get() instanceof WHS)
				return (WHS) s.controller.get();
		return null;
	}

	/** Runs the main looper for about ms of real time, and reports what the app did. */
	public void pump(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// do-while runs at least one looper step even when ms is 0.
		do {
			// Advances the looper's clock by 10 ms for each 10 ms of real sleep, so posted delays
			// run roughly on time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			report();
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	@SuppressWarnings("unchecked")
	private void report() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// activities started, and those that finished
		Intent started;
		while ((started = shadowOf(app).getNextStartedActivity()) != null) {
			int requestCode = -1;
			Activity from = top();
			if (from != null) {
				// The request code comes from the activity that started this one; -1 when it was a
				// plain start.
				ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
				if (forResult != null)
					requestCode = forResult.requestCode;
			}
			// A permission request becomes a dialog line, and no activity is started for it; click
			// answers it.
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
				askingPermissions = from;
				out("dialog: permissions " + String.join(", ", shadowOf(from).getLastRequestedPermission().requestedPermissions)
						+ " {[Allow] | [Deny]}");
				continue;
			}
			out("activity: " + describe(started) + (requestCode >= 0 ? " for result " + requestCode : ""));
			String cls = started.getComponent() == null ? null : started.getComponent().getClassName();
			// Only the app's own classes are run; other intents, such as system actions, are only
			// logged.
			if (cls != null && cls.startsWith("com.")) {
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
				// WHS is not started a second time when one is already on the stack.
				if (c == WHS.class && whs() != null)
					continue;
				start(Robolectric.buildActivity(c, started), requestCode);
			}
		}
		// Walks from the top down, so removing an entry does not shift the ones still to be
		// checked.
		for (int i = screens.size() - 1; i >= 0; i--) {
			Screen s = screens.get(i);
			Activity a = s.controller.get();
			if (!a.isFinishing())
				continue;
			screens.remove(i);
			out("finished: " + a.getClass().getSimpleName() + " result " + shadowOf(a).getResultCode());
			s.controller.pause().stop().destroy();
			Activity under = top();
			if (under != null) {
				// A result goes back only when the finished screen was started for one.
				if (s.requestCode >= 0)
					shadowOf(under).receiveResult(a.getIntent(), shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				// If the removed screen was on top (e.g. [A, B] with B at 1, size now 1), the
				// screen now on top is restarted and resumed; a screen finishing underneath leaves
				// the top alone.
				if (i == screens.size())
					controller().restart().resume();
			}
		}
		// toasts
		List<Toast> toasts = shadowOf(app).getShownToasts();
		for (; seenToasts < toasts.size(); seenToasts++) {
			Toast t = toasts.get(seenToasts);
			// The shadow keeps the toast text in a private field; a custom toast has none, so its
			// view's texts are used.
			Field f = shadowOf(t).getClass().getDeclaredField("text");
			f.setAccessible(true);
			String text = (String) f.get(shadowOf(t));
			if (text == null && t.getView() != null)
				text = texts(t.getView());
			out("toast: " + text);
		}
		// dialogs
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Skips dialogs already reported and those now hidden.
			if (seenDialogs.contains(d) || !d.isShowing())
				continue;
			seenDialogs.add(d);
			out("dialog: " + describe(d));
		}
		// notifications
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		for (; seenNotifications < all.size(); seenNotifications++) {
			Notification n = all.get(seenNotifications);
			// A custom layout is inflated to read its texts; otherwise the ticker text is used,
			// which prints "null" when unset.
			String shown = n.contentView != null ? texts(n.contentView.apply(app, new FrameLayout(app))) : String.valueOf(n.tickerText);
			out("notification: " + shown + (n.contentIntent != null ? " | opens " + describe(shadowOf(n.contentIntent).getSavedIntent()) : ""));
		}
		// replies the bridge holds for the page
		if (bridge != null) {
			// Collects the replies waiting for the page and logs them as one callback line.
			String messages = bridge.jsRetrieveJsMessages(bridgeSecret, false);
			if (messages != null)
				out("callback: " + messages);
		}
	}

	private static String describe(Intent intent) {
		StringBuilder sb = new StringBuilder();
		// Names the target class, or, for an implicit intent, its action and data.
		sb.append(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData());
		Bundle extras = intent.getExtras();
		if (extras != null)
			for (String k : extras.keySet())
				sb.append(' ').append(k).append('=').append(extras.get(k) instanceof String[] ? String.join(",", (String[]) extras.get(k)) : extras.get(k));
		return sb.toString();
	}

	private static String describe(Dialog d) {
		StringBuilder sb = new StringBuilder();
		if (d instanceof AlertDialog) {
			ShadowAlertDialog s = shadowOf((AlertDialog) d);
			sb.append(s.getTitle()).append(" | ").append(s.getMessage() == null ? "" : s.getMessage());
			// Items are listed only when the dialog has a list view.
			if (((AlertDialog) d).getListView() != null && s.getItems() != null)
				for (CharSequence item : s.getItems())
					sb.append(" [").append(item).append(']');
		} else {
			sb.append(shadowOf(d).getTitle());
		}
		// The decor view texts cover custom content that title and message miss.
		sb.append(" {").append(texts(d.getWindow().getDecorView())).append('}');
		return sb.toString();
	}

	/** The texts of the text views and buttons under a view. */
	private static String texts(View v) {
		List<String> found = new ArrayList<String>();
		collect(v, found);
		return String.join(" | ", found);
	}

	private static void collect(View v, List<String> found) {
		// An invisible view hides its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// EditText is a TextView too, so it is excluded to keep typed values out; buttons are
		// bracketed, e.g. "[OK]".
		if (v instanceof TextView && ((TextView) v).getText().length() > 0 && !(v instanceof EditText))
			found.add(v instanceof Button ? "[" + ((TextView) v).getText() + "]" : ((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), found);
	}

	/**
	 * Depth-first search for the first visible view of the type. A null text matches any such
	 * view; any other text must equal a TextView's text, ignoring case.
	 */
	public static <T extends View> T find(View v, Class<T> type, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v) && (text == null || (v instanceof TextView && ((TextView) v).getText().toString().equalsIgnoreCase(text))))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	private Dialog showingDialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// The most recent dialog still showing, so a dialog on top of another one is the one used.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing())
				return shown.get(i);
		return null;
	}

	// ----- the page -----

	private CordovaBridge bridge() throws Exception {
		if (bridge == null) {
			WHS whs = whs();
			Field f = SystemWebViewEngine.class.getDeclaredField("bridge");
			f.setAccessible(true);
			// The engine keeps the bridge in a private field, read once and then cached.
			bridge = (CordovaBridge) f.get(whs.getAppView().getEngine());
			// as cordova.js starts: ask for the bridge's secret, with the messages left for the page to fetch
			bridgeSecret = Integer.parseInt(bridge.promptOnJsPrompt(PAGE, "", "gap_init:0"));
		}
		return bridge;
	}

	/** Sends an Echo action with its argument, as the page does. */
	private void exec(String action, String arg) throws Exception {
		JSONArray args = new JSONArray();
		// With no argument the page sends an empty array.
		if (arg != null)
			args.put(arg);
		String id = "Echo" + (++callbackId);
		String reply = bridge().jsExec(bridgeSecret, "Echo", action, id, args.toString());
		out("exec " + id + (reply != null ? ": " + reply : ""));
	}

	private static List<String> tokens(String s) {
		List<String> list = new ArrayList<String>();
		// A double-quoted run becomes one token without its quotes, so `a "b c"` gives [a, b c];
		// "" gives an empty token.
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(s);
		while (m.find())
			list.add(m.group(1) != null ? m.group(1) : m.group(2));
		return list;
	}

	/** Calls a window.native method on a thread of its own, as the bridge does, while the app runs. */
	private void callNative(List<String> words) throws Exception {
		WebView view = (WebView) whs().getAppView().getEngine().getView();
		final Object bridgeObject = shadowOf(view).getJavascriptInterface("native");
		String name = words.get(0);
		Method method = null;
		// Methods are matched by name and argument count only; when overloads tie, the last one
		// listed wins.
		for (Method m : bridgeObject.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == words.size() - 1)
				method = m;
		if (method == null) {
			out("no native method " + name + " with " + (words.size() - 1) + " arguments");
			return;
		}
		final Object[] values = new Object[words.size() - 1];
		Class<?>[] types = method.getParameterTypes();
		for (int i = 0; i < values.length; i++) {
			String w = words.get(i + 1);
			// Only long, int and boolean parameters are converted; every other parameter receives
			// the word as a String.
			values[i] = types[i] == long.class ? (Object) Long.parseLong(w) : types[i] == int.class ? (Object) Integer.parseInt(w)
					: types[i] == boolean.class ? (Object) Boolean.parseBoolean(w) : w;
		}
		final Method m = method;
		FutureTask<Object> call = new FutureTask<Object>(() -> m.invoke(bridgeObject, values));
		new Thread(call, "JavaBridge").start();
		// The main thread keeps pumping while the call runs, so work the call posts to the main
		// looper, and waits on, can complete.
		while (!call.isDone())
			pump(20);
		// get rethrows, wrapped, any exception the method threw.
		out("return: " + call.get());
	}

	// ----- the user -----

	public void click(String text) throws Exception {
		if (askingPermissions != null && (text.equalsIgnoreCase("Allow") || text.equalsIgnoreCase("Deny"))) {
			ShadowActivity.PermissionsRequest r = shadowOf(askingPermissions).getLastRequestedPermission();
			int[] results = new int[r.requestedPermissions.length];
			// Granting on the application makes later permission checks pass; the results array
			// stays all zeros, which is PERMISSION_GRANTED.
			if (text.equalsIgnoreCase("Allow"))
				shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
			else
				java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
			Activity a = askingPermissions;
			// Cleared before the callback, so a new request made inside it is kept.
			askingPermissions = null;
			a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
			return;
		}
		Dialog d = showingDialog();
		if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			// An alert's buttons are tried in this order, then its list items.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				Button b = a.getButton(which);
				if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equalsIgnoreCase(text)) {
					b.performClick();
					return;
				}
			}
			CharSequence[] items = a.getListView() == null ? null : shadowOf(a).getItems();
			for (int i = 0; items != null && i < items.length; i++)
				if (items[i].toString().equalsIgnoreCase(text)) {
					shadowOf(a).clickOnItem(i);
					return;
				}
		}
		View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		Button b = find(root, Button.class, text);
		// If the dialog has no such button, the activity behind it is searched.
		if (b == null && d != null)
			b = find(top().getWindow().getDecorView(), Button.class, text);
		if (b == null) {
			out("nothing to click: " + text);
			return;
		}
		b.performClick();
	}

	public void type(String text) {
		Dialog d = showingDialog();
		View root = d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
		// The empty string picks the first visible text field that is still empty.
		EditText e = find(root, EditText.class, "");
		if (e == null)
			out("no empty text field");
		else
			e.setText(text);
	}

	/**
	 * Each digit 0 to 8 is a cell of a 3x3 grid, read row by row.
	 */
	public void draw(String cells) {
		View root = top().getWindow().getDecorView();
		View pattern = find(root, LockPatternView.class, null);
		View taps = pattern == null ? find(root, AESKeySetupView.class, null) : null;
		View v = pattern != null ? pattern : taps;
		if (v == null) {
			out("nothing to draw on");
			return;
		}
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < cells.length(); i++) {
			int cell = cells.charAt(i) - '0';
			// The touch lands at the centre of the cell: cell 5 on a 300x300 view is column 2 and
			// row 1, so x = 250 and y = 150.
			float x = (cell % 3 + 0.5f) * v.getWidth() / 3, y = (cell / 3 + 0.5f) * v.getHeight() / 3;
			// A pattern view gets one stroke, down on the first cell, a move through each, and up
			// on the last; the key setup view gets a separate tap for each cell.
			if (taps != null || i == 0)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			if (taps == null)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
			if (taps != null || i == cells.length() - 1)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		}
	}

	/** The user leaves the app for the home screen and comes back to it. */
	public void home() {
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(
				RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
		// While the screen stops, the process list is empty, so code that checks running processes
		// finds the app gone.
		shadowOf(am).setProcesses(new ArrayList<ActivityManager.RunningAppProcessInfo>());
		controller().pause().stop();
		app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// The app is listed as foreground again before the screen restarts.
		shadowOf(am).setProcesses(java.util.Collections.singletonList(app));
		controller().restart().resume();
	}

	public void back() {
		Activity a = top();
		// Both down and up are sent, since back handling can act on either one.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	public void push(String msg) {
		Intent intent = new Intent(GcmListenerService.ACTION_RECEIVE);
		intent.putExtra("from", "host");
		intent.putExtra("msg", msg);
		// The listener service is built, created and started directly with the message intent.
		Robolectric.buildService(MyGcmListenerService.class, intent).create().startCommand(0, 1);
	}

	public void shot(String file) throws Exception {
		View v = top().getWindow().getDecorView();
		// Width and height are at least 1, because a bitmap cannot be created with a zero
		// dimension.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		FileOutputStream f = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
		f.close();
		out("shot: " + file + " " + bmp.getWidth() + "x" + bmp.getHeight() + " of " + top().getClass().getSimpleName());
	}
}
