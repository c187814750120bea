/*
 * Named accessors over the parsed leaves; each returns null when its leaf is absent, since parse
 * requires only ReturnCode.
 */
package mm.purchasesdk.protocol;

import mm.purchasesdk.payment.PaymentListener;

/**
 * The auth check and order response.
 */
public class OrderResponse extends PaymentListener {
	public String getTradeId() {
		return get("TradeID");
	}

	public String getLeftDay() {
		return get("LeftDay");
	}

	public String getOrderType() {
		return get("OrderType");
	}

	public String getBillingInfo() {
		return get("BillingInfo");
	}

	public String getServiceCode() {
		return get("ServiceCode");
	}

	public String getOrderDigest() {
		return get("OrderDigest");
	}
}
