/*
 * Runs the whole example flow under Robolectric against a ServerStub started with the activity's
 * app id and key. The network is reported as connected WiFi before setup, because setup runs
 * onCreate and with it init. A loop then pumps the main looper and presses the confirm button of
 * each showing dialog. It stops once onBillingFinish has set finished.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import mm.purchasesdk.ui.DialogManager;
import server.ServerStub;

/**
 * Runs ExampleActivity on a device on WiFi under Robolectric, with the server stand-in, and
 * presses the result dialog's button as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseExample {
	@Test
	public void run() throws Exception {
		ServerStub server = new ServerStub(ExampleActivity.APP_ID, ExampleActivity.APP_KEY, "EXAMPLEAUTHKEY01").start();
		try {
			ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
			ExampleActivity activity = controller.get();
			ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Set before controller.setup(), so the network is already in place when onCreate
			// calls init.
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
			controller.setup();
			// At most 1500 rounds with a 20 ms sleep each, about 30 seconds plus idling time,
			// before giving up.
			for (int i = 0; i < 1500 && !activity.finished; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Dialog dialog = ShadowDialog.getLatestDialog();
				// Confirm is disabled by its own click handler, so an enabled button means this
				// dialog is still unanswered, and it is pressed only once.
				if (dialog != null && dialog.isShowing() && dialog.findViewById(DialogManager.CONFIRM_ID).isEnabled()) {
					TextView message = dialog.findViewById(DialogManager.MESSAGE_ID);
					System.out.println("dialog shows \"" + message.getText() + "\"; pressing "
							+ ((TextView) dialog.findViewById(DialogManager.CONFIRM_ID)).getText());
					dialog.findViewById(DialogManager.CONFIRM_ID).performClick();
				}
				Thread.sleep(20);
			}
			// Only prints the outcome; nothing is asserted, so an unfinished run does not fail the
			// test.
			System.out.println(activity.finished ? "example finished" : "example did not finish");
		} finally {
			// Stopped in finally so the stub goes down even when the loop throws.
			server.stop();
		}
	}
}
