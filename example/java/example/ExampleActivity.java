/*
 * Drives one purchase from the host side. onCreate registers the app id and key, logs the SDK
 * version and starts init with this activity as the listener. onInitFinish then starts a query,
 * and onQueryFinish starts an order. Each callback is written to stdout and to the on-screen log,
 * and onBillingFinish raises finished, the flag a test thread polls.
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

/**
 * The host app's part: init, then query, then order one paycode, showing each callback.
 */
public class ExampleActivity extends Activity implements OnPurchaseListener {
	public static final String APP_ID = "300000000001";
	public static final String APP_KEY = "EXAMPLEAPPKEY001";
	public static final String PAYCODE = "30000000000101";
	/**
	 * Volatile because it is set in a callback and read from another thread, such as the test
	 * loop.
	 */
	public volatile boolean finished = false;
	private TextView log;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		log = new TextView(this);
		setContentView(log);
		Purchase purchase = Purchase.getInstance();
		purchase.setAppInfo(APP_ID, APP_KEY);
		show("SDK version " + purchase.getSDKVersion(this));
		purchase.init(this, this);
	}

	private void show(final String line) {
		System.out.println(line);
		// The append is posted so the TextView is touched only on the UI thread, whichever thread
		// calls show.
		runOnUiThread(() -> log.append(line + "\n"));
	}

	private void show(String callback, int code, HashMap map) {
		// A null map adds nothing, so onInitFinish prints "onInitFinish: 100 " followed by the
		// reason text for 100.
		show(callback + ": " + code + " " + Purchase.getReason(code) + (map == null ? "" : " " + map));
	}

	public void onInitFinish(int code) {
		show("onInitFinish", code, null);
		// Posted to the UI thread; the query starts only after init has reported.
		runOnUiThread(() -> Purchase.getInstance().query(this, PAYCODE, this));
	}

	public void onQueryFinish(int code, HashMap map) {
		show("onQueryFinish", code, map);
		// The order is started whatever code the query returned.
		runOnUiThread(() -> show("order returned " + Purchase.getInstance().order(this, PAYCODE, this)));
	}

	public void onBillingFinish(int code, HashMap map) {
		show("onBillingFinish", code, map);
		finished = true;
	}

	public void onBeforeApply() {
		show("onBeforeApply");
	}

	public void onAfterApply() {
		show("onAfterApply");
	}

	public void onBeforeDownload() {
	}

	public void onAfterDownload() {
	}
}
