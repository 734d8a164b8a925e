package com.tutk.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one TPNS request built by GooglePushUtils off the main thread: execute(url) or
 * execute(url, uid). The type is 0 register, 1 mapping, 2 delete mapping, 3 sync.
 */
public class TPNSTask extends AsyncTask<String, Void, String> {

	private static final String TAG = TPNSTask.class.getSimpleName();
	private static final String[] TYPE_NAMES = { "register", "mapping", "delete mapping", "mapping sync" };
	private final int mType;
	private String mUid;

	public TPNSTask(Context context, int type) {
		mType = type;
	}

	@Override
	protected String doInBackground(String... params) {
		if (params.length > 1)
			mUid = params[1];
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(params[0]).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while (in != null && (n = in.read(buf)) > 0)
				bos.write(buf, 0, n);
			return bos.toString("UTF-8");
		} catch (Exception e) {
			Log.e(TAG, TYPE_NAMES[mType] + " failed: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, TYPE_NAMES[mType] + (mUid == null ? "" : " uid = " + mUid) + " response: " + result);
	}
}
