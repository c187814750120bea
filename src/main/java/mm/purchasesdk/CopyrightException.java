/*
 * Unchecked carrier of a PurchaseCode status; its message is just "error code " plus the number.
 */
package mm.purchasesdk;

/**
 * Unchecked failure of a licence source; errorCode is the PurchaseCode status.
 */
public class CopyrightException extends RuntimeException {
	public int errorCode;

	public CopyrightException(int errorCode) {
		super("error code " + errorCode);
		this.errorCode = errorCode;
	}
}
