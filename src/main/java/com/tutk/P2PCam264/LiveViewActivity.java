package com.tutk.P2PCam264;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LiveViewActivity {

	/**
	 * The current local time as the visit records store it, e.g. "2018-10-17 08:30:00".
	 */
	public static String getTimeStamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
}
