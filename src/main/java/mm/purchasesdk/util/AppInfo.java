/*
 * Holds the SDK's process-wide state in static fields: the app's id, key and context, facts about
 * the device, the fields of the request in progress, and the server address. A request first takes
 * the single lock with lock(type), which also records requestType, and must call unlock() when it
 * ends. resetState() clears the result fields that one request fills through the setters and that
 * are read back to build the listener's map. Every URL is derived from the host:port in the SERVER
 * resource, which is read through the context, so setContext must come before any address is asked
 * for.
 */
package mm.purchasesdk.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.license.FileLicenseRepository;

/**
 * Static state of the SDK: the app, the device, the request in progress and the server address.
 */
public class AppInfo {
	/** Task-thread message sent once a pad certificate is granted: it runs init again. */
	public static final int AUTH_RESULT = 0;
	/** Request type holding the lock: 0 init, 1 query, 2 order. */
	public static int requestType = -1;
	public static float density = 1;

	/**
	 * Guarded by the class monitor in lock and unlock; resetState is not synchronized and leaves
	 * it alone.
	 */
	private static boolean locked = false;
	/**
	 * Counter behind createOrderId, kept in 0..9999.
	 */
	private static long orderSequence = 0;
	private static String appId;
	private static String appKey;
	private static Context context;
	private static String paycode;
	private static String orderParam;
	private static boolean hasOrderParam;
	/**
	 * Units to order; starts at 1 until a request sets it.
	 */
	private static int orderCount = 1;
	private static boolean playImmediately;
	private static String channelId;
	private static String identifier;
	private static String imsi;
	private static String deviceId;
	private static boolean wifi = false;
	private static String sdkVersion;
	private static String signatureVersion;
	private static boolean cacheEnabled = false;
	/**
	 * The SERVER resource, trimmed; null until an address is first asked for, then kept for the
	 * life of the process.
	 */
	private static String server;

	/**
	 * Result fields of the current request, set from server responses; resetState sets them all
	 * back to null.
	 */
	private static String orderId;
	private static String tradeId;
	private static String leftDay;
	private static String orderType;
	private static String serviceCode;
	private static String orderDigest;
	private static String billingInfo;

	public static synchronized boolean lock(int type) {
		// A second caller gets false at once rather than waiting, so only one init, query or order
		// runs at a time. requestType keeps the holder's type: lock(2) followed by lock(1) returns
		// false and leaves requestType at 2.
		if (locked) {
			return false;
		}
		locked = true;
		requestType = type;
		return true;
	}

	public static synchronized void unlock() {
		// Leaves requestType as it was and does not check who holds the lock, so any caller frees
		// it.
		locked = false;
	}

	/** Clears what one request leaves behind. */
	public static void resetState() {
		orderId = null;
		tradeId = null;
		leftDay = null;
		orderType = null;
		serviceCode = null;
		orderDigest = null;
		billingInfo = null;
		// The status code also goes back to 0, so a new request does not start with the previous
		// one's code.
		PurchaseCode.setStatusCode(0);
	}

	public static synchronized String createOrderId() {
		// The sequence wraps from 9999 to 0, and %04d pads it to four digits. For example, a clock
		// of 1234 ms with sequence 12 gives 12340012. Ids made in the same millisecond differ only
		// by this suffix.
		orderSequence = (orderSequence + 1) % 10000;
		return System.currentTimeMillis() + String.format("%04d", orderSequence);
	}

	public static void setAppInfo(String id, String key) {
		appId = id;
		appKey = key;
	}

	public static String getAppId() {
		return appId;
	}

	public static String getAppKey() {
		return appKey;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	public static Context getContext() {
		return context;
	}

	public static void setPaycode(String code) {
		paycode = code;
	}

	public static String getPaycode() {
		return paycode;
	}

	public static void setOrderParam(String param) {
		orderParam = param;
	}

	public static String getOrderParam() {
		return orderParam;
	}

	public static void setHasOrderParam(boolean has) {
		hasOrderParam = has;
	}

	public static void setOrderCount(int count) {
		orderCount = count;
	}

	public static int getOrderCount() {
		return orderCount;
	}

	public static void setPlayImmediately(boolean play) {
		playImmediately = play;
	}

	public static void setChannelId(String id) {
		channelId = id;
	}

	public static String getChannelId() {
		return channelId;
	}

	public static void setIdentifier(String id) {
		identifier = id;
	}

	public static void setImsi(String value) {
		imsi = value;
	}

	public static String getImsi() {
		return imsi;
	}

	public static void setDeviceId(String id) {
		deviceId = id;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static void setWifi(boolean isWifi) {
		wifi = isWifi;
	}

	public static boolean isWifi() {
		return wifi;
	}

	public static void setSdkVersion(String version) {
		sdkVersion = version;
	}

	public static String getSdkVersion() {
		return sdkVersion;
	}

	public static void setSignatureVersion(String version) {
		signatureVersion = version;
	}

	public static void enableCache(boolean enabled) {
		cacheEnabled = enabled;
	}

	public static boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/** A device with telephony is a phone; any other is a pad. */
	public static boolean isPhone() {
		// Needs setContext first. No TelephonyManager, or PHONE_TYPE_NONE, counts as a pad.
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	public static boolean isAuthCheckSkipped() {
		return false;
	}

	/** What the security SDK signs for a request: app id, paycode and IMSI. */
	public static String getSidSignData() {
		// Fields joined with &; a field still null appears as the text null, as Java string
		// concatenation gives.
		return appId + "&" + paycode + "&" + imsi;
	}

	/** The issuer certificate of licence copyright signatures; it can't be had, so none verify. */
	public static String getCopyrightCert() {
		return "";
	}

	/** The SERVER resource, host:port. */
	private static String getServer() {
		// Read and trimmed once, so surrounding whitespace or a trailing newline in the resource
		// never reaches the host or the port.
		if (server == null) {
			server = FileLicenseRepository.readResourceFile("SERVER", context).trim();
		}
		return server;
	}

	public static String getIp() {
		return getServer().substring(0, getServer().lastIndexOf(':'));
	}

	public static String getPort() {
		return getServer().substring(getServer().lastIndexOf(':') + 1);
	}

	private static String getServerUrl() {
		// Always the http scheme; the endpoint methods below each append one path to it.
		return "http://" + getIp() + ":" + getPort();
	}

	public static String getCopyrightUrl() {
		return getServerUrl() + "/copyright";
	}

	public static String getAuthUrl(Context ctx) {
		// The context argument is not used; every endpoint is on the same server.
		return getServerUrl() + "/auth";
	}

	public static String getOrderUrl(Context ctx) {
		return getServerUrl() + "/order";
	}

	public static void setOrderId(String id) {
		orderId = id;
	}

	public static String getOrderId() {
		return orderId;
	}

	public static void setTradeId(String id) {
		tradeId = id;
	}

	public static String getTradeId() {
		return tradeId;
	}

	public static void setLeftDay(String day) {
		leftDay = day;
	}

	public static String getLeftDay() {
		return leftDay;
	}

	public static void setOrderType(String type) {
		orderType = type;
	}

	public static String getOrderType() {
		return orderType;
	}

	public static void setServiceCode(String code) {
		serviceCode = code;
	}

	public static void setOrderDigest(String digest) {
		orderDigest = digest;
	}

	public static void setBillingInfo(String info) {
		billingInfo = info;
	}

	public static String getBillingInfo() {
		return billingInfo;
	}
}
