/*
 * Builds the SMS code request from app id, IMSI and the phone field. toString yields the same XML,
 * and a null phone gives an empty element.
 */
package mm.purchasesdk.protocol;

import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.AppInfo;

/**
 * The request for an SMS code to the given phone.
 */
public class SmsRequest extends PaymentRequest {
	public String phone;

	@Override
	public String buildRequest() {
		return toXml("SmsRequest", "AppID", AppInfo.getAppId(), "IMSI", AppInfo.getImsi(), "Phone", phone);
	}

	@Override
	public String toString() {
		return buildRequest();
	}
}
