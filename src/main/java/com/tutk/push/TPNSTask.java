package com.tutk.push;

import android.content.Context;
import android.util.Log;

import util.HttpGetTool;

/**
 * Sends one TPNS request built by GooglePushUtils off the main thread: execute(url) or
 * execute(url, uid). The type is 0 register, 1 mapping, 2 delete mapping, 3 sync.
 */
public class TPNSTask extends HttpGetTool {

	private static final String TAG = TPNSTask.class.getSimpleName();
	private static final String[] TYPE_NAMES = { "register", "mapping", "delete mapping", "mapping sync" };
	private final int mType;
	private String mUid;

	public TPNSTask(Context context, int type) {
		super(context, TAG);
		mType = type;
	}

	@Override
	protected String doInBackground(String... params) {
		if (params.length > 1)
			mUid = params[1];
		return super.doInBackground(params);
	}

	@Override
	protected void onPostExecute(String result) {
		Log.i(TAG, TYPE_NAMES[mType] + (mUid == null ? "" : " uid = " + mUid) + " response: " + result);
	}
}
