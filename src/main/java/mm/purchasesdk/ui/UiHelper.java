/*
 * Static layout settings shared by the dialogs, plus class path image loading. fit adapts two
 * settings to the screen and reset restores their defaults; textSize and buttonTextSize are
 * changed by neither.
 */
package mm.purchasesdk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

/**
 * Images and sizes of the SDK's dialogs.
 */
public class UiHelper {
	public static boolean useScrollLayout = false;
	public static int textSize = 16;
	public static int rowTopMargin = 10;
	public static int buttonTextSize = 18;

	/** A classpath image, found as FileLicenseRepository.readResourceFile finds files, or null. */
	public static Bitmap loadBitmap(Context context, String path) {
		InputStream in = context.getClass().getClassLoader().getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			// decodeStream returns null for data it cannot decode, so callers get null for a
			// missing image and a bad one alike.
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to read
			}
		}
	}

	/** Fits the sizes to the screen: a landscape screen scrolls. */
	static void fit(DisplayMetrics metrics) {
		// Landscape means strictly wider than tall; a square screen does not scroll.
		useScrollLayout = metrics.widthPixels > metrics.heightPixels;
		// Truncated toward zero: density 1.5 gives 15, and 2.75 gives 27.
		rowTopMargin = (int) (10 * metrics.density);
	}

	public static void reset() {
		useScrollLayout = false;
		rowTopMargin = 10;
	}
}
