package mm.purchasesdk.protocol;

import mm.purchasesdk.payment.PaymentListener;

/**
 * The licence response: ResultCode 1 carries the licence text.
 */
public class AuthResponse extends PaymentListener {
	public String resultCode;
	public String copyright;
	public String message;

	@Override
	public boolean parse(String xml) {
		// When this check fails, the three fields keep whatever values they held before.
		if (!parse(xml, "ResultCode")) {
			return false;
		}
		resultCode = get("ResultCode");
		copyright = get("Copyright");
		message = get("Message");
		return true;
	}
}
