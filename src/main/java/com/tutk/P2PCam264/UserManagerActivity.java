/*
 * Builds a screen with a custom title bar whose back button closes it, then asks the cloud for the
 * device's users through ConnectUtil. When the reply arrives on the main thread, its "data" array
 * goes to a UserAdapter on the list. A reply whose "result" is not 1 shows its "reason" in a short
 * toast instead.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.adapter.UserAdapter;
import com.tutk.P2PCam264.utils.ConnectUtil;
import com.tutk.P2PCam264.utils.OnRequestListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Lists the users that the cloud holds for a device (extra "deviceUid"): one row each with the
 * user's name and role (administrator or user).
 */
public class UserManagerActivity extends Activity {

	private ListView lvUserList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar is a custom action bar view, so the default title is replaced by titlebar,
		// its text is set here and its imTpnsreg icon is hidden.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getString(R.string.txt_user_manager));
		ImageView imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
		imTpnsreg.setVisibility(View.GONE);
		ImageButton back_btn = (ImageButton) findViewById(R.id.bar_left_btn);
		back_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		setContentView(R.layout.activity_user_manager);
		lvUserList = (ListView) findViewById(R.id.lv_user_list);
		getUserList(getIntent().getStringExtra("deviceUid"));
	}

	private void getUserList(String deviceUid) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", "DeviceHandler");
		params.put("action", "userList");
		Map<String, String> data = new HashMap<String, String>();
		// The device uid goes out as "devicePid", wrapped as a JSON object under "data" next to
		// the "type" and "action" routing fields.
		data.put("devicePid", deviceUid);
		params.put("data", new org.json.JSONObject(data));
		ConnectUtil.request("/smart/device/userList", params, new OnRequestListener() {
			@Override
			public void onRequestSuccess(String result) {
				Log.i("deviceUserList", result);
				JSONObject json = JSONObject.parseObject(result);
				// getIntValue gives 0 when "result" is missing, so such a reply takes the toast
				// branch.
				if (json.getIntValue("result") == 1) {
					lvUserList.setAdapter(new UserAdapter(UserManagerActivity.this, json.getJSONArray("data")));
				} else {
					Toast.makeText(UserManagerActivity.this, json.getString("reason"), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
