/*
 * Static helpers shared by Purchase and its response thread: one-time device and channel setup,
 * the configuration check run on the task thread, and the routing of each result code to the next
 * step, a dialog or the listener. dispatchResult decides after the init step whether a query or
 * order goes on to the task thread. notifyQueryResult and handleOrderResult turn values left in
 * AppInfo into a HashMap keyed by the OnPurchaseListener constants. In the setup steps 0 means
 * success.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.phone.MMClientSDK_ForPhone;

import java.util.HashMap;

import mm.purchasesdk.auth.SmsAuthDialog;
import mm.purchasesdk.channel.ChannelReader;
import mm.purchasesdk.fingerprint.FingerprintSdk;
import mm.purchasesdk.util.AppIdentity;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.DeviceIdentifier;
import mm.purchasesdk.util.HttpClientFactory;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.license.FileLicenseRepository;
import mm.purchasesdk.ui.DialogManager;

public class PurchaseInternal {
	/**
	 * Set only after every init step succeeds, so a failure such as a missing channel is retried
	 * on the next request.
	 */
	private static boolean initialized = false;
	/**
	 * Kept apart from initialized so the client SDK start and its IMSI and device id reads happen
	 * only once per process.
	 */
	private static boolean deviceInitialized = false;

	public PurchaseInternal() {
	}

	/**
	 * <pre>
	 * 完成初始化工作。
	 * 	1.读取渠道号
	 * 	2.初始化指纹系统
	 * 	3.初始化MMClientSDK
	 * </pre>
	 * 
	 * @param context
	 *            activity 对象
	 * @return 返回一个int 值， 表示操作的结果
	 * @see PurchaseCode
	 */
	public static int init(Context context) {
		if (initialized) {
			return 0;
		}
		String packageName = context.getPackageName();
		AppIdentity.setPackageName(packageName);

		AppInfo.setIdentifier(DeviceIdentifier.getIdentifier());

		AppInfo.setWifi(HttpClientFactory.isWifi(context));

		// 获取渠道号
		String channelId = ChannelReader.getChannelId(context);
		// Without a channel id the result is 200, and nothing later in init runs.
		if (channelId == null)
			return 200;
		else
			AppInfo.setChannelId(channelId);
		// 初始化指纹
		FingerprintSdk.init();

		int result = initMMSdk(context);
		if (result != 0) {
			return result;
		}

		initialized = true;
		return 0;
	}

	private static int initMMSdk(Context context) {
		if (!deviceInitialized) {
			int result = -1;
			try {
				if (!AppInfo.isPhone()) {
					result = MMClientSDK_ForPad.initialMMSDK(context,
							HttpClientFactory.getPadInitParam());
				} else {
					result = MMClientSDK_ForPhone.initialMMSDK(context,
							HttpClientFactory.getPhoneInitParam());
				}
			} catch (Exception e) {
				// Any exception from the client SDK becomes 214 and leaves deviceInitialized
				// false, so a later request tries again.
				Logger2.logException("InitCASDK", "init mmclientsdk failure", e);
				return 214;
			}
			// Results 1 to 4 map to 210 to 213; any other value goes on to read the identifiers.
			if (result == 1) {
				return 210;
			} else if (result == 2) {
				return 211;
			} else if (result == 3) {
				return 212;
			} else if (result == 4) {
				return 213;
			}

			// Identifiers come from the same pad or phone SDK that was just started.
			if (!AppInfo.isPhone()) {
				AppInfo.setImsi(MMClientSDK_ForPad.getIMSI_PAD());
				AppInfo.setDeviceId(MMClientSDK_ForPad.getDeviceID_PAD());
			} else {
				AppInfo.setImsi(MMClientSDK_ForPhone.getIMSI());
				AppInfo.setDeviceId(MMClientSDK_ForPhone.getDeviceID());

			}
			deviceInitialized = true;
		}

		return 0;
	}

	/**
	 * Runs on the task thread during runInit: returns 112 for a blank app id or key or a missing
	 * version file and 110 without a network; otherwise it stores the trimmed version, refreshes
	 * the Wi-Fi flag and returns 0.
	 */
	public static int checkConfig(Context context) {
		String appId = AppInfo.getAppId();
		String appKey = AppInfo.getAppKey();
		if (appId == null || appId.trim().length() == 0) {
			Logger2.error("PurchaseInternal", "appid is null");
			return 112;

		}

		if (appKey == null || appKey.trim().length() == 0) {
			Logger2.error("PurchaseInternal", "appkey is null");
			return 112;
		}

		String version = FileLicenseRepository.readVersionFile(context);
		if (version == null) {
			return 112;
		}
		version = version.trim();
		AppInfo.setSdkVersion(version);

		AppInfo.setAppInfo(appId, appKey);
		
		if (!(HttpClientFactory.isNetworkAvailable(context))) {
			return 110;
		}
		AppInfo.setWifi(HttpClientFactory.isWifi(context));
		
		return 0;
	}

	/**
	 * Called on the response thread with the init result; its cases 0, 1 and 2 match the lock
	 * numbers used by init, query and order.
	 */
	public static void dispatchResult(Handler requestHandler,
			Handler responseHandler, PurchaseCallback callback, int code) {
		// 可以在这里处理特殊返回码需求
		switch (AppInfo.requestType) {
		case 0:
			// A pad on Wi-Fi always reports 100 for init, whatever code the task thread returned;
			// phones and devices off Wi-Fi get the real code.
			if (AppInfo.isPhone() || !AppInfo.isWifi()) {
				callback.onInitFinish(code);
			} else {
				callback.onInitFinish(100);
			}
			break;
		case 1:
			// 100 means the init step passed, so the query itself is posted to the task thread; 6
			// opens the SMS authorization dialog, which receives both handlers to carry the
			// request on.
			if (code == 100) {
				Message msg = requestHandler.obtainMessage();
				msg.what = 1;
				msg.obj = callback;
				msg.sendToTarget();
			} else if (code == 6) {
				showSmsAuthDialog(callback, requestHandler, responseHandler);
			} else {
				callback.onQueryFinish(code, null);
			}
			break;
		case 2:
			if (code == 100) {
				Message msg = requestHandler.obtainMessage();
				msg.what = 2;
				msg.obj = callback;
				// arg1 0 selects the authorization check, the first order step in TaskThread.
				msg.arg1 = 0;
				msg.sendToTarget();
			} else if (code == 6) {
				showSmsAuthDialog(callback, requestHandler, responseHandler);
			} else {
				callback.onDialogShow(code, null);
			}
			break;
		default:
			break;
		}
	}

	private static void showSmsAuthDialog(PurchaseCallback callback,
			Handler requestHandler, Handler responseHandler) {
		Context context = AppInfo.getContext();

		SmsAuthDialog dialog = new SmsAuthDialog(context, callback,
				requestHandler, responseHandler);
		dialog.show();
	}

	public static void notifyQueryResult(PurchaseCallback callback, int code) {
		// A map is built only for 101; the paycode is always present and the other keys only when
		// non-blank, so an orderId of " " is left out.
		if (code == 101) {
			HashMap map = new HashMap();
			String orderId = AppInfo.getOrderId();
			String paycode = AppInfo.getPaycode();
			String leftDay = AppInfo.getLeftDay();
			String tradeid = AppInfo.getTradeId();

			map.put(OnPurchaseListener.PAYCODE, paycode);
			if ((orderId != null) && (orderId.trim().length() != 0)) {
				map.put(OnPurchaseListener.ORDERID, orderId);
			}

			if ((leftDay != null) && (leftDay.trim().length() != 0)) {
				map.put(OnPurchaseListener.LEFTDAY, leftDay);
			}

			if ((tradeid != null) && (tradeid.trim().length() != 0)) {
				map.put(OnPurchaseListener.TRADEID, tradeid);
			}
			callback.onQueryFinish(code, map);
		} else {
			callback.onQueryFinish(code, null);
		}
	}

	public static void handleOrderResult(Handler requestHandler,
			Handler responseHandler, PurchaseCallback callback, int code) {
		// 101 and 102 go to the result dialog with the map; 104 skips the dialog and finishes
		// billing at once.
		if ((102 == code) || (104 == code)
				|| (101 == code)) {
			HashMap map = new HashMap();

			String paycode = AppInfo.getPaycode();
			String orderId = AppInfo.getOrderId();
			String leftDay = AppInfo.getLeftDay();
			String tradeid = AppInfo.getTradeId();
			String orderType = AppInfo.getOrderType();
			
			map.put(OnPurchaseListener.PAYCODE, paycode);

			if ((orderId != null) && (orderId.trim().length() != 0)) {
				map.put(OnPurchaseListener.ORDERID, orderId);
			}

			if ((leftDay != null) && (leftDay.trim().length() != 0)) {
				map.put(OnPurchaseListener.LEFTDAY, leftDay);
			}

			if ((tradeid != null) && (tradeid.trim().length() != 0)) {
				map.put(OnPurchaseListener.TRADEID, tradeid);
			}
			
			if(orderType != null && orderType.trim().length() !=0){
				map.put(OnPurchaseListener.ORDERTYPE, orderType);
			}

			if ((102 == code) || (101 == code)) {
				callback.onDialogShow(code, map);
			} else if (104 == code) {
				callback.setCode(104);
				callback.setData(map);
				callback.finishBilling();

			}
		} else if (code == 240) {
			// 240 is set when the authorization check fails, and it opens the auth dialog with
			// TaskThread's shared AuthState.
			DialogManager.getInstance().showAuthDialog(requestHandler, responseHandler, callback,
					TaskThread.getAuthManager());
		} else if (code == 422) {
			DialogManager.getInstance().showBillingInfoDialog(code, AppInfo.getBillingInfo(), callback, requestHandler,
					responseHandler, null);
		} else {
			// An empty map instead of null marks failures from the order-bundle step, because
			// TaskThread leaves orderInProgress true only there.
			HashMap map = null;

			if (TaskThread.isOrderInProgress()) {
				map = new HashMap();
			}
			Logger2.error("PurchaseInternal", " order fail =" + code);
			callback.onDialogShow(code, map);
		}
	}

	public static void refreshAuth() {
		DialogManager.getInstance().refreshAuth(TaskThread.getAuthManager());
	}
}
