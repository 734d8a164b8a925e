package com.tutk.util;

import android.app.Activity;
import android.os.Handler;

import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.MyCamera;

/**
 * Base of the screens that reconnect a camera and wait for it: startTimeOutTask arms a timeout
 * for one device, stopTimeOutTask disarms it. When it runs out, the subclass gets errorState for
 * that device and its camera (null if the camera is gone), then finish_TIMEOUT.
 */
public abstract class BaseActivity extends Activity {

	/** how long a reconnect may take, in milliseconds */
	public static final long TIME_OUT = 30 * 1000;

	private final Handler mTimeOutHandler = new Handler();
	private Runnable mTimeOutTask;

	public void startTimeOutTask(final String devUID) {
		stopTimeOutTask();
		mTimeOutTask = new Runnable() {
			public void run() {
				mTimeOutTask = null;
				MyCamera camera = null;
				for (MyCamera cam : XMMainActivity.CameraList) {
					if (cam.getUID().equalsIgnoreCase(devUID)) {
						camera = cam;
						break;
					}
				}
				errorState(devUID, camera);
				finish_TIMEOUT();
			}
		};
		mTimeOutHandler.postDelayed(mTimeOutTask, TIME_OUT);
	}

	public void stopTimeOutTask() {
		if (mTimeOutTask != null) {
			mTimeOutHandler.removeCallbacks(mTimeOutTask);
			mTimeOutTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		stopTimeOutTask();
		super.onDestroy();
	}

	/** The camera of devUID did not connect in time. */
	public abstract void errorState(String devUID, MyCamera camera);

	/** Called after errorState when the timeout has run out. */
	public abstract void finish_TIMEOUT();
}
