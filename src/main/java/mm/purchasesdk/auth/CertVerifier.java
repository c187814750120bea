package mm.purchasesdk.auth;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.phone.MMClientSDK_ForPhone;

import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.HttpClientFactory;
import mm.purchasesdk.util.Logger2;

import org.apache.http.HttpHost;

public class CertVerifier {
	private static final String TAG = CertVerifier.class.getSimpleName();

	/**
	 * Makes sure a phone security certificate exists, applying for one if it does not.
	 * 
	 * @param cb notified before and after the certificate is applied for
	 * @return 100 on success, an error code otherwise
	 */
	public static int verifyPhoneCert(final PurchaseCallback cb) {
		// A return of 0 from checkSecCert means a certificate is already present, so nothing is
		// applied for and no callback fires.
		if (MMClientSDK_ForPhone.checkSecCert() == 0) { // check if cert exists.
			return 100;
		}

		// Any exception, including one thrown by either callback, is reported as 221.
		try {
			int ret;
			cb.onBeforeApply();
			if ((ret = applyForCert()) != 100) {
				return ret;
			}
			// onAfterApply runs only when the application returned 100; onBeforeApply runs on
			// every attempt.
			cb.onAfterApply();
			return 100;
		} catch (Exception ex) {
			Logger2.logException(TAG, "checkPhoneCert exception", ex);
			return 221;
		}
	}

	public static int applyForCert() {
		String ip = HttpClientFactory.getProxyHost(AppInfo.getContext());
		// The proxy port is always 80. Without a proxy host, SIDSign is given a null proxy.
		HttpHost proxy = ip != null ? new HttpHost(ip,80,"http"):null;
		String appid = AppInfo.getAppId();
		Logger2.debug(TAG, "ip="+AppInfo.getIp()+",port="+AppInfo.getPort()+",appid="+appid);
		int result = MMClientSDK_ForPhone.SIDSign(appid, proxy).getResult();
		Logger2.debug(TAG, "SidSignature result--〉"+result);
		if(result != 0){
			Logger2.warn(TAG,"applyforCert failure: "+result);
			// map the SIDSign result onto the SDK's error codes
			if(result == 2){
				return 215;
			}else if(result == 3){
				return 216;
			}else if(result == 4){
				return 217;
			}else if(result == 5){
				return 218;
			}else if(result == 6){
				return 219;
			}else if(result == 7){
				return 220;
			}
			return 214;
		}else{
			return 100;
		}
	}
	
	
	/**
	 * Only checks for a certificate; a missing one returns 6 and nothing is applied for.
	 */
	public static int verifyPadCert(){
		boolean certExist = MMClientSDK_ForPad.checkSecCert_PAD()==0; // check if cert exists.
		if(certExist){
			return 100;
		}
		return 6;
	}
}
