package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.util.AppInfo;

public class OrderTest extends SdkTestSupport {
	private static final String PAYCODE = "30000000000102";
	/**
	 * The billing info expected in the confirmation dialog; dialogs are found by containing this
	 * text.
	 */
	private static final String BILLING = "商品：" + PAYCODE;
	private static final int CONFIRM = mm.purchasesdk.ui.DialogManager.CONFIRM_ID;
	private static final int CANCEL = mm.purchasesdk.ui.DialogManager.CANCEL_ID;

	/** Orders up to the confirmation, which shows the server's billing info. */
	private String orderToConfirmation(int count) throws Exception {
		// order returns the order id, which is later compared with the OrderParam the server
		// received.
		String orderId = Purchase.getInstance().order(activity, PAYCODE, count, listener);
		dialogView(CONFIRM, BILLING);
		return orderId;
	}

	/** Confirms; the result dialog shows text; OK ends the order. */
	private SdkTestSupport.Event confirmAndAccept(String text) throws Exception {
		press(CONFIRM, BILLING);
		// The same button id confirms the purchase and then accepts the result dialog; the text
		// each dialog shows tells them apart.
		press(CONFIRM, text);
		return listener.next("billing");
	}

	@Test
	public void paidOrderEndsIn102WithTheOrderFields() throws Exception {
		initBehindLicence();
		startServer(APP_KEY);
		String orderId = orderToConfirmation(1);
		// The paycode is marked paid only once the confirmation is showing, so the earlier check
		// finds it unpaid and the order itself succeeds. Marking it before ordering instead ends
		// in 104.
		server.markPaid(APP_ID, PAYCODE, AppInfo.getImsi(), "1");
		SdkTestSupport.Event paid = confirmAndAccept("102:订购成功");
		assertEquals(102, paid.code);
		HashMap map = paid.map;
		assertEquals(PAYCODE, map.get(OnPurchaseListener.PAYCODE));
		assertTrue(((String) map.get(OnPurchaseListener.ORDERID)).startsWith("S"));
		// The trade id is expected to be T followed by the order id.
		assertEquals("T" + map.get(OnPurchaseListener.ORDERID), map.get(OnPurchaseListener.TRADEID));
		assertEquals("30", map.get(OnPurchaseListener.LEFTDAY));
		assertEquals("1", map.get(OnPurchaseListener.ORDERTYPE));
		assertEquals(orderId, server.requests.get(1).get("OrderParam"));
		assertEquals("1", server.requests.get(1).get("OrderCount"));
	}

	@Test
	public void unpaidOrderEndsInTheRefusalWithAnEmptyMap() throws Exception {
		initBehindLicence();
		startServer(APP_KEY);
		orderToConfirmation(2);
		SdkTestSupport.Event unpaid = confirmAndAccept("500:" + Purchase.getReason(500));
		assertEquals(500, unpaid.code);
		// A failure after confirmation still gets an empty map, not null.
		assertEquals(new HashMap(), unpaid.map);
		assertEquals("2", server.requests.get(1).get("OrderCount"));
	}

	@Test
	public void orderTypeThreeShowsTheBillingInfoWithTheResult() throws Exception {
		initBehindLicence();
		startServer(APP_KEY);
		orderToConfirmation(1);
		server.markPaid(APP_ID, PAYCODE, AppInfo.getImsi(), "3");
		// With order type 3 the billing info appears below the success text.
		assertEquals(102, confirmAndAccept("订购成功\n" + BILLING).code);
	}

	@Test
	public void orderedPaycodeEndsIn104WithoutDialog() throws Exception {
		initBehindLicence();
		// Paid before the order starts, so the SDK ends with 104 and the days left, without any
		// dialog.
		startServer(APP_KEY).markPaid(APP_ID, PAYCODE, AppInfo.getImsi(), "1");
		Purchase.getInstance().order(activity, PAYCODE, listener);
		SdkTestSupport.Event ordered = listener.next("billing");
		assertEquals(104, ordered.code);
		assertEquals("30", ordered.map.get(OnPurchaseListener.LEFTDAY));
		idle();
		// idle runs anything already posted, so a dialog would have appeared by now.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void cancelEndsTheOrderAndFreesTheLock() throws Exception {
		initBehindLicence();
		startServer(APP_KEY);
		orderToConfirmation(1);
		press(CANCEL, BILLING);
		SdkTestSupport.Event cancelled = listener.next("billing");
		assertEquals(401, cancelled.code);
		assertNull(cancelled.map);
		// Taking the lock shows that cancel released it.
		assertTrue(AppInfo.lock(2));
		AppInfo.unlock();
		try {
			// A count of 0 must be rejected with an exception.
			Purchase.getInstance().order(activity, PAYCODE, 0, listener);
			fail("order count 0 accepted");
		} catch (Exception expected) {
		}
	}

	@Test
	public void networkFailuresEndWithNullBeforeAndEmptyMapAfterConfirm() throws Exception {
		initBehindLicence();
		Purchase.getInstance().order(activity, PAYCODE, listener);
		// With no server the failure shows before confirmation, with 115 and a null map.
		press(CONFIRM, "115:");
		SdkTestSupport.Event beforeConfirm = listener.next("billing");
		assertEquals(115, beforeConfirm.code);
		assertNull(beforeConfirm.map);

		startServer(APP_KEY);
		orderToConfirmation(1);
		// Stopping the server after the confirmation makes the order request itself fail, giving
		// 115 with an empty map. Setting server to null keeps the @After method from stopping it
		// twice.
		server.stop();
		server = null;
		SdkTestSupport.Event afterConfirm = confirmAndAccept("115:");
		assertEquals(115, afterConfirm.code);
		assertEquals(new HashMap(), afterConfirm.map);
	}

	@Test
	public void orderFromTheFrontDoorShowsTheLicenceRefusal() throws Exception {
		startServer(APP_KEY);
		// Without a loaded licence, init gets 230. Once the licence is stored through LicenseDao,
		// the order shows 233 in a dialog and ends with a null map.
		assertEquals(230, init());
		new LicenseDao().saveCopyright(APP_ID, LICENCE, AppInfo.getImsi());
		Purchase.getInstance().order(activity, PAYCODE, listener);
		press(CONFIRM, "233:" + Purchase.getReason(233));
		SdkTestSupport.Event refused = listener.next("billing");
		assertEquals(233, refused.code);
		assertNull(refused.map);
	}
}
