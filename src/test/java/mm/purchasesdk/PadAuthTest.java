/*
 * Tests the pad path. With phone type NONE the SDK treats the device as a pad and, before a query,
 * opens a dialog asking for a phone number and an authorisation code. The code is read back from
 * the pad security log. Typing it grants the certificate and the query carries on. Bad input shows
 * a message in the same dialog, and cancel ends with 222. Each test checks that no SMS content
 * observer is left registered.
 */
package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


public class PadAuthTest extends SdkTestSupport {
	/**
	 * View ids in the authorisation dialog.
	 */
	private static final int PHONE = 0;
	private static final int CODE = 1;
	private static final int DEVICE = 2;
	private static final int GET_CODE = 3;
	private static final int CONFIRM = 4;
	private static final int CANCEL = 5;
	/**
	 * Prompt text used to find the authorisation dialog.
	 */
	private static final String PROMPT = "请输入您的手机号";

	@Before
	public void noPhone() throws Exception {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// The licence is loaded and the server started before each test, so only the phone type
		// decides the path.
		behindLicence();
		startServer(APP_KEY);
	}

	private void type(int id, String text) throws InterruptedException {
		EditText edit = dialogView(id, PROMPT);
		// Posting sets the text on the view's own thread, as press does for clicks.
		edit.post(() -> edit.setText(text));
	}

	/** The code the pad security stand-in logged for the last request. */
	private static String issuedCode() {
		String code = null;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MMClientSDK_ForPad")) {
			// The last log line under the tag wins; its final space-separated word is the code.
			code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
		}
		return code;
	}

	private void assertNoSmsObserver() {
		assertTrue(shadowOf(activity.getContentResolver())
				.getContentObservers(Uri.parse("content://sms/")).isEmpty());
	}

	@Test
	public void grantedCodeLeadsTheQueryOn() throws Exception {
		Purchase.getInstance().query(activity, "30000000000103", listener);
		type(PHONE, "13800138000");
		press(GET_CODE, PROMPT);
		// Waits for the sent-message text, so the log line with the code exists before it is read.
		dialogView(CONFIRM, "短信已经下发");
		type(CODE, issuedCode());
		press(CONFIRM, PROMPT);
		SdkTestSupport.Event query = listener.next("query");
		// After authorisation the query reaches the server and gets 244 with a null map, as an
		// unpaid paycode does.
		assertEquals(244, query.code);
		assertNull(query.map);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNoSmsObserver();
	}

	@Test
	public void dialogChecksWhatIsTyped() throws Exception {
		Purchase.getInstance().query(activity, "30000000000103", listener);
		dialogView(DEVICE, Build.DEVICE);
		press(GET_CODE, PROMPT);
		dialogView(GET_CODE, "手机号码不能为空");
		type(PHONE, "12345");
		press(GET_CODE, PROMPT);
		dialogView(GET_CODE, "您输入的手机号码错误");
		type(PHONE, "13800138000");
		press(GET_CODE, PROMPT);
		dialogView(GET_CODE, "短信已经下发");
		Button getCode = dialogView(GET_CODE, PROMPT);
		// After sending, the button's label changes from its idle text. The loop polls up to 100
		// times 20 ms apart, and the label should then be digits followed by s.
		for (int i = 0; i < 100 && getCode.getText().toString().equals("获取授权码"); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("s", getCode.getText().toString().replaceAll("[0-9]", ""));

		type(CODE, " ");
		press(CONFIRM, PROMPT);
		dialogView(CONFIRM, "授权码不能为空");
		// Picks a code different from the issued one, so the check must fail.
		type(CODE, "000000".equals(issuedCode()) ? "111111" : "000000");
		press(CONFIRM, PROMPT);
		dialogView(CONFIRM, "申请失败，请重新申请");

		press(CANCEL, PROMPT);
		SdkTestSupport.Event cancelled = listener.next("billing");
		// Cancel is reported through onBillingFinish with 222, even though a query opened the
		// dialog.
		assertEquals(222, cancelled.code);
		assertNull(cancelled.map);
		assertNoSmsObserver();
	}
}
