package com.tutk.P2PCam264;

import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's shared device lists: MainActivity fills them at start, and every screen reads them.
 * DeviceList.get(i) and CameraList.get(i) are the same device (same UID and UUID).
 */
public class XMMainActivity {

	public static List<MyCamera> CameraList = new ArrayList<MyCamera>();
	public static List<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
}
