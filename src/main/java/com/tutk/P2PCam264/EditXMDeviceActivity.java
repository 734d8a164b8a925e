/*
 * Drives the settings screen for one paired camera. It finds the DeviceInfo and MyCamera that
 * match the dev_uuid and dev_uid extras in XMMainActivity's static lists and registers itself for
 * that camera's callbacks. Camera callbacks are repackaged as Messages for handler, whose single
 * switch on msg.what updates views and the shared DeviceInfo from both connection states and
 * IO-control replies. Clicks send IO-control requests, open sub-screens or reconnect, and leaving
 * through back validates the name and password and saves changes. A firmware check chains a
 * device-info request, the checkVersion HTTP lookup and the messVersion dialog, which may start an
 * upgrade.
 */
package com.tutk.P2PCam264;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import appteam.DatabaseManager;
import appteam.XM_AVIOCTRLDEFs;

import com.tutk.DeviceResult;
import com.tutk.FastJsonUtil;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterConnectListener;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.IOTC.Packet;
import com.tutk.Logger.Glog;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.P2PCam264.ui.EventLIstActivity;
import com.tutk.P2PCam264.utils.ConnectUtil;
import com.tutk.P2PCam264.utils.InfoUtil;
import com.tutk.P2PCam264.utils.OnRequestListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the camera and connection listener interfaces so that one activity instance receives
 * session, channel, IO-control, SID and AV-index callbacks for the selected camera.
 */
