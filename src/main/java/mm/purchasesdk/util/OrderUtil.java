/*
 * Checks a server XML response by recomputing a SHA-1 over ReturnCode, OrderID and the app key and
 * comparing it with OrderDigest. The same lowercase-hex SHA-1 helper is also used to build
 * auth-file digests.
 */
package mm.purchasesdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import mm.purchasesdk.payment.PaymentListener;

/**
 * Checks of server responses.
 */
public class OrderUtil {
	/** True when OrderDigest is the SHA-1 of ReturnCode, OrderID and the app key. */
	public static boolean isValidResponse(String xml) {
		Map<String, String> fields = PaymentListener.readLeaves(xml);
		// XML that can't be read, or a response with no digest, fails at once.
		if (fields == null || fields.get("OrderDigest") == null) {
			return false;
		}
		// A missing OrderID is signed as empty. For example, ReturnCode 0 with no OrderID hashes
		// 0&&key. A missing ReturnCode shows up as the text null.
		String orderId = fields.get("OrderID") == null ? "" : fields.get("OrderID");
		String digest = sha1Hex(fields.get("ReturnCode") + "&" + orderId + "&" + AppInfo.getAppKey());
		// The comparison ignores case, so an uppercase hex digest still matches.
		return digest.equalsIgnoreCase(fields.get("OrderDigest"));
	}

	public static String sha1Hex(String text) {
		return sha1Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	public static String sha1Hex(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
				// The mask keeps each byte non-negative, so every byte becomes exactly two hex
				// digits, 40 in all.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
