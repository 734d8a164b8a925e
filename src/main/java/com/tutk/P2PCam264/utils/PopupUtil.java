package com.tutk.P2PCam264.utils;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * Shows one popup at a time in the middle of a screen: showInCenter inflates the layout and
 * returns its view for the caller to wire up, dismissPop closes it.
 */
public class PopupUtil {

	private static PopupWindow popupWindow;

	public static View showInCenter(Activity activity, int layoutId, View parent) {
		dismissPop();
		View view = activity.getLayoutInflater().inflate(layoutId, null);
		popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		return view;
	}

	public static void dismissPop() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
			popupWindow = null;
		}
	}
}
