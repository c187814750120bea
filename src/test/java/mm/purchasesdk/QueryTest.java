package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;

import mm.purchasesdk.auth.AuthFileUtil;
import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.OrderUtil;

public class QueryTest extends SdkTestSupport {
	private static final String PAYCODE = "30000000000101";

	@After
	public void disableCache() {
		Purchase.getInstance().enableCache(false);
	}

	private SdkTestSupport.Event query() {
		Purchase.getInstance().query(activity, PAYCODE, listener);
		return listener.next("query");
	}

	@Test
	public void queryAnswersNotOrderedThenOrderedOnceMarkedPaid() throws Exception {
		initBehindLicence();
		startServer(APP_KEY);
		SdkTestSupport.Event unpaid = query();
		assertEquals(244, unpaid.code);
		assertNull(unpaid.map);

		server.markPaid(APP_ID, PAYCODE, AppInfo.getImsi(), "1");
		HashMap map = query().map;
		assertEquals(PAYCODE, map.get(OnPurchaseListener.PAYCODE));
		assertTrue(((String) map.get(OnPurchaseListener.ORDERID)).startsWith("S"));
		assertEquals("T" + map.get(OnPurchaseListener.ORDERID), map.get(OnPurchaseListener.TRADEID));
		assertEquals("30", map.get(OnPurchaseListener.LEFTDAY));
		assertEquals(PAYCODE, server.requests.get(1).get("PayCode"));
	}

	@Test
	public void cacheAnswersWithoutTheServerUntilCleared() throws Exception {
		initBehindLicence();
		Purchase.getInstance().enableCache(true);
		startServer(APP_KEY).markPaid(APP_ID, PAYCODE, AppInfo.getImsi(), "1");
		String orderId = (String) query().map.get(OnPurchaseListener.ORDERID);
		server.stop();
		server = null;
		// With the server gone, the answer 101 must come from the cache and carry the same order
		// id.
		SdkTestSupport.Event cached = query();
		assertEquals(101, cached.code);
		assertEquals(orderId, cached.map.get(OnPurchaseListener.ORDERID));

		Purchase.getInstance().clearCache(activity);
		// Once the cache is cleared, the query goes to the network, which is down, so it gives
		// 115.
		assertEquals(115, query().code);

		long past = System.currentTimeMillis() - 1000;
		// An auth file whose NotAfter passed a second ago is stored directly. It must not answer,
		// so the query still goes to the network and fails with 115.
		new LicenseDao().saveAuth(APP_ID, PAYCODE, authFile(orderId, past, AUTH_KEY), past - 1000, past,
				orderId, AppInfo.getImsi());
		assertEquals(115, query().code);
	}

	@Test
	public void queryFailuresReachTheListener() throws Exception {
		initBehindLicence();
		assertEquals(115, query().code);
		startServer("ANOTHERKEY");
		assertEquals(121, query().code);
	}

	@Test
	public void queryFromTheFrontDoorEndsInTheLicenceRefusal() throws Exception {
		startServer(APP_KEY);
		assertEquals(230, query().code);
		new LicenseDao().saveCopyright(APP_ID, LICENCE, AppInfo.getImsi());
		assertEquals(233, query().code);
	}

	@Test
	public void queryChecksItsArguments() {
		// A blank paycode, a null listener and an application context instead of an Activity must
		// each throw.
		Object[][] calls = { { activity, " ", listener }, { activity, PAYCODE, null },
				{ activity.getApplicationContext(), PAYCODE, listener } };
		for (Object[] call : calls) {
			try {
				Purchase.getInstance().query((android.content.Context) call[0], (String) call[1],
						(OnPurchaseListener) call[2]);
				fail("accepted " + call[1]);
			} catch (Exception expected) {
			}
		}
		// Taking the lock shows that none of the rejected calls left it held.
		assertTrue(AppInfo.lock(1));
		AppInfo.unlock();
	}

	private static String authFile(String orderId, long notAfter, String authKey) {
		// The digest covers these fields joined by & and then the auth key, for example
		// APP_ID&PAYCODE&IMSI&O1&0&notAfter&AUTHKEY0001, with NotBefore fixed at 0.
		String[] signed = { APP_ID, PAYCODE, AppInfo.getImsi(), orderId, "0", String.valueOf(notAfter) };
		return PaymentRequest.toXml("AuthFile", "AppID", signed[0], "PayCode", signed[1], "IMSI", signed[2],
				"OrderID", signed[3], "NotBefore", signed[4], "NotAfter", signed[5],
				"Digest", OrderUtil.sha1Hex(String.join("&", signed) + "&" + authKey));
	}

	@Test
	public void authFileNeedsItsDigestOrderIdAndTime() throws Exception {
		AppInfo.setImsi("460001234567890");
		long future = System.currentTimeMillis() + 60000;
		assertEquals(104, AuthFileUtil.verify(authFile("O1", future, AUTH_KEY), AUTH_KEY, "O1"));
		// A null expected order id skips the order id check.
		assertEquals(104, AuthFileUtil.verify(authFile("O1", future, AUTH_KEY), AUTH_KEY, null));
		// A digest made with another key gives 242, a different order id gives 263, a NotAfter a
		// minute in the past gives 243, and XML that can't be read gives 242.
		assertEquals(242, AuthFileUtil.verify(authFile("O1", future, "OTHER"), AUTH_KEY, "O1"));
		assertEquals(263, AuthFileUtil.verify(authFile("O1", future, AUTH_KEY), AUTH_KEY, "O2"));
		assertEquals(243, AuthFileUtil.verify(authFile("O1", future - 120000, AUTH_KEY), AUTH_KEY, "O1"));
		assertEquals(242, AuthFileUtil.verify("<AuthFile>", AUTH_KEY, "O1"));
	}
}
