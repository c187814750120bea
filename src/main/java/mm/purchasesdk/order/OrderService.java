/*
 * Asks HttpAuthClient for an order, which fills this service's response, then reports the shared
 * status code.
 */
package mm.purchasesdk.order;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.PurchaseException;
import mm.purchasesdk.license.HttpAuthClient;
import mm.purchasesdk.protocol.OrderResponse;

/**
 * Places one order with the server.
 */
public class OrderService {
	private final OrderResponse response = new OrderResponse();

	/** The status of the order: 101 when it went through. */
	public int order() {
		try {
			new HttpAuthClient().queryOrderId(response);
		} catch (PurchaseException e) {
			// On failure the exception's code becomes the status; either way the result is the
			// shared status code, which OrderProcessor needs to be 101.
			PurchaseCode.setStatusCode(e.errorCode);
		}
		return PurchaseCode.getStatusCode();
	}

	public OrderResponse getResponse() {
		return response;
	}
}
