package com.tutk.P2PCam264.obj;

import com.tutk.IOTC.Camera;

import java.util.UUID;

/**
 * The app's camera: the SDK's Camera with the device's view account and password, a UUID
 * shared with its DeviceInfo, and the last connection result that the screens show.
 */
public class MyCamera extends Camera {

	/** the last connection result the camera reported (see MainActivity.getCheck_Device_Result) */
	public int Check_Device_Result = 0;
	/** true while the live view shows this camera */
	public boolean isInLiveView = false;

	private String mUID;
	private String mAcc;
	private String mPwd;
	private String mUUID = UUID.randomUUID().toString();

	public MyCamera(String uid, String acc, String pwd) {
		mUID = uid;
		mAcc = acc;
		mPwd = pwd;
	}

	@Override
	public void connect(String uid) {
		mUID = uid;
		super.connect(uid);
	}

	@Override
	public String getUID() {
		return mUID;
	}

	public String getUUID() {
		return mUUID;
	}

	public String getAcc() {
		return mAcc;
	}

	public String getPassword() {
		return mPwd;
	}

	public void setPassword(String pwd) {
		mPwd = pwd;
	}

	/** Whether the session to the device is up. */
	public boolean isConnectedAlive() {
		return isSessionConnected();
	}
}
