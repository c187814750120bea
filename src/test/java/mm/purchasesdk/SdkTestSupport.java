package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import mm.purchasesdk.copyright.Copyright;
import mm.purchasesdk.copyright.CopyrightLoader;
import mm.purchasesdk.util.AppInfo;
import server.ServerStub;

/**
 * An Activity on WiFi, the server stand-in, a listener that records callbacks, and the way past
 * the licence check: the test itself puts a parsed Copyright into CopyrightLoader.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestSupport {
	public static final String APP_ID = "300000000001";
	public static final String APP_KEY = "APPKEY0001";
	public static final String AUTH_KEY = "AUTHKEY0001";
	public static final String LICENCE = "<CopyrightDeclaration><APPID>" + APP_ID + "</APPID><authKey>"
			+ AUTH_KEY + "</authKey><contentSignature><version>2</version><certificate>AA==</certificate>"
			+ "<signature>AA==</signature></contentSignature><copyrightSignature><signature>AA==</signature>"
			+ "</copyrightSignature></CopyrightDeclaration>";

	protected Activity activity;
	protected ServerStub server;
	/**
	 * Written by SDK callbacks and read by the test thread; the queue inside is thread-safe.
	 */
	protected final Recorder listener = new Recorder();

	/** As in a new process: nothing initialised, no licence loaded. */
	@Before
	public void setUpActivity() throws Exception {
		newProcess();
		// setup drives the Activity to the resumed state, so dialogs can be shown on it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		Purchase.getInstance().setAppInfo(APP_ID, APP_KEY);
	}

	@After
	public void stopServer() {
		// Tests that stop the server themselves set it to null, so it is not stopped twice.
		if (server != null) {
			server.stop();
		}
	}

	protected ServerStub startServer(String appKey) throws Exception {
		server = new ServerStub(APP_ID, appKey, AUTH_KEY).start();
		return server;
	}

	/** The network type, or -1 for none. */
	protected void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected NetworkInfo of the given type; null leaves no active network, which makes
		// createHttpClient return null.
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected static void newProcess() throws Exception {
		// The names must match the private static fields; a rename fails here with
		// NoSuchFieldException.
		setStatic(PurchaseInternal.class, "initialized", false);
		setStatic(PurchaseInternal.class, "deviceInitialized", false);
		setLicence(null);
		// Frees a lock a previous test may have left held.
		AppInfo.unlock();
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// setAccessible allows writing the private fields; the receiver is null because they are
		// static.
		field.setAccessible(true);
		field.set(null, value);
	}

	protected static void setLicence(Copyright copyright) throws Exception {
		setStatic(CopyrightLoader.class, "copyright", copyright);
	}

	protected static void behindLicence() throws Exception {
		setLicence(Copyright.parse(LICENCE));
	}

	/** Behind the licence, a first init that gets the phone its certificate. */
	protected void initBehindLicence() throws Exception {
		behindLicence();
		// The first init on WiFi must report beforeApply, then afterApply, then init with 100; any
		// other order makes next fail.
		Purchase.getInstance().init(activity, listener);
		listener.next("beforeApply");
		listener.next("afterApply");
		assertEquals(100, listener.next("init").code);
	}

	/** Runs an init to its end and returns its code. */
	protected int init() {
		Purchase.getInstance().init(activity, listener);
		return listener.next("init").code;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The open dialog's view with that id, once the dialog shows text. */
	protected static <T extends View> T dialogView(int id, String text) throws InterruptedException {
		// Up to 500 tries 20 ms apart, about ten seconds, idling the main looper each time so
		// posted UI work runs.
		for (int i = 0; i < 500; i++) {
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Both the id and the text must match, which tells apart dialogs that reuse the same
			// button ids.
			if (dialog != null && dialog.isShowing() && dialog.findViewById(id) != null
					&& shows(dialog.getWindow().getDecorView(), text)) {
				return dialog.findViewById(id);
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog showing " + text);
	}

	private static boolean shows(View view, String text) {
		// Only visible TextViews count, which includes Buttons and EditTexts, and the text needs
		// only to contain the string.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			return ((TextView) view).getText().toString().contains(text);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** Presses the button id of the dialog once it shows text, on the thread that owns the window. */
	protected static void press(int id, String text) throws InterruptedException {
		View button = dialogView(id, text);
		// post queues the click on the view's looper, and idle then runs it.
		button.post(button::performClick);
		idle();
	}

	public static class Event {
		public final String name;
		public final int code;
		/**
		 * Null for init and apply callbacks; for query and billing, whatever map the SDK passed,
		 * null or filled.
		 */
		public final HashMap map;

		Event(String name, int code, HashMap map) {
			this.name = name;
			this.code = code;
			this.map = map;
		}
	}

	/** Records each callback; next waits for one, idling the main looper. */
	public static class Recorder implements OnPurchaseListener {
		private final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<Event>();

		public Event next(String name) {
			try {
				// 1000 polls of 20 ms each, about 20 seconds plus idle time, before giving up.
				for (int i = 0; i < 1000; i++) {
					idle();
					// Idling first runs callbacks posted to the main looper, so they reach the
					// queue before the poll.
					Event event = events.poll(20, TimeUnit.MILLISECONDS);
					if (event != null) {
						if (!event.name.equals(name)) {
							// A callback of another name fails at once instead of being skipped.
							throw new AssertionError("expected " + name + " but got " + event.name + " " + event.code);
						}
						return event;
					}
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			throw new AssertionError("no " + name + " callback");
		}

		public boolean isEmpty() {
			return events.isEmpty();
		}

		public void onBeforeApply() {
			events.add(new Event("beforeApply", 0, null));
		}

		public void onAfterApply() {
			events.add(new Event("afterApply", 0, null));
		}

		public void onBeforeDownload() {
			events.add(new Event("beforeDownload", 0, null));
		}

		public void onAfterDownload() {
			events.add(new Event("afterDownload", 0, null));
		}

		public void onQueryFinish(int result, HashMap map) {
			events.add(new Event("query", result, map));
		}

		public void onBillingFinish(int result, HashMap map) {
			events.add(new Event("billing", result, map));
		}

		public void onInitFinish(int result) {
			events.add(new Event("init", result, null));
		}
	}

}
