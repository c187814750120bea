/*
 * Stand-in for the device security SDK on a pad (the real SDK can't be had here). The
 * certificate is granted after an SMS code; since no SMS can be sent here, the code is logged.
 */
package com.ccit.mmwlan;

import android.content.Context;
import android.util.Log;

import com.ccit.mmwlan.vo.SignView;

public class MMClientSDK_ForPad {
	private static String pendingCode;

	public static int initialMMSDK(Context context, String param) {
		return SecureStore.init(context);
	}

	public static String getIMSI_PAD() {
		return SecureStore.digits("imsi", "460", 15);
	}

	public static String getDeviceID_PAD() {
		return SecureStore.digits("deviceid", "", 15);
	}

	public static int checkSecCert_PAD() {
		return SecureStore.hasKey() ? 0 : 1;
	}

	public static void DestorySecCert(Context context) {
		SecureStore.destroyKey();
	}

	/**
	 * With a phone and no code: issues an SMS code (0). With a code: grants the certificate when
	 * it is the issued one (0), else 4. With neither: signs param.
	 */
	public static synchronized SignView sidSign_PAD(String param, String device, String phone, String code) {
		if (code != null) {
			if (!code.equals(pendingCode)) {
				return new SignView(4, "wrong code", null);
			}
			pendingCode = null;
			int result = SecureStore.createKey();
			return new SignView(result == 0 ? 0 : 5, "", null);
		}
		if (phone != null) {
			pendingCode = SecureStore.newCode();
			Log.i("MMClientSDK_ForPad", "SMS code for " + phone + " (" + device + "): " + pendingCode);
			return new SignView(0, "", null);
		}
		return SecureStore.sign(param);
	}
}
