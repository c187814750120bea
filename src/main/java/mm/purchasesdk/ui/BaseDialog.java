/*
 * Base for the SDK's code-built dialogs. The constructor loads the primary and secondary button
 * images from the class path through UiHelper; a missing or undecodable image leaves that
 * background null. The header and footer are plain text rows sized 4 sp above and below
 * UiHelper.textSize. They read that value when the view is created.
 */
package mm.purchasesdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A dialog of the SDK, built in code: the button backgrounds and the header and footer rows.
 */
public class BaseDialog extends Dialog {
	protected Drawable primaryButtonBackground;
	protected Drawable secondaryButtonBackground;

	public BaseDialog(Context context, int theme) {
		super(context, theme);
		primaryButtonBackground = loadDrawable(context, "mmiap/image/vertical/btn_primary.png");
		secondaryButtonBackground = loadDrawable(context, "mmiap/image/vertical/btn_secondary.png");
	}

	private static Drawable loadDrawable(Context context, String path) {
		Bitmap bm = UiHelper.loadBitmap(context, path);
		return bm == null ? null : new BitmapDrawable(context.getResources(), bm);
	}

	protected View createHeaderView(Context context) {
		TextView header = new TextView(context);
		header.setText("应用内计费");
		header.setTextSize(UiHelper.textSize + 4);
		header.setTextColor(Color.WHITE);
		header.setBackgroundColor(0xFF1565C0);
		header.setGravity(Gravity.CENTER);
		// Padding is in raw pixels, not scaled by density.
		header.setPadding(10, 15, 10, 15);
		return header;
	}

	protected View createFooterView(Context context) {
		TextView footer = new TextView(context);
		footer.setText("安全支付服务");
		footer.setTextSize(UiHelper.textSize - 4);
		footer.setTextColor(-8289919);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(10, 10, 10, 10);
		return footer;
	}
}
