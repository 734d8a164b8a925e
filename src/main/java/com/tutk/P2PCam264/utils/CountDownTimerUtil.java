package com.tutk.P2PCam264.utils;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * Counts down on the "get verification code" button: the button is disabled and shows the
 * seconds left while it counts, and is enabled again with its own text at the end.
 */
public class CountDownTimerUtil {

	private final Button button;
	private CharSequence text;
	private final CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			button.setText(millisUntilFinished / 1000 + "s");
		}

		@Override
		public void onFinish() {
			button.setText(text);
			button.setEnabled(true);
		}
	};

	public CountDownTimerUtil(Button button) {
		this.button = button;
	}

	public void start() {
		if (button.isEnabled())
			text = button.getText();
		button.setEnabled(false);
		timer.start();
	}
}
