/*
 * Builds the licence request from AppInfo's app id, channel id and IMSI at call time; a null value
 * gives an empty element.
 */
package mm.purchasesdk.protocol;

import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.util.AppInfo;

/**
 * The licence request.
 */
public class AuthRequest extends PaymentRequest {
	@Override
	public String buildRequest() {
		return toXml("AuthRequest", "AppID", AppInfo.getAppId(), "ChannelID", AppInfo.getChannelId(),
				"IMSI", AppInfo.getImsi());
	}
}
