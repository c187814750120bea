/*
 * Reads every value from AppInfo, AppIdentity and FingerprintSdk each time buildRequest runs, so
 * the XML reflects the state at sending.
 */
package mm.purchasesdk.protocol;

import mm.purchasesdk.fingerprint.FingerprintSdk;
import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.AppIdentity;
import mm.purchasesdk.util.AppInfo;

/**
 * The auth check and order request, signed by the device security SDK.
 */
public class OrderRequest extends PaymentRequest {
	@Override
	public String buildRequest() {
		return toXml("OrderRequest", "AppID", AppInfo.getAppId(), "PayCode", AppInfo.getPaycode(),
				"OrderCount", String.valueOf(AppInfo.getOrderCount()),
				"OrderParam", AppInfo.getOrderParam(), "IMSI", AppInfo.getImsi(),
				"DeviceID", AppInfo.getDeviceId(), "ChannelID", AppInfo.getChannelId(),
				"PackageName", AppIdentity.getPackageName(),
				"Fingerprint", FingerprintSdk.getFingerprint(), "SDKVersion", AppInfo.getSdkVersion(),
				"SidSignature", signView == null ? "" : signView.getSidSignature());
	}
}