@SuppressLint("HandlerLeak")
@SuppressWarnings("unused")
public class EditXMDeviceActivity extends Activity implements IRegisterIOTCListener,
															OnClickListener,
															IRegisterConnectListener
{
	/**
	 * Set in onCreate from the entries whose UUID and UID both match the intent. Click and message
	 * paths use them directly, so callers must pass ids that are present in XMMainActivity's
	 * lists.
	 */
	private MyCamera mCamera = null;
	private DeviceInfo mDevice = null;
	
	private final String TAG = "EditDeviceActivity";
	
	private FrameLayout	layout_progress;
	
	private LinearLayout linReconnect;
	private LinearLayout linRenameDev;
	private LinearLayout linEditDev;
	private LinearLayout linViewEvent;
	private LinearLayout linAblum;
	private LinearLayout linUnlockPwd;
	private LinearLayout linDelDev;
	private LinearLayout linBdoorSw;
	private LinearLayout linLdoorSw;
	private LinearLayout linDevUnlockPasswd;
	private LinearLayout linChangeUnlockPwd;
	private LinearLayout layout_about;
	private LinearLayout layout_push_tone;
	
	private ImageButton ibtn_Back;
	private ImageButton ibtn_edit_name;
	private ImageButton ibtn_b_sw;
	private ImageButton ibtn_l_sw;
	private ImageButton ibtn_DevUnlockPasswd;
	
	private TextView tv_dev_name;
	private TextView tv_DevStatus;
	private EditText edt_dev_pwd;
	private ImageView imTpnsreg;
	private LinearLayout llUserManager;
	public LinearLayout linCheckUpdate;
	
	/**
	 * This one Intent and Bundle are reused by several click cases. Keys put by one click stay in
	 * extras for later ones, while the album, about and tone cases replace intent with a fresh
	 * one.
	 */
	private Bundle extras;
	private Intent intent;
	
	/**
	 * Local on/off state of the two door switches. It is seeded from the door-list reply (case
	 * 1809) and flipped by each tap on ibtn_b_sw or ibtn_l_sw.
	 */
	private boolean bBdoorSwStatus = false;
	private boolean bLdoorSwStatus = false;
	/**
	 * Unlock-password switch state, 0 or 1. It is read from the 1813 reply, flipped optimistically
	 * by ibtn_pwd, and copied into mDevice.nEnable only when a 1815 reply reports result 0.
	 */
	private int nEnable = 0;
	/**
	 * Parsed from the 1809 door-list reply: an entry count, then an enable byte and a
	 * little-endian time for up to two doors.
	 */
	private int nCount = 0;
	private byte bEnable1 = 0;
	private byte bEnable2 = 0;
	private int nTime1 = 0;
	private int nTime2 = 0;
	/**
	 * Set from the advanced-settings result. When true, quit(true) also shows a success toast and
	 * returns result code 1 instead of finishing silently.
	 */
	public boolean mIsModifyAdvancedSettingAndNeedReconnect = false;
	
	/**
	 * Request codes that onActivityResult tells apart. Rename (0) and advanced (100) have handlers
	 * there, and change-password (5) is only used when starting the activity.
	 */
	private final static int REQUEST_CODE_CAMERA_EDIT = 2;
	private final static int REQUEST_CODE_CAMERA_RENAME_DEV = 0;
	/**
	 * Result code returned to the caller once a firmware upgrade has been started from the
	 * messVersion dialog.
	 */
	public final static int RESULT_CODE_XMMAINED = 99;
	
	private final static int REQUEST_CODE_CHANGE_DEV_PASSWD = 5;
	private final static int REQUEST_CODE_DISABLE_LOCK_PASSWD = 6;
	
	static final private int REQUEST_CODE_ADVANCED = 100;
	
	private final static int DEVICEUPGRADESUCESS = 0;
	
	/** The firmware server that checkVersion asks. */
	public static String CHECK_VERSION_URL = "https://firmware.example/ota/GET/i/novatek/Doorphone/NT96658";
	
	/**
	 * Copied from the launching intent and used both to find the device and as extras for the
	 * sub-screens.
	 */
	private String 	devUID;
	private String 	devUUID;
	/**
	 * Filled when an IPCAM_DEVINFO reply arrives. Model and vendor are handed to checkVersion, and
	 * the dotted version string is compared with the server's version in messVersion.
	 */
	private String m_devmodel;
	private String m_devvender;
	private String m_devversion;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The title views belong to the action bar's custom view, so they can be looked up here
		// even though setContentView runs later in setview.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.titlebar);
		
		TextView tv = (TextView) findViewById(R.id.bar_text);
		tv.setText(getText(R.string.dialog_EditCamera));
		
		imTpnsreg = (ImageView)findViewById(R.id.imTpnsreg);
		imTpnsreg.setVisibility(View.GONE);
		
		ibtn_Back = (ImageButton) findViewById(R.id.bar_left_btn);
		// Starts false on each creation, so quit(true) takes the plain save path until an
		// advanced-settings result sets it.
		mIsModifyAdvancedSettingAndNeedReconnect = false;
		ibtn_Back.setOnClickListener(new OnClickListener(){
			public void onClick(View v){
				quit(true);
			}
		});
		
		// Both dev_uuid and dev_uid extras are required, since devUUID and devUID are dereferenced
		// in the matching loops below.
		Bundle bundle = this.getIntent().getExtras();
		devUUID = bundle.getString("dev_uuid");
		devUID = bundle.getString("dev_uid");
		intent = new Intent();
		extras = new Bundle();
		
		// The match is case-insensitive on both ids, and the first match wins. When nothing
		// matches, mDevice stays null.
		for(DeviceInfo dev: XMMainActivity.DeviceList){
			if(devUUID.equalsIgnoreCase(dev.UUID) && devUID.equalsIgnoreCase(dev.UID)){
				mDevice = dev;
				break;
			}
		}
		
		for(MyCamera cam: XMMainActivity.CameraList){
			if(devUUID.equalsIgnoreCase(cam.getUUID()) && devUID.equalsIgnoreCase(cam.getUID())){
				mCamera = cam;
				// Registering here is paired with the unregistering in onDestroy. Without it, the
				// status and reply cases in handler would never fire.
				mCamera.registerIOTCListener(this);
				mCamera.setIRegisterConnectListener(this);
				break;
			}
		}
		
		// Must run before the status text is set below, because tv_DevStatus and the other views
		// are only assigned inside setview.
		setview();
		
		if(mCamera != null){
			// A status string passed by the caller takes priority. Otherwise the camera's
			// Check_Device_Result is translated by MainActivity.
			String str = bundle.getString("conn_status", null);
			if(str == null)
				tv_DevStatus.setText(MainActivity.getCheck_Device_Result(this, mCamera.Check_Device_Result));
			else
				tv_DevStatus.setText(str);
		}
		
		// Asks for the unlock-switch state only when a session already exists. The reply reveals
		// the hidden password rows in case 1813.
		if (mCamera != null && mCamera.isSessionConnected()){
    		mCamera.sendIOCtrl(0, 1812, XM_AVIOCTRLDEFs.SMsgAVIoctrlGetUnlockSwitchReq.parseContent());
    	}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	private void setview() {
		// Every view field is bound after this call, and the unlock and door rows start hidden.
		// Replies in handler make those rows visible once the device reports their state.
		setContentView(R.layout.edit_deivce_xm);
		
		layout_progress = (FrameLayout)findViewById(R.id.layout_progress);
		
		linReconnect = (LinearLayout)findViewById(R.id.reconnect_lyt);
		linRenameDev = (LinearLayout)findViewById(R.id.rename_lyt);
		ibtn_edit_name = (ImageButton)findViewById(R.id.ibtn_edit_name);
		tv_dev_name = (TextView)findViewById(R.id.tv_dev_name);
		if(mDevice != null)
			tv_dev_name.setText(mDevice.NickName);
		edt_dev_pwd = (EditText)findViewById(R.id.edt_dev_pwd);
		if(mDevice != null)
			edt_dev_pwd.setText(mDevice.View_Password);
		linEditDev = (LinearLayout)findViewById(R.id.editDev_lyt);
		linViewEvent = (LinearLayout)findViewById(R.id.viewEvent_lyt);
		linAblum = (LinearLayout)findViewById(R.id.ablum_lyt);
		linUnlockPwd = (LinearLayout)findViewById(R.id.pwd_lyt);
		// Kept hidden until the 1813 reply shows that the device supports the unlock switch.
		linUnlockPwd.setVisibility(View.GONE);
		linCheckUpdate = (LinearLayout)findViewById(R.id.lin_check_update);
		linCheckUpdate.setVisibility(View.VISIBLE);
		ibtn_DevUnlockPasswd = (ImageButton)findViewById(R.id.ibtn_pwd);
		linDevUnlockPasswd = (LinearLayout)findViewById(R.id.changePwd_lyt);
		linDevUnlockPasswd.setVisibility(View.GONE);
		linDelDev = (LinearLayout)findViewById(R.id.delDev_lyt);
		linBdoorSw  = (LinearLayout)findViewById(R.id.b_door_lyt);
		linBdoorSw.setVisibility(View.GONE);
		linLdoorSw  = (LinearLayout)findViewById(R.id.l_door_lyt);
		linLdoorSw.setVisibility(View.GONE);
		layout_about  = (LinearLayout)findViewById(R.id.layout_about);
		layout_push_tone  = (LinearLayout)findViewById(R.id.layout_push_tone);
		
		ibtn_b_sw = (ImageButton)findViewById(R.id.ibtn_bdoor_sw);
		ibtn_l_sw = (ImageButton)findViewById(R.id.ibtn_ldoor_sw);
		tv_DevStatus = (TextView)findViewById(R.id.dev_status);
		
		linReconnect.setOnClickListener(this);
		ibtn_edit_name.setOnClickListener(this);
		linEditDev.setOnClickListener(this);
		linViewEvent.setOnClickListener(this);
		linAblum.setOnClickListener(this);
		linUnlockPwd.setOnClickListener(this);
		linDelDev.setOnClickListener(this);
		ibtn_b_sw.setOnClickListener(this);
		ibtn_l_sw.setOnClickListener(this);
		linCheckUpdate.setOnClickListener(this);
		linDevUnlockPasswd.setOnClickListener(this);
		ibtn_DevUnlockPasswd.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		layout_push_tone.setOnClickListener(this);
		
		// The DeviceInfo status text overrides any earlier text unless it is the empty string.
		// onCreate may overwrite it again afterwards.
		if(mDevice != null && !"".equals(mDevice.Status))
			tv_DevStatus.setText(mDevice.Status);

		llUserManager = (LinearLayout)findViewById(R.id.ll_user_manager);
		// Starts the user manager with only the device UID, unlike the finger and event lists,
		// which also receive the UUID and the channel.
		llUserManager.setOnClickListener(new OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent(v.getContext(), UserManagerActivity.class);
					intent.putExtra("deviceUid", devUID);
					v.getContext().startActivity(intent);
				}
		});
		findViewById(R.id.ll_finger_list).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// camera_channel is read from the launching intent each time, defaulting to 0 when
				// the extra is absent.
				startActivity(FingerListActivity.getStartIntent(EditXMDeviceActivity.this, devUID, devUUID, getIntent().getIntExtra("camera_channel", 0)));
			}
		});
		findViewById(R.id.ll_event_list).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(EventLIstActivity.getStartIntent(EditXMDeviceActivity.this, devUID, devUUID, getIntent().getIntExtra("camera_channel", 0)));
			}
		});
	}
	
	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, int resultCode){
		// Forwards the channel result to handler with resultCode as msg.what, so it shares the
		// switch with the session states. Unlike the other callbacks, it does not check which
		// camera sent it.
		Bundle bundle = new Bundle();
		bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
		bundle.putInt("sessionChannel", avChannel);
		Message msg = handler.obtainMessage();
		msg.what = resultCode;
		Log.i("Sven", "receiveSessionInfo arg2 = " + resultCode);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp){}

	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length ,boolean isIframe){}
	
	@Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount){}

	@Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data){
		// Only replies from the camera found in onCreate are forwarded. Other cameras in the
		// shared list may call this listener too.
		if(mCamera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putInt("sessionChannel", avChannel);
			bundle.putByteArray("data", data);
			
			// The reply type becomes msg.what, so IO-control types and connection-state codes
			// share one switch and must not collide.
			Message msg = new Message();
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}	
	}

	@Override
	public void receiveSessionInfo(Camera camera, int resultCode){
		// Same identity filter as receiveIOCtrlData. The session state code becomes msg.what for
		// the status cases in handler.
		if(mCamera == camera)
		{
			Bundle bundle = new Bundle();
			bundle.putString("requestDevice", ((MyCamera)camera).getUUID());
			
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			Log.i("Sven", "receiveSessionInfo arg1 = " + resultCode);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Created as a field initializer on the thread that builds the activity, so handleMessage runs
	 * there and may touch views. Connection states and IO-control replies meet in one switch on
	 * msg.what.
	 */
	public Handler handler = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			 
			Bundle bundle = msg.getData();
			// Only IO-control messages carry "data", so data is null for status messages, and each
			// reply case checks its length before parsing.
			byte[] data = bundle.getByteArray("data");
			bundle.getString("requestDevice");
			
			switch (msg.what) {
			case Camera.CONNECTION_STATE_CONNECTING:
				tv_DevStatus.setText(R.string.connstus_connecting);
				break;
			case Camera.CONNECTION_STATE_CONNECTED:
				// A connected session is shown as connected only when channel 0 is also connected.
				// Otherwise the previous text stays.
				if(mCamera.isChannelConnected(0))
					tv_DevStatus.setText(R.string.connstus_connected);
				break;
			case Camera.CONNECTION_STATE_DISCONNECTED:
				tv_DevStatus.setText(R.string.connstus_disconnect);
				break;
			case 4:
				tv_DevStatus.setText(R.string.connstus_unknown_device);
				break;
			case 5:
				tv_DevStatus.setText(R.string.connstus_wrong_password);
				// Wrong password and timeout re-enable the password field so the user can correct
				// it before reconnecting.
				edt_dev_pwd.setEnabled(true);
				break;
			case 6:
				tv_DevStatus.setText(R.string.connection_timeout);
				edt_dev_pwd.setEnabled(true);
				break;
			case 8:
				tv_DevStatus.setText(R.string.connstus_connection_failed);
				break;
			case 10:
				Log.i("Sven", "CONNECTION_STATE_SLEEP");
				tv_DevStatus.setText(R.string.connstus_sleep);
				break;
			case 1813:
				{
					if(data == null || data.length < 4)
						break;
					// Little-endian int at offset 0. For example, bytes 01 00 00 00 give nEnable
					// 1, which shows the enabled drawable. Values other than 0 and 1 leave the
					// drawable unchanged.
					nEnable = Packet.byteArrayToInt_Little(data, 0);
					linUnlockPwd.setVisibility(View.VISIBLE);
					
					mDevice.nEnable = nEnable;
					
					linDevUnlockPasswd.setVisibility(View.VISIBLE);
					linUnlockPwd.setVisibility(View.VISIBLE);
					linCheckUpdate.setVisibility(View.VISIBLE);
					
					linDevUnlockPasswd.setEnabled(true);
					if(nEnable == 0)
					{
						ibtn_DevUnlockPasswd.setBackgroundResource(R.drawable.btn_door_pwd_disable);
					}
					else if(nEnable == 1)
					{
						ibtn_DevUnlockPasswd.setBackgroundResource(R.drawable.btn_door_pwd_enable);
					}
				}
				break;
			case 1815:
				{
					if(data == null || data.length < 4)
						break;
					// Result 0 confirms the last ibtn_pwd change. Only then is the pending nEnable
					// copied into mDevice and the button redrawn. Any other result leaves the view
					// as it was.
					int nResault = Packet.byteArrayToInt_Little(data, 0);
					if(nResault == 0)
					{	
						mDevice.nEnable = nEnable;
						if(mDevice.nEnable == 0)
							ibtn_DevUnlockPasswd.setBackgroundResource(R.drawable.btn_door_pwd_disable);
						else
							ibtn_DevUnlockPasswd.setBackgroundResource(R.drawable.btn_door_pwd_enable);
					}
				}
				break;
			case 1809:
				{
					if(data == null || data.length < 4)
						break;
					// Layout: count at bytes 0–3, door 1 enable at byte 4 and time at 5–8, door 2
					// enable at byte 12 and time at 13–16; bytes 9–11 are skipped. With count 1
					// and 9 bytes, only the first row appears. Count 2 also needs 17 bytes.
					nCount = Packet.byteArrayToInt_Little(data, 0);
					if(nCount > 0 && data.length >= 9){
						bEnable1 = data[4];
						linBdoorSw.setVisibility(View.VISIBLE);
						nTime1 = Packet.byteArrayToInt_Little(data, 5);
						mDevice.bEnable1 = bEnable1;
						if(bEnable1 == 1){
							ibtn_b_sw.setBackgroundResource(R.drawable.btn_door_pwd_enable);
							bBdoorSwStatus = true;
						}
						mDevice.nTime1 = nTime1;	
						if(nCount == 2 && data.length >= 17){
							bEnable2 = data[12];
							if(bEnable2 == 1){
								ibtn_l_sw.setBackgroundResource(R.drawable.btn_door_pwd_enable);
								bLdoorSwStatus = true;
							}
							linLdoorSw.setVisibility(View.VISIBLE);
							nTime2 = Packet.byteArrayToInt_Little(data, 13);
							mDevice.bEnable2 = bEnable2;
							mDevice.nTime2 = nTime2;
						}	
					}
				}
				break;	
			case 1811:
				{
					// This reply is read from offset 1, so at least 5 bytes are required.
					if(data == null || data.length < 5)
						break;
					int nResault = Packet.byteArrayToInt_Little(data, 1);
				}
				break;
			case 2049:
				{
					if(data == null || data.length < 4)
						break;
					// Result 0 shows the success dialog. Its OK button reconnects and re-sends the
					// same four requests as the reconnect row, then closes the screen.
					int nResault = Packet.byteArrayToInt_Little(data, 0);
					if(nResault == 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(EditXMDeviceActivity.this);
						builder.setTitle(getText(R.string.upgradeFWtitle));
						builder.setMessage(getText(R.string.upgradeFWOK));
						builder.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								arg0.dismiss();
								String view_pwd = edt_dev_pwd.getText().toString().trim();
								// Unlike the reconnect row, this disconnect and reconnect run on
								// the handler's thread without the one-second pause.
								mCamera.disconnect();
								mCamera.connect(mDevice.UID);
								mCamera.start(0, mDevice.View_Account, view_pwd);
								mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
								mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, 
								XM_AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent(2));
								mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, 
								AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
								mCamera.sendIOCtrl(0, 1812, 
								XM_AVIOCTRLDEFs.SMsgAVIoctrlGetUnlockSwitchReq.parseContent());
								finish();
							}
						});
					builder.create().show();
					Log.i("EditDeviceActivity", "deviceFWOk");
					}
					else
					Log.i("EditDeviceActivity", "deviceFWfail");
				}
				break;
			case AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_RESP:
				{
					// Needs 36 bytes: model in 0–15 and vendor in 16–31, each read up to its first
					// zero byte, then a little-endian version int at 32–35 that is formatted by
					// getVersion.
					if(data == null || data.length < 36)
						break;
					byte [] bytModel = new byte[16]; 
					byte [] bytVender = new byte[16]; 
					System.arraycopy(data, 0, bytModel, 0, 16); 
					System.arraycopy(data, 16, bytVender, 0, 16);
					String strModel = getString(bytModel); 
					String strVender = getString(bytVender); 
					int ver = Packet.byteArrayToInt_Little(data, 32);
					Log.i("EDDIE", "version : " + ver);
					m_devmodel = strModel;
					m_devvender = strVender;
					m_devversion = getVersion(ver);
				}
			break;
			}
		}
	};
	/**
	 * Receives the server version string in msg.obj from checkVersion. An exact string match with
	 * m_devversion means no upgrade; any difference, including a null device version, offers one.
	 */
	private Handler messVersion = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// msg.obj must be non-null; checkVersion only posts here after reading "version" from
			// the reply.
			String serverVersion = msg.obj.toString();
			if(serverVersion.equals(m_devversion))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(EditXMDeviceActivity.this);
				builder.setTitle(getText(R.string.upgradeFWtitle));
				builder.setMessage(getText(R.string.noUpgrade));
				builder.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						Log.i("EditDeviceActivity", "NO updata fail");
					}
				});
			builder.create().show();
			Log.i("EditDeviceActivity", "NO FW");
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(EditXMDeviceActivity.this);
				builder.setTitle(R.string.upgradeFWtitle);
				builder.setMessage(String.format(getText(R.string.upgradeFW).toString(), serverVersion));
				builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(mCamera != null)
						{
							// Sends upgrade request 2048 on channel 0 and returns
							// RESULT_CODE_XMMAINED. The screen closes without waiting for the
							// device's 2049 reply.
							mCamera.sendIOCtrl(0, 2048, 
							AVIOCTRLDEFs.SMsgAVIoctrlStartFWUpgradeReq.parseContent(0));
							Toast.makeText(EditXMDeviceActivity.this, getText(R.string.start_upgrade), Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							EditXMDeviceActivity.this.setResult(RESULT_CODE_XMMAINED, intent); 
							finish();
						}
						Log.i("EditDeviceActivity", "YES updata");
					}
				});
				// Declining opens a second dialog built from the upgradeFWfail text. No request is
				// sent to the device.
				builder.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int which) 
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(EditXMDeviceActivity.this);
				builder.setTitle(getText(R.string.upgradeFWtitle));
				builder.setMessage(getText(R.string.upgradeFWfail));
				builder.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Log.i("EditDeviceActivity", "NO updata fail");
					}
				});
				builder.create().show();
				Log.i("EditDeviceActivity", "NO updata");
			}					
		});		
			builder.create().show();
			Log.i("EditDeviceActivity", "YES FW");
		}
	}};
	/**
	 * Shows the upgrade-timeout dialog for any message it receives; msg contents are ignored.
	 */
	Handler upgradeTimeout = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(EditXMDeviceActivity.this);
			builder.setTitle(getText(R.string.upgradeFWtitle));
			builder.setMessage(getText(R.string.upgradeFWtimeout));
			builder.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					Log.i("EditDeviceActivity", "timeout");
				}
			});
		builder.create().show();
		}
	};
	/**
	 * Shows the server's own message text, taken from msg.obj, in a dialog.
	 */
	Handler otamsg = new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			String line = msg.obj.toString();
			AlertDialog.Builder builder = new AlertDialog.Builder(EditXMDeviceActivity.this);
			builder.setTitle(getText(R.string.upgradeFWtitle));
			builder.setMessage(line);
			builder.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id) {
					Log.i("EditDeviceActivity", "timeout");
				}
			});
		builder.create().show();
		}
	};
	
	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.reconnect_lyt:
			// Removes this row's listener so repeated taps cannot start overlapping reconnects.
			// receiveSID with a negative id, or receiveAvIndex, puts it back.
			linReconnect.setOnClickListener(null);
			final String str = edt_dev_pwd.getText().toString().trim();
			new Thread(){
				@Override
				public void run() {
					// Runs off the UI thread because of the one-second sleep between disconnect
					// and connect. The requests after start refill device info, streams, time zone
					// and the unlock switch.
					mCamera.disconnect();
					SystemClock.sleep(1000);
					mCamera.connect(mDevice.UID);
					mCamera.start(0, mDevice.View_Account, str);
					mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, 
					AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
					mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, 
					XM_AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent(2));
					mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, 
					AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
					mCamera.sendIOCtrl(0, 1812, 
					XM_AVIOCTRLDEFs.SMsgAVIoctrlGetUnlockSwitchReq.parseContent());			
				}
			}.start();

			// The typed password is stored in memory, on the camera and in the database right
			// away, before the reconnect thread reports any result.
			mDevice.View_Password = str;
			mCamera.setPassword(str);
	        DatabaseManager dbManager = new DatabaseManager(this);
	        dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, mDevice.NickName, "", "", mDevice.View_Account,
	        		mCamera.getPassword(), mDevice.EventNotification, mDevice.ChannelIndex, mDevice.TimeSync);

			break;
		case R.id.viewEvent_lyt:
			// Viewing events requires mDevice.Online; otherwise a not-connected toast is shown and
			// nothing starts.
			if(mDevice.Online){
				extras.putString("dev_uuid", mDevice.UUID);
				extras.putString("dev_uid", mDevice.UID);
				extras.putString("dev_nickname", mDevice.NickName);
				extras.putString("view_acc", mDevice.View_Account);
				extras.putString("view_pwd", mDevice.View_Password);
				extras.putInt("camera_channel", mDevice.ChannelIndex);
				intent.putExtras(extras);
				intent.setClass(this, EventLIstActivity.class);
				startActivity(intent);
			}else
				Toast.makeText(this, getText(R.string.txt_dev_not_connect), Toast.LENGTH_SHORT).show();
			break;
		case R.id.ibtn_edit_name:
			// RenameDevActivity gets only the ids. The new name is read back from mDevice in
			// onActivityResult.
			extras.putString("dev_uuid", devUUID);
			extras.putString("dev_uid", devUID);
			intent.putExtras(extras);
			intent.setClass(this, RenameDevActivity.class);
			startActivityForResult(intent, REQUEST_CODE_CAMERA_RENAME_DEV);
			break;
		case R.id.editDev_lyt:
			if(mDevice.Online)
			{
				// The door-list request 1808 is sent before opening advanced settings; its reply
				// is handled here in case 1809 while this activity is registered.
				mCamera.sendIOCtrl(0, 1808, 
				XM_AVIOCTRLDEFs.SmsgAVIoctrlGetDoorListReq.parseContent());
				extras.putString("dev_uuid", mDevice.UUID);
				extras.putString("dev_uid", mDevice.UID);
				intent.setClass(this, AdvancedSettingActivity.class);
				intent.putExtras(extras);
				
				startActivityForResult(intent,REQUEST_CODE_ADVANCED);
			}
			else
				Toast.makeText(this, getText(R.string.txt_dev_not_connect), Toast.LENGTH_SHORT).show();
			break;
		case R.id.ablum_lyt:
			// Snapshot and Record folders named after the UID are created under external storage
			// if missing, then both paths are passed to the gallery.
			File saveDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Snapshot/"+mDevice.UID);
			if(!saveDir.exists())
				saveDir.mkdirs();
			File saveVideoDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Record/"+mDevice.UID);
			if(!saveVideoDir.exists())
				saveVideoDir.mkdirs();
			
			intent = new Intent();
			intent.setClass(this, GridViewGalleryActivity.class);
			intent.putExtra("snap", mDevice.UID);
			
			intent.putExtra("images_path", saveDir.getAbsolutePath());
			intent.putExtra("videos_path", saveVideoDir.getAbsolutePath());
			startActivity(intent);
			break;
		case R.id.ibtn_pwd:
			// Enabling redraws at once and sends 1814 only when connected and the device's stored
			// state differs. Disabling first asks for the unlock password, and the button is
			// redrawn only after the 1815 reply.
			if(nEnable == 0)
			{
				nEnable = 1;
				ibtn_DevUnlockPasswd.setBackgroundResource(R.drawable.btn_door_pwd_enable);
				if(mCamera!=null && mCamera.isSessionConnected())
				{
					if(mDevice.nEnable != nEnable)
					{
						mCamera.sendIOCtrl(0, 1814,
								XM_AVIOCTRLDEFs.SMsgAVIoctrlSetUnlockSwitchReq.parseContent(nEnable, null));
					}
				}
			}
			else if(nEnable == 1)
			{
				// nEnable is set to 0 before the dialog so the OK button sends 0. Cancel puts it
				// back to 1.
				nEnable = 0;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.input_ulock_passwd,null);
				builder.setTitle(getString(R.string.tips_input_password));
				builder.setView(layout);
				
				final EditText input_passwd = (EditText)layout.findViewById(R.id.edtPasswd);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) 
					{
						if(mCamera!=null && mCamera.isSessionConnected())
							mCamera.sendIOCtrl(0, 1814,
								XM_AVIOCTRLDEFs.SMsgAVIoctrlSetUnlockSwitchReq.parseContent(nEnable, input_passwd.getText().toString().trim()));
					}
				});
				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						nEnable = 1;
					}
				});
				builder.create().show();
			}
			break;
		case R.id.ibtn_bdoor_sw:
			{
				// The drawable and status change before the request is sent. Door index 0 is this
				// switch, index 1 the other; the third argument is always 0 here.
				byte bopen = 0;
				if(bBdoorSwStatus){
					ibtn_b_sw.setBackgroundResource(R.drawable.btn_door_pwd_disable);
					bBdoorSwStatus = false;
					bopen = 0;
				}else{
					bopen = 1;
					bBdoorSwStatus = true;
					ibtn_b_sw.setBackgroundResource(R.drawable.btn_door_pwd_enable);
				}	
				if(mCamera != null){
					mDevice.bEnable1 = bopen;
					// Sent without checking the session state, and mDevice.bEnable1 is updated
					// without waiting for a reply.
					mCamera.sendIOCtrl(0, 1810, 
					XM_AVIOCTRLDEFs.SMsgAVIoctrlSetDoorInfoReq.paraseContent((byte)0, bopen, 0));
				}
			}
			break;
		case R.id.ibtn_ldoor_sw:
			{
				byte lopen = 0;
				if(bLdoorSwStatus){
					ibtn_l_sw.setBackgroundResource(R.drawable.btn_door_pwd_disable);
					bLdoorSwStatus = false;
					lopen = 0;
				}else{
					lopen = 1;
					bLdoorSwStatus = true;
					ibtn_l_sw.setBackgroundResource(R.drawable.btn_door_pwd_enable);
				}
				if(mCamera != null){
					mDevice.bEnable2 = lopen;
					mCamera.sendIOCtrl(0, 1810, 
					XM_AVIOCTRLDEFs.SMsgAVIoctrlSetDoorInfoReq.paraseContent((byte)1, lopen, 0));
				}
			}
			break;
		case R.id.changePwd_lyt:
			{
				// Reuses the shared intent and extras, so any keys left from earlier clicks are
				// passed along as well.
				intent.setClass(this, ChangDevPasswdActivity.class);
				extras.putString("dev_uuid", devUUID);
				extras.putString("dev_uid", devUID);
				intent.putExtras(extras);
				startActivityForResult(intent, REQUEST_CODE_CHANGE_DEV_PASSWD);
			}
			break;
			
		case R.id.lin_check_update:
			if(mDevice.Online)
			{
				// A fresh device-info request refreshes the model, vendor and version, but those
				// fields are set only when the reply reaches handler. Until then, earlier values
				// or null are used.
				mCamera.sendIOCtrl(0, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, 
				AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getText(R.string.upgradeFWtitle));
				builder.setMessage(getText(R.string.checkFW));
				builder.setNeutralButton(getText(R.string.ok), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						layout_progress.setVisibility(View.VISIBLE);
						// The progress overlay stays visible until checkVersion's onPostExecute
						// hides it.
						new checkVersion().execute(m_devmodel, m_devvender);	
					}
				});
				builder.create().show();
				Log.i("EditDeviceActivity", "OTA");
			}
			else
				Toast.makeText(this, getText(R.string.txt_dev_not_connect), Toast.LENGTH_SHORT).show();
			
			break;
		case R.id.delDev_lyt:
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getText(R.string.tips_warning))
			.setMessage(getText(R.string.tips_remove_camera_confirm))				
			.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The caller gets devUID with RESULT_OK and does the removal itself. This
					// activity deletes nothing.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("devUID", devUID);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			})
			.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {}
			})
			.show();
			break;
		case R.id.layout_about:
			// Replaces the shared intent, so extras put there earlier are not passed to these
			// screens.
			intent = new Intent(this,AboutActivity.class);
			startActivity(intent);
			break;
		case R.id.layout_push_tone:
			intent = new Intent(this,ToneListActity.class);
			startActivity(intent);
			break;
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consumes back so the default finish does not run. When quit's validation fails, the
		// activity stays open.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			quit(true);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Unregistering stops camera callbacks from reaching this activity and its handler after
		// it is gone.
		if(mCamera != null){
			mCamera.unRegisterConnectListener();
			mCamera.unregisterIOTCListener(this);	
		}
	}
	
	/**
	 * Called with back true from the title-bar button, the back key and the advanced-settings
	 * result. With back false and no reconnect flag, it finishes without saving.
	 */
	private void quit(boolean back)
	{
		// Both back paths reject an empty name or an empty password with an alert and stay open.
		// When valid, they save any changes and finish; the reconnect path also toasts and returns
		// result 1.
		if(mIsModifyAdvancedSettingAndNeedReconnect == false && !back)
		{
			finish();
		}
		else
		{
			if(mIsModifyAdvancedSettingAndNeedReconnect == false && back)
			{
				String strCameraName = tv_dev_name.getText().toString();
				String strUserName = mDevice.View_Account;
				String strPassword = edt_dev_pwd.getText().toString();
				
				if(strCameraName.length() == 0)
				{
					MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_camera_name), getText(R.string.ok));
				}
				else if(strPassword.length() <= 0)
				{
					MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_security_code), getText(R.string.ok));
				}
				else
				{
					// The name is compared ignoring case, the password exactly. A change of case
					// in the name alone therefore does not trigger a save.
					if(!strCameraName.equalsIgnoreCase(mDevice.NickName) || 
							!strUserName.equalsIgnoreCase(mDevice.View_Account) ||
							!strPassword.equals(mDevice.View_Password))
					{
						mDevice.NickName = strCameraName;
						mDevice.View_Account = strUserName;
						mDevice.View_Password = strPassword;
						
						// mDevice is updated in memory before the request. The local database is
						// written only if the server accepts it.
						modifyName(mDevice.UID, strCameraName, strUserName, strPassword);

					}	
					
					Log.i("Sven", "EditXMDeviceActivity finishActivity");
					finish();
				}
			}
			else if(mIsModifyAdvancedSettingAndNeedReconnect == true && back)
			{
				String strCameraName = tv_dev_name.getText().toString();
				String strUserName = mDevice.View_Account;
				String strPassword = edt_dev_pwd.getText().toString();
				
				if(strCameraName.length() == 0)
				{
					MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_camera_name), getText(R.string.ok));
				}
				else if(strPassword.length() <= 0)
				{
					MainActivity.showAlert(this, getText(R.string.tips_warning), getText(R.string.tips_dev_security_code), getText(R.string.ok));
				}
				else
				{
					if(!strCameraName.equalsIgnoreCase(mDevice.NickName) || 
							!strUserName.equalsIgnoreCase(mDevice.View_Account) ||
							!strPassword.equals(mDevice.View_Password))
					{	
						mDevice.NickName = strCameraName;
						mDevice.View_Account = strUserName;
						mDevice.View_Password = strPassword;
						
						modifyName(mDevice.UID, strCameraName, strUserName, strPassword);
					}	

					// Shown whether or not anything changed, followed by result code 1 for the
					// caller.
					Toast.makeText(this, getText(R.string.tips_edit_camera_ok).toString(), Toast.LENGTH_SHORT).show();
					
					setResult(1);
					finish();
				}
			}
		}
	}

	private void modifyName(final String devicePid, final String newName, final String view_acc, final String view_pwd) {

		// Builds a request with type, action and a JSON data object holding the device id, the new
		// name and the stored user "pid", then posts it to the device-edit path.
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("type", "DeviceHandler");
		params.put("action", "edit");

		Map<String, String> data = new HashMap<String, String>();

		data.put("devicePid", devicePid);
		data.put("name", newName);
		data.put("userPid", InfoUtil.getString(this, "pid"));

		JSONObject jsonObject = new JSONObject(data);
		params.put("data", jsonObject);

		ConnectUtil.request("/smart/device/edit", params, new OnRequestListener() {
			@Override
			public void onRequestSuccess(String response) {
				Log.i("deviceEditName", response);
				DeviceResult result = (DeviceResult) FastJsonUtil.get(response, DeviceResult.class);

				// Result 1 means success and writes the name and credentials to the local
				// database. Any other result shows the server's reason.
				if (result.getResult() == 1) {

					DatabaseManager dbManager = new DatabaseManager(EditXMDeviceActivity.this);
					dbManager.updateDeviceInfoByDBID(mDevice.DBID, mDevice.UID, newName, "", "", view_acc, view_pwd,
							mDevice.EventNotification, mDevice.ChannelIndex, mDevice.TimeSync);
				} else {
					Toast.makeText(EditXMDeviceActivity.this, result.getReason(), Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// The rename result only redraws the name from mDevice. Advanced settings may switch the
		// reconnect flag and replace the password field's text.
		if(requestCode == REQUEST_CODE_CAMERA_RENAME_DEV)
		{
			if(resultCode == RESULT_OK)
			{
				tv_dev_name.setText(mDevice.NickName);
			}
		}
		else if(requestCode == REQUEST_CODE_ADVANCED)
		{
			Bundle bundle = data.getExtras();
			
			switch (resultCode) 
			{
			// need_reconnect triggers quit(true) at once, which saves and closes
			// if the name and password are non-empty.
			case RESULT_OK:
				mIsModifyAdvancedSettingAndNeedReconnect = bundle.getBoolean("need_reconnect");
				
				// A changed password is put into the field so that quit compares it with
				// mDevice.View_Password and saves it.
				boolean isChangePwd = bundle.getBoolean("change_password");
				String strNewPwd = bundle.getString("new_password");
				
				if(isChangePwd)
					edt_dev_pwd.setText(strNewPwd);

				if(mIsModifyAdvancedSettingAndNeedReconnect)
				{
					quit(true);
				}
				
				break;
			
			default:
				break;
			}
		}
	}

	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf, int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe, int codecId){}
	
	/**
	 * Reads bytes up to the first zero or the array's end and casts each one to a char, so only
	 * ASCII content maps to its own character. All-zero input gives an empty string.
	 */
	public static String getString(byte[] data) 
	{ 
		StringBuilder sBuilder = new StringBuilder(); 
		for (int i = 0; i < data.length && data[i] != 0; i++) 
		{ 
			sBuilder.append((char) data[i]); 
		} 
		return sBuilder.toString(); 
	}
	
	private String getVersion(int ver)
	{
		byte[] nVer = new byte[4];
		StringBuffer strVer = new StringBuffer();
		nVer[3]=(byte)ver;
		nVer[2]=(byte)(ver>>>8);
		nVer[1]=(byte)(ver>>>16);
		nVer[0]=(byte)(ver>>>24);
		strVer.append(nVer[0]&0xff);
		strVer.append('.');
		strVer.append(nVer[1]&0xff);
		strVer.append('.');
		strVer.append(nVer[2]&0xff);
		strVer.append('.');
		strVer.append(nVer[3]&0xff);
		return strVer.toString();
	}
	
	/**
	 * The HTTP lookup runs in doInBackground. onPostExecute runs on the UI thread and hands the
	 * outcome to otamsg or messVersion.
	 */
	private class checkVersion extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... params) {
			String strModel = params[0];
			String strVender = params[1];
		    return DeviceCheckVersion(strModel, strVender);
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}
	   @Override
	   protected void onPostExecute(String result) {
		   layout_progress.setVisibility(View.GONE);
			   // A null result, meaning the request failed, and a JSON parse error both end in the
			   // same failure toast.
			   if(result != null )
			   {
				   try {
					   // Any reply whose raw text contains "message" anywhere is treated as a
					   // server notice and shown as it is.
					   if(result.contains("message")){
						   JSONObject reply = new JSONObject(result);
						   String serverMessage = reply.getString("message");
						   Message OTAmsg = otamsg.obtainMessage(1, serverMessage);
						   otamsg.sendMessage(OTAmsg);
						}
					   else{
						   JSONObject reply = new JSONObject(result);
						   String jason = reply.getString("productmodel");
						   Log.i("eddie","jason" +jason);
						   JSONObject object = new JSONObject(jason);
						   String version = object.getString("version");
						   Message versionMsg = messVersion.obtainMessage(1, version);
						   messVersion.sendMessage(versionMsg);
						   Log.i(TAG, "version" + version);
					   }	
						
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(EditXMDeviceActivity.this, getText(R.string.tips_wifi_connect_failed), Toast.LENGTH_SHORT).show();
					}
			}
			else
				Toast.makeText(EditXMDeviceActivity.this, getText(R.string.tips_wifi_connect_failed), Toast.LENGTH_SHORT).show();
	       
	}
	   }

	/**
	 * Blocking GET of CHECK_VERSION_URL, reading the body as UTF-8. Network and protocol
	 * exceptions are printed, and null is returned.
	 */
	private String DeviceCheckVersion(String strMODEL, String strVENDOR)
	   {
		   String response = null; 
		   try{	
			   DefaultHttpClient httpClient = new DefaultHttpClient(); 
			   HttpGet httpget = new HttpGet(CHECK_VERSION_URL); 					
			   HttpResponse httpResponse = httpClient.execute(httpget); 
		        HttpEntity entity = httpResponse.getEntity();
		        response = EntityUtils.toString(entity, "UTF-8");
		        httpClient.getConnectionManager().shutdown();
		   } catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		   Glog.I(TAG, "DevicecAPI_GetList response = " + response);
		   return response;
	   }
	@Override
	public void receiveSID(int sid) {
		Log.i(TAG, " receiveSID == " + sid);
		// A negative session id means the connect attempt failed, so the reconnect row becomes
		// clickable again.
		if(sid < 0)
		{				
			linReconnect.setOnClickListener(this);
		}
	}
	@Override
	public void receiveAvIndex(int avIndex) {
		// Any AV index re-enables the reconnect row, closing the cycle started by its click.
		linReconnect.setOnClickListener(this);
	}
	}
