package com.tutk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import appteam.DatabaseManager;

import com.tutk.Const;
import com.tutk.P2PCam264.MainActivity;

/**
 * The TPNS server's address, the values GooglePushUtils sends it, and the notification shown for
 * a GCM push.
 */
public class TPNSManager {

	private static final String TAG = TPNSManager.class.getSimpleName();
	/** TPNS address; GooglePushUtils appends "cmd=..." to it, so it ends with "?". */
	public static String URL = "http://push.example/tpns?";

	/** This phone's id at the TPNS server: its ANDROID_ID. */
	public static String getUDID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** The phone's model, URL-encoded, as GooglePushUtils appends it to the query unencoded. */
	public static String get_model() {
		try {
			return URLEncoder.encode(Build.MODEL, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return Build.MODEL;
		}
	}

	/** True when the device table holds the uid (matched case-insensitively, as Broadcast does). */
	public static boolean foundInDatabase(Context context, String uid) {
		return getNickname(context, uid) != null;
	}

	private static String getNickname(Context context, String uid) {
		if (uid == null)
			return null;
		DatabaseManager manager = new DatabaseManager(context);
		SQLiteDatabase db = manager.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT dev_nickname FROM " + DatabaseManager.TABLE_DEVICE
				+ " WHERE dev_uid = ? COLLATE NOCASE", new String[] { uid });
		String nickname = null;
		if (cursor.moveToFirst())
			nickname = cursor.getString(0) == null ? uid : cursor.getString(0);
		cursor.close();
		db.close();
		return nickname;
	}

	/**
	 * Posts a notification titled with the device's name, showing the alert. Tapping it opens
	 * MainActivity with dev_uid and event_type, as Broadcast does.
	 */
	public static void showNotification(Context context, String from, String dev_uid, String dev_alert,
			String event_type, int notifyId) {
		Log.i(TAG, "showNotification from " + from + " dev_uid = " + dev_uid + " event_type = " + event_type);

		Intent intent = new Intent(context, MainActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("dev_uid", dev_uid);
		bundle.putString("event_type", event_type);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// One request code per device, so each device's notification keeps its own extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, dev_uid.hashCode(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification.Builder(context)
				.setSmallIcon(Const.LOGO_RES)
				.setTicker(dev_alert)
				.setContentTitle(getNickname(context, dev_uid))
				.setContentText(dev_alert)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(contentIntent)
				.setDefaults(Notification.DEFAULT_SOUND)
				.setAutoCancel(true)
				.build();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(dev_uid, notifyId, notification);
	}
}
