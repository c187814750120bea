/*
 * Returns the ANDROID_ID secure setting through the context AppInfo holds, so setContext must be
 * called first.
 */
package mm.purchasesdk.util;

import android.provider.Settings;

/**
 * The device's ANDROID_ID, read through AppInfo's context.
 */
public class DeviceIdentifier {
	public static String getIdentifier() {
		return Settings.Secure.getString(AppInfo.getContext().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
}
