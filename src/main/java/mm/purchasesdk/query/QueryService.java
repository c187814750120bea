/*
 * Maps AuthManager.checkAuth to an int: 0 when ordered, otherwise the shared status code, which is
 * 244 when the result was FALSE.
 */
package mm.purchasesdk.query;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.authorize.AuthManager;
import mm.purchasesdk.billing.AuthState;

/**
 * Queries whether the paycode is ordered.
 */
public class QueryService {
	/** 0 when ordered (order id, trade id and left day are in AppInfo), else the status code. */
	public static int query() {
		Boolean ordered = AuthManager.checkAuth(new AuthState());
		if (ordered != null && ordered.booleanValue()) {
			return 0;
		}
		return PurchaseCode.getStatusCode();
	}
}
