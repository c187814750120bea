package mm.purchasesdk.license;

import mm.purchasesdk.payment.PaymentListener;
import mm.purchasesdk.payment.PaymentRequest;

public interface LicenseRepository {
	boolean verifyAuth(PaymentRequest paymentRequest, PaymentListener paymentListener);
	String queryOrderId(PaymentListener paymentListener);
	String getCopyright();
	String getAuthInfo(PaymentRequest paymentRequest, PaymentListener paymentListener);
}
