package mm.purchasesdk.protocol;

import java.util.Map;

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
		Map<String, String> leaves = readLeaves(xml);
		if (leaves == null || leaves.get("ResultCode") == null) {
			return false;
		}
		fields = leaves;
		resultCode = leaves.get("ResultCode");
		copyright = leaves.get("Copyright");
		message = leaves.get("Message");
		return true;
	}
}
