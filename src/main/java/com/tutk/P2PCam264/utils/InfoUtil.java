package com.tutk.P2PCam264.utils;

import android.content.Context;

/**
 * The signed-in user's information (such as "pid"), kept in the "info" preferences.
 */
public class InfoUtil {

	public static String getString(Context context, String key) {
		return context.getSharedPreferences("info", Context.MODE_PRIVATE).getString(key, "");
	}
}
