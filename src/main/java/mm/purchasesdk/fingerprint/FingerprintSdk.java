/*
 * Computes the fingerprint once, from the first signing certificate of the package in AppInfo's
 * context, and keeps it for OrderRequest. Before init, getFingerprint returns null; afterwards it
 * returns at least the empty string.
 */
package mm.purchasesdk.fingerprint;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.util.OrderUtil;

/**
 * The SHA-1 of the app's signing certificate, sent in requests.
 */
public class FingerprintSdk {
	private static String fingerprint = null;

	@SuppressWarnings("deprecation")
	public static void init() {
		if (fingerprint != null) {
			return;
		}
		Context context = AppInfo.getContext();
		// Set before the lookup so a failed lookup is not retried and leaves "".
		fingerprint = "";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Only the first signature is used; none leaves the empty string.
			if (info.signatures != null && info.signatures.length > 0) {
				fingerprint = OrderUtil.sha1Hex(info.signatures[0].toByteArray());
			}
		} catch (PackageManager.NameNotFoundException e) {
			Logger2.logException("FingerprintSdk", "package not found", e);
		}
	}

	public static String getFingerprint() {
		return fingerprint;
	}
}
