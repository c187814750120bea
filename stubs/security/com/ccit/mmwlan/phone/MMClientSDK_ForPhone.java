/*
 * Stand-in for the device security SDK on a phone (the real SDK can't be had here). SIDSign
 * makes the certificate when there is none, then signs.
 */
package com.ccit.mmwlan.phone;

import android.content.Context;

import com.ccit.mmwlan.SecureStore;
import com.ccit.mmwlan.vo.SignView;

import org.apache.http.HttpHost;

public class MMClientSDK_ForPhone {
	public static int initialMMSDK(Context context, String param) {
		return SecureStore.init(context);
	}

	public static String getIMSI() {
		return SecureStore.digits("imsi", "460", 15);
	}

	public static String getDeviceID() {
		return SecureStore.digits("deviceid", "", 15);
	}

	public static int checkSecCert() {
		return SecureStore.hasKey() ? 0 : 1;
	}

	public static void DestorySecCert(Context context) {
		SecureStore.destroyKey();
	}

	public static SignView SIDSign(String data, HttpHost proxy) {
		if (!SecureStore.hasKey() && SecureStore.createKey() != 0) {
			return new SignView(3, "key pair failed", null);
		}
		return SecureStore.sign(data);
	}
}
