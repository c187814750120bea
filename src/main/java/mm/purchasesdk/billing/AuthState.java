/*
 * Mutable holder of one request and response; AuthManager replaces both, and OrderProcessor
 * replaces the response.
 */
package mm.purchasesdk.billing;

import mm.purchasesdk.protocol.OrderRequest;
import mm.purchasesdk.protocol.OrderResponse;

/**
 * What one order carries between the auth check, the confirmation dialog and the order.
 */
public class AuthState {
	public OrderRequest request = new OrderRequest();
	public OrderResponse response = new OrderResponse();
}
