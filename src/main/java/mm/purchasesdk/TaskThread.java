package mm.purchasesdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import mm.purchasesdk.authorize.AuthManager;
import mm.purchasesdk.auth.CertVerifier;
import mm.purchasesdk.billing.AuthState;
import mm.purchasesdk.billing.OrderProcessor;
import mm.purchasesdk.copyright.CopyrightLoader;
import mm.purchasesdk.query.QueryService;
import mm.purchasesdk.order.OrderService;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.Logger2;

public class TaskThread extends HandlerThread {
	/**
	 * Written on this thread and read by PurchaseInternal.handleOrderResult on the response thread
	 * to tell order-bundle failures from other failures.
	 */
	private static boolean orderInProgress = false;
	/**
	 * Created at the first authorization check and reused by later ones.
	 */
	private static AuthState authManager = null;

	Handler taskHandler, responseHandler;

	public TaskThread(String name) {
		super(name);
	}

	public void setResponseHandler(Handler handler) {
		this.responseHandler = handler;
	}

	public void init() {
		taskHandler = new Handler(getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Process incoming messages here
				PurchaseCallback callback = (PurchaseCallback) msg.obj;
				Logger2.debug("TaskThread",
						"ReqHandler Handler id:"
								+ Thread.currentThread().getId());
				Logger2.debug("TaskThread",
						"ReqHandler Handler name:"
								+ Thread.currentThread().getName());
				// Cleared for every message, so only the order-bundle branch below leaves it true.
				orderInProgress = false;
				switch (msg.what) {
				case 0:
					// Initialization
					runInit(callback);
					
					break;
				case 1:
					// Query
					runQuery(callback);

					break;
				case 2:

					// Order step: 0 runs the authorization check, 2 a query, and any other value
					// processes the Bundle attached to the message.
					int step = msg.arg1;
					Bundle data = msg.getData();
					if (step == 0)
						runAuthCheck(callback);
					else {
						if (step == 2)
							runQuery(callback);
						else {
							orderInProgress = true;
							handleOrderBundle(callback, data);
						}
					}
					break;
				case 3:
					runOrder(callback);
					break;
				case 4:
					runAuth(callback);
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	public Handler getTaskHandler() {
		if (taskHandler == null) {
			init();
		}
		return taskHandler;
	}

	private void runInit(PurchaseCallback callback) {
		Logger2.debug("TaskThread", "init() called");
		int result = PurchaseInternal.checkConfig(AppInfo.getContext());
		if (result != 0) {
			sendInitResult(callback, result);
			return;
		}
		// 加载和解析版权
		result = CopyrightLoader.loadCopyright();
		if (result != 0) {
			sendInitResult(callback, result);
			return;
		}

		// 加载版权内容签名版本号
		if (AppInfo.isPhone()) {
			// Only the phone check receives the callback; either way the content signature version
			// is stored before the result is sent.
			result = CertVerifier.verifyPhoneCert(callback);
			AppInfo.setSignatureVersion(CopyrightLoader.getCopyright().contentSignature.version);
			sendInitResult(callback, result);
		} else {
			// 加载平板版权并校验签名
			result = CertVerifier.verifyPadCert();
			AppInfo.setSignatureVersion(CopyrightLoader.getCopyright().contentSignature.version);
			sendInitResult(callback, result);
		}

	}

	private void sendInitResult(PurchaseCallback callback, int code) {
		Message msg = responseHandler.obtainMessage();
		msg.what = 0;
		msg.arg1 = code;
		msg.obj = callback;
		msg.sendToTarget();
	}

	private void runQuery(PurchaseCallback callback) {
		int result = QueryService.query();
		Logger2.debug("TaskThread", "query code=" + result);
		if (result != 0) {
			// On failure the code sent is whatever PurchaseCode currently holds, not result.
			sendStateResult(callback, PurchaseCode.getStatusCode());
			return;
		}
		PurchaseCode.setStatusCode(101);

		sendStateResult(callback, 101);
	}

	private void sendStateResult(PurchaseCallback callback, int code) {
		Message msg = responseHandler.obtainMessage();
		// what follows the request type, so a plain query's result reaches notifyQueryResult,
		// while a query run as order step 2 reaches handleOrderResult.
		msg.what = AppInfo.requestType;
		msg.arg1 = code;
		msg.obj = callback;
		msg.sendToTarget();
	}

	private void runAuthCheck(PurchaseCallback callback) {
		checkAuth(callback);
	}

	private void runOrder(PurchaseCallback callback) {
		OrderService service = new OrderService();
		int result = service.order();

		PurchaseCode.setStatusCode(result);
		Message msg = responseHandler.obtainMessage();
		msg.what = 3;
		msg.arg1 = result;
		msg.obj = callback;
		msg.sendToTarget();
	}

	private void runAuth(PurchaseCallback callback) {
		if (authManager == null) {
			authManager = new AuthState();
		}
		Boolean ret = AuthManager.checkAuth(authManager);
		// A null result counts as neither pass nor fail and leaves the status code unchanged.
		if ((ret != null) && (!ret.booleanValue())) {
			PurchaseCode.setStatusCode(240);
		}

		// No callback is attached; the response handler's case 4 only refreshes the auth dialog.
		Message msg = responseHandler.obtainMessage();
		msg.what = 4;
		msg.arg1 = PurchaseCode.getStatusCode();
		msg.sendToTarget();
	}

	/**
	 * Every branch posts what 2 with the current status code; only a false result sets 240 first,
	 * which handleOrderResult turns into the auth dialog. runAuthCheck ignores the constant 104
	 * that this returns.
	 */
	private int checkAuth(PurchaseCallback callback) {
		if (authManager == null) {
			authManager = new AuthState();
		}
		Boolean ret = AuthManager.checkAuth(authManager);
		int statusCode;
		if (ret == null) {
			Logger2.error("TaskThread", "AuthManager checkAuth ret = null.code="
					+ PurchaseCode.getStatusCode());

			Message ret1 = responseHandler.obtainMessage();
			ret1.what = 2;
			ret1.arg1 = PurchaseCode.getStatusCode();
			ret1.obj = callback;
			ret1.sendToTarget();
		} else if (ret.booleanValue()) {
			Logger2.debug("TaskThread", "AuthManager checkAuth ret = "
					+ PurchaseCode.getStatusCode());

			Message ret1 = responseHandler.obtainMessage();
			ret1.what = 2;
			ret1.arg1 = PurchaseCode.getStatusCode();
			ret1.obj = callback;
			ret1.sendToTarget();
		} else {
			statusCode = 240;
			PurchaseCode.setStatusCode(statusCode);

			Message msg = responseHandler.obtainMessage();
			msg.what = 2;
			msg.arg1 = PurchaseCode.getStatusCode();
			msg.obj = callback;
			msg.sendToTarget();
		}

		return 104;
	}

	private void handleOrderBundle(PurchaseCallback callback, Bundle data) {

		int statusCode = OrderProcessor.process(authManager, data);

		PurchaseCode.setStatusCode(statusCode);

		// 处理结果
		if (statusCode == 104) {
			// 104 from processing is reported as 102, and the order id, days left and order type
			// from the bundle go into AppInfo, where handleOrderResult reads them for the
			// listener's map.
			statusCode = 102;
			PurchaseCode.setStatusCode(statusCode);

			String orderID = data.getString(OnPurchaseListener.ORDERID);
			String leftDay = data.getString(OnPurchaseListener.LEFTDAY);

			String orderType = data.getString(OnPurchaseListener.ORDERTYPE);

			AppInfo.setOrderId(orderID);

			AppInfo.setLeftDay(leftDay);

			AppInfo.setOrderType(orderType);

			Message msg = responseHandler.obtainMessage();
			msg.what = 2;
			msg.arg1 = 102;
			msg.obj = callback;
			msg.setData(data);
			msg.sendToTarget();
		} else {
			Logger2.error("TaskThread", " order fail =" + statusCode);
			// With orderInProgress still true, handleOrderResult gives most failure codes an empty
			// map rather than null.
			Message msg = responseHandler.obtainMessage();
			msg.what = 2;
			msg.arg1 = PurchaseCode.getStatusCode();
			msg.obj = callback;

			msg.sendToTarget();
		}
	}

	public static AuthState getAuthManager() {
		return authManager;
	}

	public static boolean isOrderInProgress() {
		return orderInProgress;
	}
}
