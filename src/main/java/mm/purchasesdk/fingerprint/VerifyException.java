/*
 * Checked, so callers of verifyWithCert must handle a failed check.
 */
package mm.purchasesdk.fingerprint;

/**
 * A signature did not verify.
 */
public class VerifyException extends Exception {
	public VerifyException(String message) {
		super(message);
	}
}
