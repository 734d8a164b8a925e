/*
 * Abstract broadcast receiver that an app subclasses to get notifications and to supply login
 * data. A connectivity broadcast while offline stops AgzaDispatcher. An intent whose extras hold a
 * uid, alert and eventType becomes a NotifyInfo passed to onReceiveNotify, and handling ends
 * there. Every other intent, including startWithApp ones, saves the connection options and URI and
 * then starts or notifies the dispatcher. Subclasses must return a non-empty user name and
 * password. Host, port and URI come from DefaultConfig unless overridden.
 */
package com.tutk.agza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import util.NetworkUtils;

public abstract class BaseAgzaReceiver extends BroadcastReceiver {
	
    /**
     * Replaced on each onReceive, so getContext returns the context of the latest broadcast, or
     * null before the first one.
     */
    private Context context;
    
	/**
	 * Gets a NotifyInfo whose uid, alert and eventType are non-null; sound, file and mime may be
	 * null.
	 */
	public abstract void onReceiveNotify(NotifyInfo notify);

	@Override
	public final void onReceive(Context context, Intent intent) {

		Log.i("BaseAgzaReceiver", "!!!!!! onReceive: " + context);

		this.context = context;
		String action = intent == null ? null : intent.getAction();

		// This branch does not return, so a connectivity broadcast also goes through the extras
		// and connection steps below.
		if (action != null && action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

			if (!NetworkUtils.isNetworkAvailable(context)) {
				Log.i("BaseAgzaReceiver", "!!!!!! Not connected to Internet, stop AgzaDispatcher");
				AgzaDispatcher.stopDispatcher(context);
			}	
		}				

		boolean startWithApp = false;
		Bundle extras = intent.getExtras();
		if (extras != null) {
			if (extras.getBoolean("startWithApp")) {

				startWithApp = true;

			} else {

				String uid       = extras.getString("uid");
				String alert     = extras.getString("alert");
				String eventType = extras.getString("eventType");
				// getLong gives 0 when the extra is absent.
				long eventTime   = extras.getLong("eventTime");
				String sound     = extras.getString("sound");				
				
				String file = extras.getString("file");
				String mime = extras.getString("mime");
				
				Log.i("BaseAgzaReceiver", "onReceiveNotify uid:" + uid + 
						", alert: "+ alert + 
						", evenType: "+ eventType + 						
						", sound: "+ sound + 
						", eventTime: "+ eventTime + 
						", filename"+ file + 
						", mime" + mime);

				// If any of the three is missing, handling falls through to the connection steps
				// instead of notifying.
				if (uid != null && alert != null && eventType != null) {

					NotifyInfo notify = new NotifyInfo();
					notify.setUID(uid);
					notify.setAlert(alert);
					notify.setEventType(eventType);			
					notify.setEventTime(eventTime);
					notify.setSound(sound);			
					notify.setFile(file);
					notify.setMIME(mime);
					
					onReceiveNotify(notify);
					return;
				}
			}
		}

		// Each getter is called twice here and again below, so subclasses should return the same
		// value each time.
		boolean hasCredentials = this.getUsername() != null && this.getUsername().length() > 0 &&
				this.getPassword() != null && this.getPassword().length() > 0; 
		if (!hasCredentials) {
			// The exception leaves onReceive, so nothing is saved and the dispatcher is not
			// started.
			throw new NullPointerException("user name or password is null or its length is zero, " +
					"please confirm implementation of getUsername() and getPassword().");
		}

		// Saved on every non-notification broadcast, before any start, so overridden host, port
		// and URI are in place when the dispatcher connects.
		AgzaDispatcher.saveConnectOptions(context, getAgza_Host(), getAgza_Port(), getUsername(), getPassword());
		AgzaDispatcher.saveKpnsURI(context, getKpnsURI());
		if (!AgzaDispatcher.isConnected()) {

			if (startWithApp) {

				AgzaDispatcher.actionStartWithApp(context);

			} else {

				AgzaDispatcher.startDispatcher(context);
			}

		} else {

			// When already connected, a startWithApp request only triggers notifyAppConnected with
			// false.
			if (startWithApp)
				AgzaDispatcher.notifyAppConnected(context, false);

			Log.i("BaseAgzaReceiver", "!!!!!! AgzaDispatcher is connected");
		}
	}    
	
    /**
     * @return the context
     */
    protected Context getContext() {
        return context;
    }    
    
	protected abstract String getPassword();

	protected abstract String getUsername();	

	/**
	 * Override to point at another server; the result is saved through saveConnectOptions on each
	 * broadcast.
	 */
	protected String getAgza_Host() {
		return DefaultConfig.host;
	}
	protected int getAgza_Port() {		
		return DefaultConfig.port;
	}
	protected String getKpnsURI() {
		return DefaultConfig.kpnsUri;
	}	
}
