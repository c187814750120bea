/*
 * Tests init outcomes and argument checks. Behind a loaded licence, a second init returns 100
 * without applying again. Without a licence, init gives 115 with no server, 230 with one, and 233
 * once a licence is stored. It also checks that init on mobile data returns 100 at once and gives
 * 110 with no network, and covers blank app ids, a held lock, timeouts, and reason and description
 * texts.
 */
package mm.purchasesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.ConnectivityManager;

import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;

import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.HttpClientFactory;

public class PurchaseInitTest extends SdkTestSupport {

	@Test
	public void initBehindLicenceAppliesForCertificateOnce() throws Exception {
		initBehindLicence();
		// No apply callbacks this time; next would fail if beforeApply came before the init
		// callback.
		assertEquals(100, init());
	}

	@Test
	public void initFromTheFrontDoorEndsInTheLicenceRefusal() throws Exception {
		assertEquals(115, init());
		startServer(APP_KEY);
		assertEquals(230, init());
		new LicenseDao().saveCopyright(APP_ID, LICENCE, AppInfo.getImsi());
		assertEquals(233, init());
	}

	@Test
	public void initWithoutWifiEndsAtOnceAndWithoutNetworkIn110() throws Exception {
		setNetwork(ConnectivityManager.TYPE_MOBILE);
		// On mobile data, init ends with 100 without the apply callbacks.
		assertEquals(100, init());
		// Resets the statics so the WiFi init below applies for a certificate again.
		newProcess();
		setNetwork(ConnectivityManager.TYPE_WIFI);
		initBehindLicence();
		setNetwork(-1);
		assertEquals(110, init());
	}

	@Test
	public void requestsCheckTheirArguments() {
		try {
			Purchase.getInstance().setAppInfo(" ", APP_KEY);
			fail("blank app id accepted");
		} catch (Exception expected) {
		}
		assertTrue(AppInfo.lock(1));
		try {
			// A lock held by another request makes init throw.
			Purchase.getInstance().init(activity, listener);
			fail("init while locked");
		} catch (Exception expected) {
		} finally {
			// The finally block frees the lock even if the assertion fails.
			AppInfo.unlock();
		}
		assertEquals("1.0.0", Purchase.getInstance().getSDKVersion(activity));
		assertEquals("版权验证失败", Purchase.getReason(233));
		assertEquals("233:版权验证失败", Purchase.getDescription(233));
		Purchase.getInstance().setTimeout(1234, 5678);
		// Timeouts set through Purchase reach clients made afterwards; the activity is on WiFi, so
		// the client is not null.
		HttpClient client = HttpClientFactory.createHttpClient(activity);
		assertEquals(1234, HttpConnectionParams.getConnectionTimeout(client.getParams()));
		assertEquals(5678, HttpConnectionParams.getSoTimeout(client.getParams()));
	}
}
