/*
 * Stores and reads the push settings in one private shared preferences file named "Agza": the
 * notification server URI, the connection host and port, the user name and password, the app id,
 * device id and language, and a topic token. Every method opens the file through getPrefs, so all
 * of them share one store and one mode. Writers call commit, which returns only after the change
 * is written. Readers fall back to DefaultConfig for the URI, host and port. They return an empty
 * string for app id, device id and language, and null for credentials and the token.
 */
package com.tutk.agza;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

final class AgzaPrefs {

	static final void saveKpnsUri(Context context, String kpnsUri){

		// Every save follows the same pattern: one editor, then commit, so the values written
		// together appear together.
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("kpns_uri", kpnsUri);
		editor.commit();
	}

	static final void saveHostPort(Context context, String host, int port) {

		SharedPreferences.Editor editor = getPrefs(context).edit();
		// Host and port go in one commit, so hasHostPort never sees one saved without the other.
		editor.putString("host", host);
		editor.putInt("port", port);
		editor.commit();
	}

	static final void saveCredentials(Context context, String username, String password) {

		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.commit();
	}	

	/**
	 * AgzaPushUtil.registerAgza calls this, and ServiceEventReceiver reads the values back when
	 * the service reports that it has started.
	 */
	static final void saveAppInfo(Context context, String appID, String udid, String language) {

		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("app_id", appID);		
		editor.putString("udid", udid);
		editor.putString("language", language);
		editor.commit();
	}	

	static final void saveTopicToken(Context context, String topicToken) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("topic_token", topicToken);
		editor.commit();
	}

	static final String getAppId(Context context) {
		// Absent keys give an empty string, not null, so callers that test only for null go ahead
		// with an empty id.
		return getPrefs(context).getString("app_id", "");
	}
	
	static final String getUdid(Context context) {
		return getPrefs(context).getString("udid", "");
	}
	
	static final String getHost(Context context) {

		// Without a saved value, the DefaultConfig host and port apply, for example port 1883.
		return getPrefs(context).getString("host", DefaultConfig.host);
	}

	static final int getPort(Context context) {

		return getPrefs(context).getInt("port", DefaultConfig.port);
	}

	static final String getLanguage(Context context) {

		return getPrefs(context).getString("language", "");
	}
	
	static final String getKpnsUri(Context context) {

		return getPrefs(context).getString("kpns_uri", DefaultConfig.kpnsUri);
	}	
	

	/**
	 * Only checks that the keys exist, so a saved empty host or port 0 still counts as present.
	 */
	static final boolean hasHostPort(Context context) {

		SharedPreferences sharedPrefs = getPrefs(context);
		return sharedPrefs.contains("host") &&
				sharedPrefs.contains("port");
	} 	

	static final boolean hasCredentials(Context context) {

		SharedPreferences sharedPrefs = getPrefs(context);
		return sharedPrefs.contains("username") &&
				sharedPrefs.contains("password");
	} 	

	static final String getUsername(Context context) {

		// The null default, unlike the empty one for app id, lets callers tell a missing
		// credential from a saved empty one.
		return getPrefs(context).getString("username", null);
	}

	static final String getPassword(Context context) {

		return getPrefs(context).getString("password", null);
	}

	static final String getTopicToken(Context context) {
		SharedPreferences sharedPrefs = getPrefs(context);
		return sharedPrefs.getString("topic_token", null);
	}

	private static SharedPreferences getPrefs(Context context) {
		int flag;
		// At Honeycomb (API 11) and below only MODE_PRIVATE is passed. Above it,
		// MODE_MULTI_PROCESS makes the file be reread, so changes written by another process of
		// the app are seen.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
			flag = Context.MODE_PRIVATE;
		} else {
			flag = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
		}
		return context.getSharedPreferences("Agza", flag);
	}	
}
