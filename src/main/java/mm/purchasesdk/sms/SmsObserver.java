/*
 * On each change it is notified of, reads the body of the newest inbox message. It sends the first
 * run of 4 to 8 digits to the handler as what 1, with the code as obj. For a body of "123456789"
 * the match is "12345678".
 */
package mm.purchasesdk.sms;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mm.purchasesdk.util.Logger2;

/**
 * Watches the SMS inbox and posts a digit code found in the newest message as message 1.
 */
public class SmsObserver extends ContentObserver {
	private static final Pattern CODE = Pattern.compile("\\d{4,8}");
	private final Handler handler;
	private final Activity activity;

	public SmsObserver(Handler handler, Activity activity) {
		super(handler);
		this.handler = handler;
		this.activity = activity;
	}

	@Override
	public void onChange(boolean selfChange) {
		Cursor cursor = null;
		try {
			cursor = activity.getContentResolver().query(Uri.parse("content://sms/inbox"),
					new String[] { "body" }, null, null, "date desc");
			if (cursor != null && cursor.moveToFirst()) {
				Matcher m = CODE.matcher(cursor.getString(0));
				if (m.find()) {
					handler.obtainMessage(1, m.group()).sendToTarget();
				}
			}
		} catch (RuntimeException e) {
			Logger2.logException("SmsObserver", "sms inbox not readable", e);
		} finally {
			// Closed in every case so the cursor is not leaked.
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
