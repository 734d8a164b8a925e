/*
 * Handles two kinds of broadcast: push intents with action com.tutk.gcm, and connectivity changes.
 * For a push it matches dev_uid, ignoring case, against the shared device and camera lists in
 * XMMainActivity, and opens MainActivity with the uid and event type unless the matching camera is
 * in live view. For a connectivity change to a connected, available Wi-Fi or mobile network, it
 * logs and reconnects a camera. Any other network state is only logged.
 */
package com.tutk.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.tutk.P2PCam264.MainActivity;
import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;

public class Broadcast extends BroadcastReceiver{
	private final String TAG = Broadcast.class.getSimpleName();
	/**
	 * Matches from a push stay in these fields on this instance, and a search that finds nothing
	 * leaves the earlier value in place.
	 */
	private DeviceInfo mDevice; 
	private MyCamera mCamera;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if("com.tutk.gcm".equals(action))
		{
			String dev_uid = intent.getStringExtra("dev_uid");
			String event_type = intent.getStringExtra("event_type");
			intent.getStringExtra("event_time");
			intent.getStringExtra("sound");
			intent.getStringExtra("dev_name");
			Log.i("PushReceiver", "BaiduPush get broadcast dev_uid == " + dev_uid + " CameraList.size = " + XMMainActivity.CameraList.size()); 
			// With no uid extra the push is ignored.
			if(dev_uid != null)
			{
				for(DeviceInfo device: XMMainActivity.DeviceList){
					if(device.UID.equalsIgnoreCase(dev_uid))
					{
						mDevice = device;
						break;
					}
				}//--- for
		
				for(MyCamera dev : XMMainActivity.CameraList)
				{
					if(dev.getUID().equalsIgnoreCase(dev_uid))
					{
						mCamera = dev;
						break;
					}
				}//--- for
				// A camera already in live view gets no new activity. In any other case, including
				// when no camera matched, MainActivity is started.
				if(mCamera != null && mCamera.isInLiveView)
				{
					return;
				}else { //从推送消息启动一个MainActivity
					
					Intent mintent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("dev_uid", dev_uid);
					bundle.putString("event_type", event_type);
				
					mintent.putExtras(bundle);
					// NEW_TASK is needed because a receiver's context is not an activity, and
					// SINGLE_TOP lets a MainActivity already on top receive the intent instead of
					// being stacked again.
					mintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					mintent.setClass( context , MainActivity.class);
					if(context != null)
						context.startActivity(mintent);					
				}//---- if

			}//----- if

		}else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
			
			NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(info != null)
			{
				// Only a connected and available network leads to reconnection, and any other
				// state is logged as a disconnect.
				if(NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable())
				{
					if (info.getType() == ConnectivityManager.TYPE_WIFI) {    
	
						Log.e(TAG, getConnectionType(info.getType())+"连上");
						connectAllCamera();
						
					}else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {    
						Log.e(TAG, getConnectionType(info.getType())+"连上");
						connectAllCamera();    
					}       
								
				}else{
					
					Log.e(TAG, getConnectionType(info.getType())+"断开");
				}//---- inner if
			}//---- if
		}//---- Connection change if
		
	}//---- Override
	
	/**
	 * Returns a label for mobile or Wi-Fi, and an empty string for any other type.
	 */
	private String getConnectionType(int type){
		
		String connType = "";
		if(type == ConnectivityManager.TYPE_MOBILE){
			connType = "移动网络数据";
		}else if(type == ConnectivityManager.TYPE_WIFI){
			connType = "WIFI网络";
		}
		return connType;
	}
	
	private void connectAllCamera(){ 
		
		// Goes through CameraList in order and acts only on the first camera whose
		// isConnectedAlive is true. It disconnects it, connects again by its uid, starts it with 0
		// and its stored account and password, and then stops the loop.
		for (MyCamera camera : XMMainActivity.CameraList) {
			if (camera.isConnectedAlive()) {
				camera.disconnect();
				camera.connect( camera.getUID() );
				camera.start(0 , camera.getAcc() , camera.getPassword() );
				
				break;
			}//--- If
		}//----- for
		
	}//----- connectAllCamera
	
}
