/*
 * Lets the user change a device's unlock password over the camera connection. onCreate finds the
 * matching DeviceInfo and MyCamera in XMMainActivity's shared lists and registers as the camera's
 * listener. The save button checks the three fields, shows a progress prompt, sends the request
 * and starts a ten-second timeout. Replies arrive through receiveIOCtrlData and are posted to the
 * handler. The bSetting flag decides whether the reply or the timeout closes the prompt, and the
 * listener is unregistered when the screen is left.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import appteam.XM_AVIOCTRLDEFs;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.dialog.custom_Dialog_prompt;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;

public class ChangDevPasswdActivity extends Activity implements IRegisterIOTCListener
{
	public MyCamera mCamera = null;
	public DeviceInfo mDevice = null;
	/**
	 * True while a save request is waiting. The handler reply and the delayed timeout runnable
	 * both check it, so whichever clears it first acts and the other does nothing.
	 */
	public boolean bSetting = false;
	public EditText edt_oldPasswd, edt_NewPasswd, edt_ConfirmPasswd;
	public TextView tv_oldPasswd, tv_NewPasswd, tv_ConfirmPasswd, tv_title;
	public ImageButton ibtn_back, ibtn_save;
	public String devUID, devUUID;
	public String str_OldPasswd, str_NewPasswd, str_ConfirmPasswd;
	private ImageView imTpnsreg = null;
	public custom_Dialog_prompt mProcessbar = null;
	/**
	 * Channel the request is sent on; nothing here changes it, so it stays 0.
	 */
	public int mSelectChannel = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar); 
        
        TextView tv = (TextView) findViewById(R.id.bar_text);
        tv.setText(getText(R.string.dialog_chang_unlock_passwd));
        
        imTpnsreg = (ImageView) findViewById(R.id.imTpnsreg);
        imTpnsreg.setVisibility(View.GONE);
        
        ibtn_back = (ImageButton) findViewById(R.id.bar_left_btn);
		ibtn_back.setOnClickListener(myOnClickListener);
        
		ibtn_save = (ImageButton) findViewById(R.id.bar_right_btn);
		ibtn_save.setBackgroundResource(R.drawable.btn_save_switch);
		ibtn_save.setVisibility(View.VISIBLE);
		ibtn_save.setOnClickListener(myOnClickListener);
		
		setContentView(R.layout.chang_dev_pwd);
		
		edt_oldPasswd = (EditText)findViewById(R.id.edtOldPassword);
		// text class, short-message variation, auto-correct and multi-line flags
		edt_oldPasswd.setInputType(163905);
		edt_oldPasswd.setTransformationMethod(PasswordTransformationMethod.getInstance());
		// The old password field starts filled in, so the empty check only trips for it if the
		// user clears it.
		edt_oldPasswd.setText("000000");
		
		tv_title = (TextView)findViewById(R.id.tv_title);
		
		edt_NewPasswd = (EditText)findViewById(R.id.edtNewPassword);
		edt_ConfirmPasswd = (EditText)findViewById(R.id.edtConfirmPassword);
		
		Bundle bundle = this.getIntent().getExtras();
		devUUID = bundle.getString("dev_uuid");
		devUID = bundle.getString("dev_uid");
		
		// A device matches only when both UUID and UID are equal, ignoring case; with no match
		// mDevice stays null.
		for(DeviceInfo device : XMMainActivity.DeviceList)
		{
			if(devUUID.equalsIgnoreCase(device.UUID))
			{
				if(devUID.equalsIgnoreCase(device.UID))
				{
					mDevice = device;
					break;
				}
			}
		}
		
		// The camera is matched on the same two keys, and registering here is what lets
		// receiveIOCtrlData receive replies. If no camera matches, mCamera stays null and a save
		// can never send anything.
		for(MyCamera camera : XMMainActivity.CameraList)
		{
			if(devUUID.equalsIgnoreCase(camera.getUUID()))
			{
				if(devUID.equalsIgnoreCase(camera.getUID()))
				{
					mCamera = camera;
					mCamera.registerIOTCListener(this);
					break;
				}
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
	            	// The prompt is built before the fields are checked, but it is shown only
	            	// after every check passes.
	            	mProcessbar = new custom_Dialog_prompt(ChangDevPasswdActivity.this, ChangDevPasswdActivity.this.getText(R.string.dialog_setting_unlock_passwd), 0L, true);
	            	bSetting = true;
	            	str_OldPasswd = edt_oldPasswd.getText().toString().trim();
					str_NewPasswd = edt_NewPasswd.getText().toString().trim();
					str_ConfirmPasswd = edt_ConfirmPasswd.getText().toString().trim();
					
					// Values are already trimmed, so a field holding only spaces counts as empty.
					if(str_NewPasswd.equalsIgnoreCase("") || str_ConfirmPasswd.equalsIgnoreCase("") || str_OldPasswd.equalsIgnoreCase("")) {
						Toast.makeText(ChangDevPasswdActivity.this, R.string.tips_dev_security_code, Toast.LENGTH_SHORT).show();
						return ;
					}
					
					// The confirmation must match the new password exactly, letter case included.
					if(!str_ConfirmPasswd.equals(str_NewPasswd)) {
						Toast.makeText(ChangDevPasswdActivity.this, R.string.tips_new_passwords_do_not_match, Toast.LENGTH_SHORT).show();
						return ;
					}
					
					// The bounds are inclusive: 6 to 12 characters pass, while 5 or 13 are
					// rejected.
					if(str_NewPasswd.length() < 6 || str_NewPasswd.length() > 12) {
						Toast.makeText(ChangDevPasswdActivity.this, ChangDevPasswdActivity.this.getText(R.string.tips_new_passwords_length_illegal).toString(), Toast.LENGTH_SHORT).show();
						return ;
					}
					
					mProcessbar.show();
					// If there is no camera or channel 0 is not connected, nothing is sent but the
					// prompt is still shown, so only the timeout below can close it, with the
					// no-response toast.
					if (mCamera != null && mCamera.isChannelConnected(0)) {
						mCamera.sendIOCtrl(mSelectChannel, 1816, XM_AVIOCTRLDEFs.SMsgAVIoctrlSetUnlockPasswdReq.parseContent(str_OldPasswd, str_NewPasswd));
					}

					// After 10000 ms, if bSetting is still true because no 1817 reply was handled,
					// this closes the prompt and reports that the device did not respond.
					handler.postDelayed(new Runnable() {
						@Override
						public void run()
						{
							if(bSetting ==  true) {
								bSetting = false;
								mProcessbar.dismiss();
								Toast.makeText(ChangDevPasswdActivity.this, R.string.txt_device_no_response, Toast.LENGTH_SHORT).show();
							}
						}
					},10000L);
					break;
            }
		}
	};
	
	/**
	 * Unregisters before finishing so later replies no longer reach this activity.
	 */
	private void quit()
	{
		if(mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
		ChangDevPasswdActivity.this.finish();
	}
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there;
	 * msg.what carries the IO control type that receiveIOCtrlData forwarded.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bd = msg.getData();
			byte[] data = bd.getByteArray("data");
			bd.getString("requestDevice");
			switch (msg.what) {
				case 1817: {
					// Reads the first four bytes of the reply as a little-endian int. Zero is
					// treated as success, and any other value shows the wrong-password toast.
					int result = Packet.byteArrayToInt_Little(data, 0);
					
					mProcessbar.dismiss();
					// Clearing bSetting here disarms the pending timeout runnable, so it will not
					// show a second message.
					bSetting = false;
					if(result == 0)
					{
						AlertDialog.Builder mBuilder = new AlertDialog.Builder(ChangDevPasswdActivity.this);
						mBuilder.setTitle(R.string.txt_tips);
						mBuilder.setMessage(R.string.tips_modify_security_code_ok);
						// Pressing OK leaves the screen through quit, which also unregisters the
						// listener.
						mBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                        	ChangDevPasswdActivity.this.quit();
	                        }
	                    });
						AlertDialog dlg = mBuilder.create();
				    	dlg.show();
					}
					else {
						Toast.makeText(ChangDevPasswdActivity.this, R.string.tips_wifi_wrongpassword,
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
				default:
				break;
					
			}
			super.handleMessage(msg);
		}
	};
	
	public void receiveFrameData(final Camera camera, int sessionChannel, Bitmap bmp) {}
	public void receiveFrameInfo(final Camera camera, int sessionChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
	public void receiveSessionInfo(final Camera camera, int resultCode) {}
	/**
	 * Forwards only data from this activity's camera. Channel and payload go into a Bundle and are
	 * posted to the handler, so dialogs and toasts are created on the handler's thread.
	 */
	public void receiveIOCtrlData(Camera camera, int sessionChannel, int avIOCtrlMsgType, byte[] data)
	{
		if(mCamera == camera)
		{
			Bundle bd = new Bundle();
			bd.putInt("sessionChannel", sessionChannel);
			bd.putByteArray("data", data);
			
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bd);
			handler.sendMessage(msg);
		}
	}
	public void receiveChannelInfo(Camera camera, int sessionChannel, int resultCode) {}
	public void receiveFrameDataForMediaCodec(Camera camera, int sessionChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key calls quit and still passes the event on to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			quit();
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Also unregisters when the activity is destroyed without going through quit.
		if(mCamera != null) {
			mCamera.unregisterIOTCListener(this);
		}
	}

}
