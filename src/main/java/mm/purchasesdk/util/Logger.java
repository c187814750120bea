/*
 * Sends level 0 to debug and every other level to error; logException ignores its level.
 */
package mm.purchasesdk.util;

/**
 * Leveled log (0 debug, 1 error) handed on to Logger2.
 */
public class Logger {
	public static void log(int level, String tag, String msg) {
		if (level == 0) {
			Logger2.debug(tag, msg);
		} else {
			Logger2.error(tag, msg);
		}
	}

	public static void logException(int level, String tag, String msg, Throwable e) {
		Logger2.logException(tag, msg, e);
	}
}
