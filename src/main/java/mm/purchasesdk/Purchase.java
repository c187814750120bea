/*
 * Public entry point of the purchase SDK: a process-wide singleton that checks caller input, takes
 * the request lock in AppInfo, runs the synchronous part of setup and then hands work to a
 * background TaskThread. Requests travel as Messages that carry a PurchaseCallback. init, query
 * and order each post what 0 to the task thread's handler. The task thread posts results to a
 * second HandlerThread, whose handler routes them through PurchaseInternal back to the callback.
 * Only one request runs at a time, because each public call throws while AppInfo.lock refuses, and
 * the callback's finishing methods release the lock.
 */
package mm.purchasesdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.HttpClientFactory;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.license.FileLicenseRepository;
import mm.purchasesdk.license.LicenseDao;
import mm.purchasesdk.ui.DialogManager;

public class Purchase {

	/**
	 * 此工具类的Tag
	 */
	public static final String TAG = Purchase.class.getSimpleName();
	/**
	 * Worker that runs the network and verification steps; work reaches it only through
	 * requestHandler.
	 */
	private TaskThread taskThread;
	private Handler requestHandler;
	/**
	 * Runs on responseThread, so listener calls and dialog work started from here run on neither
	 * the caller's thread nor the task thread.
	 */
	private Handler responseHandler = null;
	private HandlerThread responseThread = null;

	/**
	 * Created on the first getInstance call; the constructor starts both threads, so they exist
	 * from the first SDK call on.
	 */
	private static Purchase instance;

	/**
	 * 静态方法，获得Purchase对象
	 * 
	 * @return Purchase的单例
	 */
	public static Purchase getInstance() {
		if (instance == null) {
			instance = new Purchase();
		}
		return instance;
	}

	/**
	 * 设置APPID和APPKEY
	 * 
	 * @param appId
	 *            String APPID
	 * @param appKey
	 *            String APPKey
	 */
	public void setAppInfo(String appId, String appKey) {
		// Input that is blank after trimming counts as missing, so "  " is rejected; the stored
		// values are trimmed.
		if (appId == null || appKey == null || appId.trim().length() == 0
				|| appKey.trim().length() == 0) {
			// throwUnchecked never returns; the throw keyword only tells the compiler this branch
			// ends.
			throw throwUnchecked(new Exception("invalid app parameter, pls check it"));
		}
		Logger2.init();
		AppInfo.setAppInfo(appId.trim(), appKey.trim());
	}

