/*
 * Lists the main screen's devices and acts on the user's pick according to the "nType" extra.
 * Depending on that mode, the pick opens the snapshot gallery, the event list or the visit-record
 * list, or is returned to the caller as a result. With exactly one camera, some modes skip the
 * list and act on index 0 straight away. In switch mode the activity returns the picked camera's
 * UID and UUID, first reconnecting it if its session is down and waiting for a connected state to
 * come back through the IOTC listener callbacks and the handler.
 */
package com.tutk.P2PCam264;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.IRegisterIOTCListener;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.P2PCam264.ui.EventLIstActivity;
import com.tutk.util.BaseActivity;

import java.io.File;
import java.util.List;

public class ViewCameraListActivity extends BaseActivity implements IRegisterIOTCListener {

	/**
	 * Filled only in Switch_Dev mode from the extras; devUID decides which row shows the choose
	 * mark.
	 */
	private String devUUID, devUID;
    private int nType = 0;

    private TextView tv_title;
    private ImageView imTpnsreg;
    /**
     * Accepted values of the "nType" extra. Bind_Alarm, Bind_Camera and Bind_Unlock are handled
     * only by the item click listener.
     */
    private final int View_SnapShot = 0, View_Event = 1, View_Report = 2,View_VisitRecord = 7, Switch_Dev = 8;
    private final int Bind_Alarm=100,Bind_Camera=101,Bind_Unlock=102;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.titlebar);

		// The title bar views come from the action bar's custom view, so they can be looked up
		// before setContentView.
		tv_title = (TextView) findViewById(R.id.bar_text);
		imTpnsreg = (ImageView)findViewById(R.id.imTpnsreg);
		imTpnsreg.setVisibility(View.GONE);
		
		ImageButton ibtn_back = (ImageButton) findViewById(R.id.bar_left_btn);
		ibtn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

        setContentView(R.layout.snotshop_list_activity);

        // The launching intent must carry extras; getInt returns 0 (View_SnapShot) when "nType" is
        // absent.
        Bundle extras = getIntent().getExtras();
        nType = extras.getInt("nType");
        ListView photo_list = (ListView) findViewById(R.id.snotshop_list);
        adapter =new ViewPhotoListAdapter(this);
        photo_list.setAdapter(adapter);
        tv_title.setText(R.string.txt_select_dev);
        
		// Shortcuts taken when only one camera exists.
		switch (nType) {
		case View_SnapShot:
			// Opens the gallery for index 0 and finishes, so going back from the gallery skips
			// this list.
			if (XMMainActivity.CameraList.size()== 1) {
				viewSnapshotByUIDindex( 0);
				finish();
			}
			break;
		case View_Event:
			if (XMMainActivity.CameraList.size()== 1) {
				// Unlike the snapshot case, this activity stays open under the event list.
				viewEventByUIDindex( 0);
			}
			break;
		case View_Report:
			// View_Report has no item click handling, so with several cameras the list is shown
			// but tapping a row does nothing.
			if (XMMainActivity.CameraList.size()== 1) {
				ViewCameraListActivity.this.finish();
			}
			break;
		case View_VisitRecord:
			if (XMMainActivity.CameraList.size() == 1) {
				viewVisitRcordUIDindex(0);
				finish();
			}
			break;
		  case Switch_Dev:
              devUID = extras.getString("devUID");
              devUUID = extras.getString("devUUID");
              break;
		default:
			break;
		}

        // Dispatches a tapped row by the same mode; position indexes DeviceList and CameraList
        // alike.
        photo_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (nType) {
				case View_SnapShot:
					viewSnapshotByUIDindex( position);
					break;
				case View_Event:
					viewEventByUIDindex( position);
					break;
				case View_VisitRecord:
					viewVisitRcordUIDindex(position);
					break;
				case Switch_Dev:
                    switchCamerabyUIDindex(position);
                    break;
				// The tapped device's UID goes back as "dev_uid" on the launching intent with
				// RESULT_OK.
				case Bind_Alarm:
				case Bind_Camera:
				case Bind_Unlock:
					Bundle mextras = new Bundle();
		            Intent mIntent = getIntent();
		            mextras.putString("dev_uid",XMMainActivity.DeviceList.get(position).UID);
		            mIntent.putExtras(mextras);
		            setResult(RESULT_OK, mIntent);
		            finish();
					break;
				default:
					break;
				}
			}
		});
        
        // Registering with every camera lets receiveSessionInfo and the other callbacks see the
        // picked camera; onDestroy undoes it for the same list.
        List<MyCamera> cameraList = XMMainActivity.CameraList;
		for(MyCamera camera : cameraList)
    		camera.registerIOTCListener(this);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        List<MyCamera> cameraList = XMMainActivity.CameraList;
		for(MyCamera camera : cameraList)
    		camera.unregisterIOTCListener(this);
	}

	private ViewPhotoListAdapter adapter;

	private class ViewPhotoListAdapter extends BaseAdapter {

		public ViewPhotoListAdapter(Context context) {
			this.context = context;
			layoutInflater = LayoutInflater.from(context);
		}

		Context context;
		LayoutInflater layoutInflater;

		public int getCount() {
			// Row count follows DeviceList, so CameraList must hold at least as many entries or
			// getView throws.
			return XMMainActivity.DeviceList.size();
		}

		public Object getItem(int position) {
			return XMMainActivity.DeviceList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reads both lists at the same position and assumes they describe the same device; a null
		 * entry in either yields no row view.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			DeviceInfo dev = XMMainActivity.DeviceList.get(position);
			MyCamera cam = XMMainActivity.CameraList.get(position);
			if (dev == null || cam == null) return null;
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.list_item_photo, parent, false);
				holder = new ViewHolder();
				holder.name_txt = (TextView) convertView.findViewById(R.id.dev_name);
				holder.tv_choose = (TextView) convertView.findViewById(R.id.tv_choose);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Reset first because rows are recycled. A row that was showing the mark for the
			// current device would otherwise keep it after being rebound to another device.
			holder.tv_choose.setVisibility(View.GONE);
			if (devUID != null && devUID.equalsIgnoreCase(cam.getUID())) {
                holder.tv_choose.setVisibility(View.VISIBLE);
            }
			holder.name_txt.setText(dev.NickName);
			return convertView;
		}

	}

	public static class ViewHolder {
		public TextView name_txt, tv_choose;
	}
    
	/**
	 * mUid is stored before connecting so the listener callbacks can ignore every other camera.
	 */
	protected void switchCamerabyUIDindex(final int position){
		mCamera = XMMainActivity.CameraList.get(position);
		mUid = mCamera.getUID();
        if(mCamera.isSessionConnected())
        	toLiveView();
        else
        	connectCamera(mCamera.getUID());
	}
	
	private MyCamera mCamera;
	private String mUid;
    /**
     * Reuses the launching intent so the caller receives "dev_uid" and "dev_uuid" with RESULT_OK,
     * then closes.
     */
    private void toLiveView(){
        Intent mIntent = getIntent();
        Bundle mBundle = new Bundle();
        mBundle.putString("dev_uid", mCamera.getUID());
        mBundle.putString("dev_uuid", mCamera.getUUID());
        mIntent.putExtras(mBundle);
        setResult(RESULT_OK, mIntent);
        ViewCameraListActivity.this.finish(); 
    }
    
    /**
     * Looks up the camera and its DeviceInfo by exact, case-sensitive UID. If either is missing
     * nothing happens, and only a null UID shows the toast.
     */
    public void connectCamera(String dev_uid) {
		if (dev_uid != null) {
			MyCamera camera = null;
			DeviceInfo devInfo = null;
			List<MyCamera> cameraList = XMMainActivity.CameraList;
			List<DeviceInfo> deviceLists = XMMainActivity.DeviceList;
			for (MyCamera cam : cameraList) {
				if (cam.getUID().equals(dev_uid)) {
					camera = cam;
					break;
				}
			}
			for (DeviceInfo dev : deviceLists) {
				if (dev.UID.equals(dev_uid)) {
					devInfo = dev;
					break;
				}
			}
			if (camera != null && devInfo != null) {
				// Any existing session is dropped first, so the connect below always starts a
				// fresh one. Starting the channel uses the stored view account and password before
				// the three requests are sent.
				camera.disconnect();
				camera.connect(devInfo.UID);
				camera.start(MyCamera.DEFAULT_AV_CHANNEL, devInfo.View_Account, devInfo.View_Password);

				camera.sendIOCtrl(MyCamera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent());

				camera.sendIOCtrl(MyCamera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GET_SUPPORT_STREAM_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetSupportStreamReq.parseContent());

				camera.sendIOCtrl(MyCamera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETTIMEZONE_REQ, AVIOCTRLDEFs.SMsgAVIoctrlTimeZone.parseContent());
				
				// Armed after the requests; the handler stops it when CONNECTION_STATE_CONNECTED
				// arrives.
				startTimeOutTask(dev_uid);
			}
		} else {
			Toast.makeText(ViewCameraListActivity.this, getText(R.string.txt_dev_not_connect), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Created together with the activity, so listener callbacks posted here run on the main thread
	 * rather than on the camera's callback thread. msg.what carries either a connection result
	 * code or an IOCtrl type.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// camera reported as connected
			case Camera.CONNECTION_STATE_CONNECTED:
				stopTimeOutTask();
				if (mCamera != null) {
					mCamera.sendIOCtrl(Camera.DEFAULT_AV_CHANNEL, AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent());
					// Waits 300 ms after the audio format request before returning the result,
					// blocking this thread for that time.
					SystemClock.sleep(300);
					toLiveView();
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Builds both paths from the external storage root plus "/Snapshot/<UID>" and "/Record/<UID>";
	 * the folders are only named here, not created or checked.
	 */
	public void viewSnapshotByUIDindex(int position) {
		final File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snapshot/" + XMMainActivity.DeviceList.get(position).UID);
		final File videosFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Record/" + XMMainActivity.DeviceList.get(position).UID);
    	Intent intent = new Intent();
    	intent.setClass(ViewCameraListActivity.this, GridViewGalleryActivity.class);
    	intent.putExtra("snap", XMMainActivity.DeviceList.get(position).UID);
		intent.putExtra("images_path", folder.getAbsolutePath());
		intent.putExtra("videos_path", videosFolder.getAbsolutePath());
		startActivity(intent);
	}
    
	/**
	 * Passes the device's identity, channel and view credentials to the event list.
	 * viewVisitRcordUIDindex sends the same keys to the visit-record screen.
	 */
	public void viewEventByUIDindex(int position) {
    	Bundle bData = new Bundle();
    	bData.putString("dev_uuid", XMMainActivity.DeviceList.get(position).UUID);
    	bData.putString("dev_uid", XMMainActivity.DeviceList.get(position).UID);
		bData.putString("dev_nickname", XMMainActivity.DeviceList.get(position).NickName);
		bData.putInt("camera_channel", XMMainActivity.DeviceList.get(position).ChannelIndex);
		bData.putString("view_acc", XMMainActivity.DeviceList.get(position).View_Account);
		bData.putString("view_pwd", XMMainActivity.DeviceList.get(position).View_Password);
		
		Intent intent = new Intent(ViewCameraListActivity.this, EventLIstActivity.class);
		intent.putExtras(bData);
		startActivity(intent);
	}
	public void viewVisitRcordUIDindex(int position) {
    	Bundle bData = new Bundle();
    	bData.putString("dev_uuid", XMMainActivity.DeviceList.get(position).UUID);
    	bData.putString("dev_uid", XMMainActivity.DeviceList.get(position).UID);
		bData.putString("dev_nickname", XMMainActivity.DeviceList.get(position).NickName);
		bData.putInt("camera_channel", XMMainActivity.DeviceList.get(position).ChannelIndex);
		bData.putString("view_acc", XMMainActivity.DeviceList.get(position).View_Account);
		bData.putString("view_pwd", XMMainActivity.DeviceList.get(position).View_Password);
		
		Intent intent = new Intent(ViewCameraListActivity.this, ViewDevVisitRecordActivity.class);
		intent.putExtras(bData);
		startActivity(intent);
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// With a single camera there is no list worth returning to, so any returning child result
    	// closes this screen too.
    	if (XMMainActivity.CameraList.size() == 1) {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    @Override
    public void receiveSessionInfo(final Camera camera, final int resultCode) {
    	// Until a switch pick sets mUid it is null, equals returns false, and every callback is
    	// dropped.
    	if (((MyCamera) camera).getUID().equals(mUid)) {
			Bundle bundle = new Bundle();
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
    	}
    }

	@Override
	public void receiveChannelInfo(Camera camera, int avChannel, final int resultCode) {
    	if (((MyCamera) camera).getUID().equals(mUid)) {
    		Bundle bundle = new Bundle();
			Message msg = handler.obtainMessage();
			msg.what = resultCode;
			msg.setData(bundle);
			handler.sendMessage(msg);
    	}
	}
	
    @Override
	public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
    	if (((MyCamera) camera).getUID().equals(mUid)) {
			Bundle bundle = new Bundle();
			Message msg = handler.obtainMessage();
			// The IOCtrl message type is forwarded as msg.what; the data bytes are not passed on.
			msg.what = avIOCtrlMsgType;
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

    @Override
	public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm, int frameCount, int incompleteFrameCount) {}
    
    @Override
	public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Finishes on back and still lets the superclass see the key.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
    	return super.onKeyDown(keyCode, event);
    }

	@Override
	public void errorState(String devUID, MyCamera camera) {}

	@Override
	public void finish_TIMEOUT() {}
	@Override
	public void receiveFrameDataForMediaCodec(Camera camera, int avChannel, byte[] buf,
			int length, int pFrmNo, byte[] pFrmInfoBuf, boolean isIframe,int codecId) {}
}
