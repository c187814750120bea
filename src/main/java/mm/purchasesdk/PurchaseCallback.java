/*
 * Wraps the app's OnPurchaseListener for one request and carries the handlers so dialogs can post
 * later steps. Its finishing methods release the AppInfo request lock before they call the
 * listener. For orders, the result code and map are stored with setCode and setData, or the map by
 * onDialogShow, and finishBilling delivers them later.
 */
package mm.purchasesdk;

import android.os.Handler;

import java.util.HashMap;

import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.ui.DialogManager;
import mm.purchasesdk.ui.UiHelper;

public class PurchaseCallback {
	/**
	 * Code and map that finishBilling hands to the listener; the code comes only from setCode, the
	 * map also from onDialogShow.
	 */
	private int code = 0;
	private HashMap data = null;
	private OnPurchaseListener listener = null;
	private Handler requestHandler = null;
	private Handler responseHandler = null;
	private static int statusCode = 0;

	public void setCode(int code) {
		this.code = code;
	}

	public void setData(HashMap data) {
		this.data = data;
	}

	public PurchaseCallback(OnPurchaseListener listener, Handler requestHandler,
			Handler responseHandler) {
		this.listener = listener;
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;
	}

	public void onBeforeApply() {
		// 开始结算
		listener.onBeforeApply();
	}

	public void onAfterApply() {
		// 支付汇报完成
		listener.onAfterApply();
	}

	public void onQueryFinish(int code, HashMap data) {
		String result = PurchaseCode.getReason(code);
		Logger2.error("onQueryFinish", "code=" + code + "." + result);
		// The unlock comes before the listener call, so the listener can start a new request from
		// inside its callback.
		AppInfo.unlock();
		listener.onQueryFinish(code, data);
		statusCode = 0;
	}

	public void onDialogShow(int code, HashMap data) {

		String purchaseType = AppInfo.getOrderType();
		Logger2.error("onDialogShow", "code=" + code + "." + purchaseType);
		this.data = data;
		// Order type "3" with code 102 gets the billing-info dialog; in the other branch 101 is
		// shown as 102, so both success codes use the same dialog.
		if (code == 102 && purchaseType.equals("3")) {
			DialogManager.getInstance().showBillingInfoDialog(code, AppInfo.getBillingInfo(), this,
					this.requestHandler, this.responseHandler, data);
		} else {
			if (code == 101) {
				code = 102;
			}
			DialogManager.getInstance().showDialog(code, this, this.requestHandler,
					this.responseHandler, data);
		}

	}

	public void finishBilling() {
		String result = PurchaseCode.getReason(code);
		Logger2.error("onBillingfinish", "code=" + code + "." + result);
		// The dialog is closed, the lock released and the UI state reset before the listener sees
		// the result.
		DialogManager.getInstance().dismissDialog();

		AppInfo.unlock();
		
		UiHelper.reset();
		listener.onBillingFinish(code, data);
	}

	public void onInitFinish(int code) {
		String result = PurchaseCode.getReason(code);
		Logger2.error("onInitFinish", "code=" + code + "." + result);
		AppInfo.unlock();
		listener.onInitFinish(code);
	}

	public void setStatusCode(int code) {
		PurchaseCallback.statusCode = code;
	}
}
