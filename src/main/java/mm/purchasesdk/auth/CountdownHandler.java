/*
 * Drives a countdown label on a button from handler messages: 30001 shows the seconds left and
 * counts down, while 30002 or a count below zero restores the idle label. setButton must run
 * before any message is handled.
 */
package mm.purchasesdk.auth;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

/**
 * Handler that updates the countdown label on the auth code button
 * and restores the button when the countdown ends.
 */
public class CountdownHandler extends Handler {
	private final String idleLabel = "获取授权码";
	/**
	 * Static, so every instance shares it and each new handler resets it.
	 */
	public static int remainingSeconds = 0;
	private Object callback;
	private Button button;

	public CountdownHandler(int seconds,Object callback) {
		remainingSeconds = seconds;
		this.callback = callback;
	}

	public void setButton(Button button) {
		this.button = button;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (remainingSeconds < 0) {
			resetButton(button);
			return;
		}
		switch (msg.what) {
		case 30001:
			showCountdown(remainingSeconds, button);
			// Starting from 3, messages show 3, 2, 1, 0; the count is then -1, and the next
			// message resets the button.
			remainingSeconds--;
			break;
		case 30002:
			resetButton(button);
			break;
		default:
			break;
		}
	}

	protected void showCountdown(int remainingSeconds, Button button) {
		button.setText(remainingSeconds + "s");
	}

	protected void resetButton(Button button) {
		if(callback instanceof SmsAuthDialog){
			((SmsAuthDialog)callback).enableGetCodeButton();
			((SmsAuthDialog)callback).hideStatus();
		}
		button.setText(idleLabel);
	}
}
