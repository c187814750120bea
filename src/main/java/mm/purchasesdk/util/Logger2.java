/*
 * Writes the SDK's log lines through android.util.Log. String.valueOf logs a null message as the
 * text null, and init writes one start line under the Logger2 tag.
 */
package mm.purchasesdk.util;

import android.util.Log;

/**
 * The SDK's log, over android.util.Log.
 */
public class Logger2 {
	public static void init() {
		Log.i("Logger2", "purchase sdk log started");
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void logException(String tag, String msg, Throwable e) {
		Log.e(tag, String.valueOf(msg), e);
	}
}
