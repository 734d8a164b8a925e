/*
 * Edits one saved device's nickname. onCreate looks in the shared XMMainActivity.DeviceList for
 * the DeviceInfo whose UUID and UID both match the intent extras, and fills the text field from
 * it. The save button trims the text and refuses an empty name with a toast. Otherwise it writes
 * the name into that same shared object and into the device table, then finishes. The back button
 * finishes with RESULT_CANCELED and changes nothing.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import appteam.DatabaseManager;

import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.DeviceInfo;

/**
 * Renames a device (opened from the device screen with dev_uuid and dev_uid). Saving stores the
 * new nickname in the shared DeviceInfo and the device table and returns RESULT_OK; the device
 * screen then reads the name back from the DeviceInfo.
 */
public class RenameDevActivity extends Activity
{
	/**
	 * Stays null when no entry matches; save then stores nothing and still returns RESULT_OK.
	 */
	public DeviceInfo mDevice = null;
	public EditText edt_NickName;
	public ImageButton ibtn_back, ibtn_save;
	public String devUID, devUUID;
	private ImageView imTpnsreg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);

		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.txt_rename_dev));

		imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
		imTpnsreg.setVisibility(View.GONE);

		ibtn_back = (ImageButton) findViewById(R.id.bar_left_btn);
		ibtn_back.setOnClickListener(myOnClickListener);

		ibtn_save = (ImageButton) findViewById(R.id.bar_right_btn);
		ibtn_save.setBackgroundResource(R.drawable.btn_save_switch);
		ibtn_save.setVisibility(View.VISIBLE);
		ibtn_save.setOnClickListener(myOnClickListener);

		setContentView(R.layout.rename_dev);

		edt_NickName = (EditText) findViewById(R.id.edtNickName);

		Bundle bundle = this.getIntent().getExtras();
		devUUID = bundle.getString("dev_uuid");
		devUID = bundle.getString("dev_uid");

		for(DeviceInfo device : XMMainActivity.DeviceList)
		{
			// Both ids must match, ignoring case, and the loop stops at the first device that
			// does.
			if(devUUID.equalsIgnoreCase(device.UUID) && devUID.equalsIgnoreCase(device.UID))
			{
				mDevice = device;
				break;
			}
		}

		if(mDevice != null)
			edt_NickName.setText(mDevice.NickName);
	}

	public View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.bar_left_btn:
					setResult(RESULT_CANCELED);
					finish();
					break;
				case R.id.bar_right_btn:
					String strName = edt_NickName.getText().toString().trim();
					// Trimming comes first, so a name of only spaces such as "   " has length 0
					// and is refused.
					if(strName.length() == 0)
					{
						Toast.makeText(RenameDevActivity.this, R.string.tips_camera_name, Toast.LENGTH_SHORT).show();
						return;
					}
					if(mDevice != null)
					{
						// The shared object is updated in memory as well as in the table, so
						// screens reading DeviceList get the new name without reading the table
						// again.
						mDevice.NickName = strName;
						DatabaseManager dbManager = new DatabaseManager(RenameDevActivity.this);
						// The stored fields other than the name are passed back from mDevice as
						// they are, so the row keeps its account, password, notification, channel
						// and time-sync values.
						dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, strName, "", "", mDevice.View_Account,
								mDevice.View_Password, mDevice.EventNotification, mDevice.ChannelIndex, mDevice.TimeSync);
					}
					setResult(RESULT_OK);
					finish();
					break;
			}
		}
	};
}
