/*
 * Decides whether the current paycode is ordered and copies the answer into AppInfo. A local cache
 * hit sets only the order id; a server hit also sets trade id, left day and order type. FALSE
 * depends on the status code 244 being left by the checks; any other code gives null.
 */
package mm.purchasesdk.authorize;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.PurchaseException;
import mm.purchasesdk.billing.AuthState;
import mm.purchasesdk.license.HttpAuthClient;
import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.protocol.OrderRequest;
import mm.purchasesdk.protocol.OrderResponse;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;

/**
 * Whether the paycode is already ordered: the local cache first (when enabled), then the server.
 */
public class AuthManager {
	/**
	 * @return TRUE when ordered, FALSE when the server says not ordered (its billing info is kept
	 *         in AppInfo), null on any other failure (the status code says which)
	 */
	public static Boolean checkAuth(AuthState state) {
		// A fresh request and response on each call replace whatever the state carried, so nothing
		// from an earlier order leaks in.
		state.request = new OrderRequest();
		state.response = new OrderResponse();
		try {
			if (AppInfo.isCacheEnabled() && new LicenseDao().verifyAuth(state.request, state.response)) {
				AppInfo.setOrderId(state.response.getOrderId());
				return Boolean.TRUE;
			}
			if (new HttpAuthClient().verifyAuth(state.request, state.response)) {
				AppInfo.setOrderId(state.response.getOrderId());
				AppInfo.setTradeId(state.response.getTradeId());
				AppInfo.setLeftDay(state.response.getLeftDay());
				AppInfo.setOrderType(state.response.getOrderType());
				return Boolean.TRUE;
			}
		} catch (PurchaseException e) {
			Logger2.error("AuthManager", "auth check failed: " + e.errorCode);
			PurchaseCode.setStatusCode(e.errorCode);
			return null;
		}
		if (PurchaseCode.getStatusCode() == 244) {
			// The billing info kept here is the text DialogManager.showAuthDialog later shows.
			AppInfo.setBillingInfo(state.response.getBillingInfo());
			return Boolean.FALSE;
		}
		return null;
	}
}
