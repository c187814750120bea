/*
 * Checks an auth file, XML read by PaymentListener.readLeaves, and stores it locally when it
 * passes. verify rebuilds the signed string from six leaves plus the auth key and compares its
 * OrderUtil.sha1Hex with the Digest leaf. It then checks the order id and the expiry.
 * verifyAuthFile first takes the auth key from the parsed licence, and saves the file through
 * LicenseDao only on 104.
 */
package mm.purchasesdk.auth;

import java.util.Map;

import mm.purchasesdk.copyright.Copyright;
import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.payment.PaymentListener;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.util.OrderUtil;

/**
 * The auth file a server grants for an ordered paycode: its checks and its local copy.
 */
public class AuthFileUtil {
	private static final String TAG = AuthFileUtil.class.getSimpleName();
	private static final String[] SIGNED = { "AppID", "PayCode", "IMSI", "OrderID", "NotBefore", "NotAfter" };

	public static String extractAuthFile(String responseXml) {
		Map<String, String> leaves = PaymentListener.readLeaves(responseXml);
		return leaves == null ? null : leaves.get("AuthFile");
	}

	/**
	 * @return 104 when the digest matches with authKey, the order id matches (when one is given)
	 *         and the file has not expired; 242 for a bad file or digest, 263 for another order
	 *         id, 243 when expired
	 */
	public static int verify(String authFile, String authKey, String orderId) {
		return verify(PaymentListener.readLeaves(authFile), authKey, orderId);
	}

	private static int verify(Map<String, String> leaves, String authKey, String orderId) {
		if (leaves == null || leaves.get("Digest") == null) {
			return 242;
		}
		StringBuilder signed = new StringBuilder();
		for (String name : SIGNED) {
			// Leaves are joined in SIGNED's order with '&', then the key: values a,b,c,d,e,f and
			// key K give "a&b&c&d&e&f&K", so reordering SIGNED changes every digest.
			signed.append(leaves.get(name)).append('&');
		}
		// Compared ignoring case, so upper- and lower-case hex digests both pass.
		if (!OrderUtil.sha1Hex(signed.append(authKey).toString()).equalsIgnoreCase(leaves.get("Digest"))) {
			Logger2.error(TAG, "auth file digest mismatch");
			return 242;
		}
		// Skipped when no order id is given (null or empty); it runs after the digest check, so a
		// tampered file reports 242, not 263.
		if (orderId != null && orderId.length() != 0 && !orderId.equals(leaves.get("OrderID"))) {
			Logger2.error(TAG, "auth file order id mismatch");
			return 263;
		}
		try {
			// NotAfter is read as milliseconds since the epoch; a file expiring exactly now
			// already counts as expired (243).
			if (Long.parseLong(leaves.get("NotAfter")) <= System.currentTimeMillis()) {
				return 243;
			}
		} catch (NumberFormatException e) {
			// A missing or non-numeric NotAfter counts as a bad file.
			return 242;
		}
		return 104;
	}

	/** Verifies with the licence's authKey and, on 104, keeps the file in the local cache. */
	public static int verifyAuthFile(String authFile, String licence, String orderId) {
		String authKey;
		try {
			authKey = Copyright.parse(licence).copyrightInfo.authKey;
		} catch (Exception e) {
			Logger2.logException(TAG, "licence parse failed", e);
			return 242;
		}
		Map<String, String> f = PaymentListener.readLeaves(authFile);
		int code = verify(f, authKey, orderId);
		// f is non-null here, since verify returns 242 for a null map.
		if (code == 104) {
			new LicenseDao().saveAuth(f.get("AppID"), f.get("PayCode"), authFile,
					Long.parseLong(f.get("NotBefore")), Long.parseLong(f.get("NotAfter")),
					f.get("OrderID"), f.get("IMSI"));
		}
		return code;
	}
}
