/*
 * Turns a successful server order (status 101) into the SDK's result 104. It copies the order id,
 * left day and order type into the caller's bundle and the trade id into AppInfo.
 */
package mm.purchasesdk.billing;

import android.os.Bundle;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.order.OrderService;
import mm.purchasesdk.protocol.OrderResponse;
import mm.purchasesdk.util.AppInfo;

/**
 * Runs the order the user confirmed.
 */
public class OrderProcessor {
	/** 104 when the order went through, with its fields in data; else the failure code. */
	public static int process(AuthState state, Bundle data) {
		OrderService service = new OrderService();
		int code = service.order();
		// Any other status is returned unchanged, and neither data nor state is touched.
		if (code != 101) {
			return code;
		}
		OrderResponse response = service.getResponse();
		// The state keeps the order's response for later steps.
		state.response = response;
		data.putString(OnPurchaseListener.ORDERID, response.getOrderId());
		data.putString(OnPurchaseListener.LEFTDAY, response.getLeftDay());
		data.putString(OnPurchaseListener.ORDERTYPE, response.getOrderType());
		AppInfo.setTradeId(response.getTradeId());
		return 104;
	}
}