	/**
	 * 构造器
	 */
	private Purchase() {
		// init must follow start, because it builds the handler on getLooper(), which is only
		// available once the thread is running.
		taskThread = new TaskThread("purchase-task");
		taskThread.start();
		taskThread.init();

		// 初始化ResponseHandler
		responseThread = new HandlerThread("Response-thread");
		responseThread.start();
		responseHandler = new Handler(responseThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// arg1 carries a PurchaseCode result from the task thread; obj is the request's
				// callback, or null for the what 4 message posted by runAuth.
				int code = msg.arg1;

				PurchaseCallback callback = (PurchaseCallback) msg.obj;

				// what selects the stage: 0 carries an init result for any request type, 1 a query
				// result, 2 an order-step result, 4 an authorization refresh with no callback, and
				// 5 asks the callback to deliver its stored code and data through finishBilling.
				switch (msg.what) {

				// Every request posted to the task thread starts with what 0, so this init result
				// is routed again by request type to either go on or finish.
				case 0:
					// Initialization
					PurchaseInternal.dispatchResult(requestHandler,
							responseHandler, callback, code);
					break;
				case 1:
					PurchaseInternal.notifyQueryResult(callback, code);
					break;
				case 2:
					PurchaseInternal.handleOrderResult(requestHandler,
							responseHandler, callback, code);
					break;
				case 4:
					PurchaseInternal.refreshAuth();
					break;
				case 5:
					callback.finishBilling();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};// -- create responseHandler

		// Must be set before any request is posted, since the task thread replies only through
		// this handler.
		taskThread.setResponseHandler(responseHandler);

		// TaskThread.init has already built this handler, so getTaskHandler returns it without
		// rebuilding.
		requestHandler = taskThread.getTaskHandler();
	}

	/**
	 * 是否使用缓存功能。
	 * 
	 * @param enabled
	 */
	public void enableCache(boolean enabled) {
		AppInfo.enableCache(enabled);
	}

	/**
	 * 清空缓存。
	 * 
	 * @param context
	 *            activity对象
	 */
	public void clearCache(Context context) {
		// Only an Activity is accepted, here and in every other Context-taking method of this
		// class.
		if (context == null || !(context instanceof Activity)) {
			throw throwUnchecked(new Exception(
					"Context Object is null or Context Object is not instance of Activity"));
		}
		// Clears stored authorization data; no request lock is taken for this.
		LicenseDao dao = new LicenseDao();
		dao.clearAuth(context);
	}

	/**
	 * 设置连接超时和读取超时时间
	 * 
	 * @param connTimeout
	 *            连接时间
	 * @param soTimeout
	 *            读取时间
	 */
	public void setTimeout(int connTimeout, int soTimeout) {
		HttpClientFactory.setTimeout(connTimeout, soTimeout);
	}

	/**
	 * 获得此SDK的版本
	 * 
	 * @param context
	 *            activity对象
	 * @return SDK的版本
	 */
	public String getSDKVersion(Context context) {

		if (context == null || !(context instanceof Activity)) {
			throw throwUnchecked(new Exception(
					"Context Object is null or Context Object is not instance of Activity"));
		}
		// The version comes from a file read through FileLicenseRepository; a missing file yields
		// "unknown" rather than null.
		String version = FileLicenseRepository.readVersionFile(context);
		if (version == null) {
			return "unknown";
		}

		return version.trim();
	}

	/**
	 * 根据响应码获取对应信息
	 * 
	 * @param returnCode
	 *            返回码
	 * @return 对应详细信息
	 */
	public static String getDescription(int returnCode) {
		return PurchaseCode.getDescription(returnCode);
	}

	/**
	 * 根据响应码获取对应操作
	 * 
	 * @param returnCode
	 *            返回码
	 * @return 对应操作
	 */
	public static String getReason(int returnCode) {
		return PurchaseCode.getReason(returnCode);
	}

	/**
	 * 初始化计费系统（异步方法）
	 * 
	 * @param context
	 *            activity对象
	 * @param listener
	 *            初始结果回调接口 onInitFinish(int)
	 */
	public void init(Context context, OnPurchaseListener listener) {
		if (context == null || !(context instanceof Activity)) {
			throw throwUnchecked(new Exception(
					"Context Object is null or Context Object is not instance of Activity"));
		}
		if (listener == null) {
			throw throwUnchecked(new Exception("OnPurchaseListener Object is null"));
		}

		// Throws instead of queueing when another init, query or order holds the lock; 0 is the
		// value dispatchResult later matches for init requests.
		if (!AppInfo.lock(0)) {
			throw throwUnchecked(new Exception("Another request is processing"));
		}

		AppInfo.setContext(context);

		// The callback is built before any early return, so every failure below reaches the
		// listener and releases the lock.
		PurchaseCallback callback = new PurchaseCallback(listener,
				requestHandler, responseHandler);

		AppInfo.resetState();
		// Synchronous device and channel setup; after its first success it returns 0 at once.
		int result = PurchaseInternal.init(context);
		if (result != 0) {
			// Reports on the caller's thread; onInitFinish also unlocks.
			callback.onInitFinish(result);
			return;
		}

		if (!AppInfo.isWifi()) {
			callback.onInitFinish(100);
			return;
		}
		// what 0 makes TaskThread run runInit, whose result comes back on the response thread as
		// what 0.
		Message msg = requestHandler.obtainMessage();
		msg.what = 0;
		msg.obj = callback;
		msg.sendToTarget();
	}

	/**
	 * 查询接口（异步调用），返回的结果通过<code> OnPurchaseListener 
	 * 接口的onQueryFinish 方法来返回</code> .
	 * 
	 * @param context
	 *            activity对象
	 * @param paycode
	 *            计费编码
	 * @param listener
	 *            返回结果回调onQueryFinish(int, HashMap)
	 */
	public void query(Context context, String paycode,
			OnPurchaseListener listener) {
		// An empty orderParam means none; the four-argument overload treats null and blank the
		// same way.
		query(context, paycode, "", listener);
	}

	public void query(Context context, String paycode, String orderParam,
			OnPurchaseListener listener) {
		if (context == null || !(context instanceof Activity)) {
			throw throwUnchecked(new Exception(
					"Context Object is null or Constext Objext is not instanse of Activity"));
		}

		if (listener == null) {
			throw throwUnchecked(new Exception("OnPurchaseListener Object is null!"));
		}

		// Blank paycodes are rejected, but the paycode is stored untrimmed.
		if (paycode == null || paycode.trim().length() == 0) {
			throw throwUnchecked(new Exception("Error! Paycode is null!"));
		}
		if (!AppInfo.lock(1)) {
			throw throwUnchecked(new Exception("Another request is processing"));
		}

		AppInfo.setContext(context);

		AppInfo.setPaycode(paycode);
		// An empty string and a false flag are stored so that no order parameter from an earlier
		// request carries over.
		if(orderParam!=null&&orderParam.trim().length()!=0){
			AppInfo.setOrderParam(orderParam);
			AppInfo.setHasOrderParam(true);
		}else{
			AppInfo.setOrderParam("");
			AppInfo.setHasOrderParam(false);
		}

		PurchaseCallback callback = new PurchaseCallback(listener,
				requestHandler, responseHandler);

		AppInfo.resetState();
		int result = PurchaseInternal.init(context);
		// 初始化未成功，则直接返回错误信息，不进行后续的查询业务操作。
		if (result != 0) {
			// On failure the listener gets a null map.
			callback.onQueryFinish(result, null);
			return;
		}
		// Queries also start with the init step; dispatchResult posts the query itself only when
		// init yields 100.
		Message msg = requestHandler.obtainMessage();
		msg.what = 0;
		msg.obj = callback;
		msg.sendToTarget();
	}

	/**
	 * 订购接口（异步调用），返回的结果通过OnPurchaseListener 接口的onBillingFinish
	 * 方法来返回，返回key值如下： OnPurchaseListener.ORDERID 订单号 OnPurchaseListener.PAYCODE
	 * 计费编码 OnPurchaseListener.LEFTDAY 有效期剩余天数 OnPurchaseListener.TRADEID
	 * 交易订单号 OnPurchaseListener.ORDERTYPE 计费类型
	 * 
	 * @param context
	 *            activity对象
	 * @param paycode
	 *            计费编码
	 * @param listener
	 *            返回结果回调onBillingFinish(int, HashMap)
	 * @return 返回订单号，初始化失败时返回null
	 */
	public String order(Context context, String paycode,
			OnPurchaseListener listener) {
		// Defaults to a count of one and playImmediately false.
		return order(context, paycode, 1, false, listener);
	}

	/**
	 * 订购接口（异步调用），返回的结果通过OnPurchaseListener 接口的onBillingFinish
	 * 方法来返回，返回key值如下： OnPurchaseListener.ORDERID 订单号 OnPurchaseListener.PAYCODE
	 * 计费编码 OnPurchaseListener.LEFTDAY 有效期剩余天数 OnPurchaseListener.TRADEID
	 * 交易订单号 OnPurchaseListener.ORDERTYPE 计费类型
	 * 
	 * @param context
	 *            activity对象
	 * @param paycode
	 *            计费编码
	 * @param orderCount
	 *            购买次数
	 * @param listener
	 *            返回结果回调onBillingFinish(int, HashMap)
	 * @return 返回订单号，初始化失败时返回null
	 */
	public String order(Context context, String paycode, int orderCount,
			OnPurchaseListener listener) {
		return order(context, paycode, orderCount, false, listener);
	}

	/**
	 * 订购接口（异步调用），返回的结果通过OnPurchaseListener 接口的onBillingFinish
	 * 方法来返回，返回key值如下： OnPurchaseListener.ORDERID 订单号 OnPurchaseListener.PAYCODE
	 * 计费编码 OnPurchaseListener.LEFTDAY 有效期剩余天数 OnPurchaseListener.TRADEID
	 * 交易订单号 OnPurchaseListener.ORDERTYPE 计费类型
	 * 
	 * @param context
	 *            activity对象
	 * @param paycode
	 *            计费编码
	 * @param orderCount
	 *            购买次数，必须大于0
	 * @param playImmediately
	 * @param listener
	 *            返回结果回调onBillingFinish(int, HashMap)
	 * @return 返回订单号，初始化失败时返回null
	 */
	public String order(Context context, String paycode, int orderCount,
			boolean playImmediately, OnPurchaseListener listener) {
		if (context == null || !(context instanceof Activity)) {
			throw throwUnchecked(new Exception(
					"Context Object is null or Context Object is not instance of Activity"));
		}
		if (listener == null) {
			throw throwUnchecked(new Exception("OnPurchaseListener Object is null"));
		}
		if (paycode == null || paycode.trim().length() == 0) {
			throw throwUnchecked(new Exception("Paycode is null"));
		}
		// Zero and negative counts throw before the lock is taken, so a bad count never leaves the
		// lock held.
		if (orderCount <= 0) {
			throw throwUnchecked(new Exception("orderCout must be greater than 0 "));
		}
		if (!AppInfo.lock(2)) {
			throw throwUnchecked(new Exception("Another request is processing"));
		}

		AppInfo.setContext(context);

		AppInfo.setPaycode(paycode);

		AppInfo.setOrderCount(orderCount);

		AppInfo.setPlayImmediately(playImmediately);

		// Prepared before setup because even a setup failure is reported by showing a dialog
		// through onDialogShow.
		DialogManager.getInstance().prepare();

		PurchaseCallback callback = new PurchaseCallback(listener,
				requestHandler, responseHandler);

		AppInfo.resetState();
		int result = PurchaseInternal.init(context);
		if (result != 0) {
			// Failure goes to a dialog rather than straight to the listener, and the caller gets
			// null instead of an order id.
			callback.onDialogShow(result, null);
			return null;
		}

		// The new id is both returned to the caller and stored in AppInfo as the order parameter.
		String orderID = AppInfo.createOrderId();
		AppInfo.setOrderParam(orderID);
		Message msg = requestHandler.obtainMessage();
		msg.what = 0;
		msg.obj = callback;
		msg.sendToTarget();

		// Returns as soon as the request is posted; the outcome arrives later through
		// onBillingFinish.
		return orderID;
	}

	/**
	 * 抛出受检异常而无需在方法签名中声明
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the checked Exception passes out unchanged; since
		// its class is java.lang.Exception, a catch of RuntimeException will not catch it.
		throw (T) thrown;
	}

}
