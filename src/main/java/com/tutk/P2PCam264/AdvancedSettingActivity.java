package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.MyCamera;

/**
 * A device's advanced settings (opened from the device screen with dev_uuid and dev_uid): changes
 * the device's view password (security code) on the camera. The camera's success reply returns
 * RESULT_OK with change_password, new_password and need_reconnect; leaving otherwise returns
 * RESULT_CANCELED. Both carry an Intent, as the device screen reads its extras.
 */
public class AdvancedSettingActivity extends Activity implements IRegisterIOTCListener
{
	public MyCamera mCamera = null;
	public EditText edt_OldPasswd, edt_NewPasswd, edt_ConfirmPasswd;
	public ImageButton ibtn_back, ibtn_save;
	public String devUID, devUUID;
	public String str_NewPasswd;
	private ImageView imTpnsreg = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);

		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.txt_advanced_setting));

		imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
		imTpnsreg.setVisibility(View.GONE);

		ibtn_back = (ImageButton) findViewById(R.id.bar_left_btn);
		ibtn_back.setOnClickListener(myOnClickListener);

		ibtn_save = (ImageButton) findViewById(R.id.bar_right_btn);
		ibtn_save.setBackgroundResource(R.drawable.btn_save_switch);
		ibtn_save.setVisibility(View.VISIBLE);
		ibtn_save.setOnClickListener(myOnClickListener);

		setContentView(R.layout.advanced_setting);

		edt_OldPasswd = (EditText) findViewById(R.id.edtOldSecurityCode);
		edt_NewPasswd = (EditText) findViewById(R.id.edtNewSecurityCode);
		edt_ConfirmPasswd = (EditText) findViewById(R.id.edtConfirmSecurityCode);

		Bundle bundle = this.getIntent().getExtras();
		devUUID = bundle.getString("dev_uuid");
		devUID = bundle.getString("dev_uid");

		for(MyCamera camera : XMMainActivity.CameraList)
		{
			if(devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID()))
			{
				mCamera = camera;
				mCamera.registerIOTCListener(this);
				break;
			}
		}
	}

	public View.OnClickListener myOnClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.bar_left_btn:
					quit();
					break;
				case R.id.bar_right_btn:
					String str_OldPasswd = edt_OldPasswd.getText().toString().trim();
					String str_ConfirmPasswd = edt_ConfirmPasswd.getText().toString().trim();
					str_NewPasswd = edt_NewPasswd.getText().toString().trim();

					if(str_NewPasswd.equalsIgnoreCase("") || str_ConfirmPasswd.equalsIgnoreCase("") || str_OldPasswd.equalsIgnoreCase("")) {
						Toast.makeText(AdvancedSettingActivity.this, R.string.tips_dev_security_code, Toast.LENGTH_SHORT).show();
						return;
					}

					if(!str_ConfirmPasswd.equalsIgnoreCase(str_NewPasswd)) {
						Toast.makeText(AdvancedSettingActivity.this, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
						return;
					}

					if(str_NewPasswd.length() < 6 || str_NewPasswd.length() > 12) {
						Toast.makeText(AdvancedSettingActivity.this, R.string.tips_new_passwords_length_illegal, Toast.LENGTH_SHORT).show();
						return;
					}

					if(mCamera != null && mCamera.isChannelConnected(0))
						mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ,
								AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(str_OldPasswd, str_NewPasswd));
					else
						Toast.makeText(AdvancedSettingActivity.this, R.string.txt_dev_not_connect, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			quit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit()
	{
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(mCamera != null)
			mCamera.unregisterIOTCListener(this);
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			byte[] data = msg.getData().getByteArray("data");
			if(msg.what == AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP && data != null && data.length >= 4)
			{
				// The reply carries a little-endian int result; 0 means the device took the new code.
				if(Packet.byteArrayToInt_Little(data, 0) == 0)
				{
					Bundle extras = new Bundle();
					extras.putBoolean("change_password", true);
					extras.putString("new_password", str_NewPasswd);
					extras.putBoolean("need_reconnect", true);
					Intent intent = new Intent();
					intent.putExtras(extras);
					setResult(RESULT_OK, intent);
					finish();
				}
				else
					Toast.makeText(AdvancedSettingActivity.this, R.string.tips_wifi_wrongpassword, Toast.LENGTH_SHORT).show();
			}
			super.handleMessage(msg);
		}
	};

	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {}
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	public void receiveSessionInfo(Camera camera, int resultCode) {}
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {}

	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data)
	{
		if(mCamera == camera)
		{
			Bundle bd = new Bundle();
			bd.putByteArray("data", data);
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}
}
