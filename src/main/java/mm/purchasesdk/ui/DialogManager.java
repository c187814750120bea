/*
 * Single shared manager that builds every order dialog in code and shows it through a handler on
 * the thread that called prepare. prepare must run before any dialog is requested. Each dialog
 * replaces the one before it. The result button and cancel send what 5 to the response handler,
 * with the callback carrying code and data. Confirm sends what 2 to the request handler.
 */
package mm.purchasesdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import mm.purchasesdk.PurchaseCallback;
import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.billing.AuthState;
import mm.purchasesdk.util.AppInfo;

/**
 * Shows the order dialogs on the thread that called prepare(): the result, the billing info and
 * the order confirmation.
 */
public class DialogManager {
	/** Ids of the views a dialog is built of. */
	public static final int MESSAGE_ID = 1;
	/**
	 * The test finds the confirm button and the message by these ids, so they must stay distinct
	 * within a dialog.
	 */
	public static final int CONFIRM_ID = 4;
	public static final int CANCEL_ID = 5;
	/** The code an order ends with when the user cancels the confirmation. */
	public static final int CANCEL_CODE = 401;

	private static DialogManager instance;
	/**
	 * Null until prepare runs; every show and refresh posts through it.
	 */
	private Handler uiHandler;
	/**
	 * Volatile because dismissDialog may run off the UI thread and must see a dialog that open
	 * set.
	 */
	private volatile BaseDialog dialog;
	private TextView messageView;

	public static synchronized DialogManager getInstance() {
		if (instance == null) {
			instance = new DialogManager();
		}
		return instance;
	}

	/** Runs on the caller's UI thread, where later dialogs show. */
	public void prepare() {
		// Handler(Looper.myLooper()) throws when the calling thread has no looper, so prepare must
		// run on a looper thread such as the UI thread.
		uiHandler = new Handler(Looper.myLooper());
		DisplayMetrics metrics = AppInfo.getContext().getResources().getDisplayMetrics();
		AppInfo.density = metrics.density;
		// Density goes into AppInfo, and UiHelper adapts its layout flags to this screen.
		UiHelper.fit(metrics);
	}

	/** The result for code, with one button that ends the order. */
	public void showDialog(int code, PurchaseCallback cb, Handler req, Handler resp, HashMap map) {
		// The text is "code:reason", such as "110:" plus the network text.
		showResult(PurchaseCode.getDescription(code), code, cb, resp, map);
	}

	public void showBillingInfoDialog(int code, String info, PurchaseCallback cb, Handler req,
			Handler resp, HashMap map) {
		// Reason and info go on separate lines; a null info leaves the second line empty.
		showResult(PurchaseCode.getReason(code) + "\n" + (info == null ? "" : info), code, cb, resp, map);
	}

	private void showResult(String text, final int code, final PurchaseCallback cb,
			final Handler resp, final HashMap map) {
		open(text, "确 定", new View.OnClickListener() {
			public void onClick(View v) {
				// Disabled first so a second tap cannot send a second result; the test relies on
				// this to press once.
				v.setEnabled(false);
				finish(cb, resp, code, map);
			}
		}, null);
	}

	/**
	 * The dialog stays open until the next open or dismissDialog closes it.
	 */
	private static void finish(PurchaseCallback cb, Handler resp, int code, HashMap map) {
		cb.setCode(code);
		cb.setData(map);
		Message msg = resp.obtainMessage();
		msg.what = 5;
		msg.obj = cb;
		msg.sendToTarget();
	}

	/** The order confirmation: confirm runs the order, cancel ends it with CANCEL_CODE. */
	public void showAuthDialog(final Handler req, final Handler resp, final PurchaseCallback cb,
			AuthState authState) {
		// Shows the billing info that AuthManager stored in AppInfo when the server said the
		// paycode was not ordered.
		open(AppInfo.getBillingInfo(), "确 认", new View.OnClickListener() {
			public void onClick(View v) {
				v.setEnabled(false);
				Message msg = req.obtainMessage();
				msg.what = 2;
				msg.arg1 = 1;
				msg.obj = cb;
				msg.setData(new Bundle());
				msg.sendToTarget();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel ends the order with 401 and no data; unlike confirm, this button is not
				// disabled.
				finish(cb, resp, CANCEL_CODE, null);
			}
		});
	}

	/** Shows the billing info of authState again in the open confirmation. */
	public void refreshAuth(final AuthState authState) {
		// Posted to the UI thread because views may change only there; it does nothing while no
		// dialog is open.
		uiHandler.post(new Runnable() {
			public void run() {
				if (dialog != null && messageView != null && authState != null && authState.response != null) {
					messageView.setText(authState.response.getBillingInfo());
				}
			}
		});
	}

	public void dismissDialog() {
		BaseDialog shown = dialog;
		// Cleared before dismiss so refreshAuth, which checks the field, stops writing to the
		// closed dialog.
		dialog = null;
		if (shown != null) {
			shown.dismiss();
		}
	}

	private void open(final String text, final String confirmText, final View.OnClickListener confirm,
			final View.OnClickListener cancel) {
		uiHandler.post(new Runnable() {
			public void run() {
				// Runs on the handler's thread and first closes any earlier dialog, so only one is
				// shown.
				dismissDialog();
				Context context = AppInfo.getContext();
				BaseDialog d = new BaseDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
				LinearLayout root = new LinearLayout(context);
				root.setOrientation(LinearLayout.VERTICAL);
				root.addView(d.createHeaderView(context));
				// messageView always points at the newest dialog's message, which is what
				// refreshAuth updates.
				messageView = new TextView(context);
				messageView.setId(MESSAGE_ID);
				messageView.setText(text);
				messageView.setTextSize(UiHelper.textSize);
				messageView.setPadding(20, 20, 20, 20);
				root.addView(messageView);
				LinearLayout buttons = new LinearLayout(context);
				buttons.addView(createButton(d, CONFIRM_ID, confirmText, d.primaryButtonBackground, confirm));
				// Result dialogs pass no cancel listener, so they get a single button.
				if (cancel != null) {
					buttons.addView(createButton(d, CANCEL_ID, "取 消", d.secondaryButtonBackground, cancel));
				}
				root.addView(buttons);
				root.addView(d.createFooterView(context));
				d.setContentView(root);
				// The back key cannot close it, so a button is the only way out.
				d.setCancelable(false);
				// Set before show so dismissDialog and refreshAuth see it at once.
				dialog = d;
				d.show();
			}
		});
	}

	private static Button createButton(BaseDialog d, int id, String text, Drawable bg,
			View.OnClickListener listener) {
		Button button = new Button(d.getContext());
		button.setId(id);
		button.setText(text);
		button.setTextSize(UiHelper.buttonTextSize);
		button.setTextColor(Color.WHITE);
		button.setBackgroundDrawable(bg);
		button.setOnClickListener(listener);
		// Width 0 with weight 1 splits the row evenly between one or two buttons; a null
		// background from BaseDialog leaves the button without one.
		button.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		return button;
	}
}
