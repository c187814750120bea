package mm.purchasesdk;

/**
 * A request to the server failed with the given PurchaseCode status.
 */
public class PurchaseException extends CopyrightException {
	public PurchaseException(int code) {
		super(code);
	}
}
