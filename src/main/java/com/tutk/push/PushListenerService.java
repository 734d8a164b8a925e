/*
 * Handles incoming push messages by reading the device uid and event fields from the message
 * bundle, saving a visit record for that uid, and then either showing a notification or
 * rebroadcasting the event. The record is written before the uid is checked against the local
 * database, so unknown devices still get a record but produce no notification or broadcast.
 * Routing depends on the shared static DatabaseManager.n_mainActivity_Status flag and on the event
 * type.
 */
package com.tutk.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import appteam.DatabaseManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.LiveViewActivity;
import com.tutk.P2PCam264.XMMainActivity;

public class PushListenerService extends GcmListenerService {

    private static final String TAG = "PushListenerService";

    @Override
    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    public void onMessageReceived(String from, Bundle data) {

        Log.d(TAG, "onMessageReceived XMMainActivity.CameraList.size = " + XMMainActivity.CameraList.size());

        if (data != null) {

            String uid = data.getString("uid");
            String dev_alert = data.getString("alert");
            String eventTime = data.getString("event_time");
            String eventType = data.getString("event_type");
            String sound = data.getString("sound");

            // The record stores a fixed bundled image rather than anything from the message,
            // stamped with the current time from LiveViewActivity.getTimeStamp().
            DatabaseManager mDB = new DatabaseManager(this);
            Bitmap mBitmap = BitmapFactory
                    .decodeResource(getResources(),
                            R.drawable.view_event);
            mDB.addEalinkVisitRecord(uid, mBitmap,
                    LiveViewActivity.getTimeStamp());

            boolean foundContact = TPNSManager.foundInDatabase(this, uid);
            Log.d(TAG, " is found " + foundContact + " dev_uid == " + uid);
            if (!foundContact) {
                return;
            }
            // A status of 0 always yields a system notification, whatever the event type.
            if (DatabaseManager.n_mainActivity_Status == 0) {
                TPNSManager.showNotification(this, "google", uid, dev_alert, eventType,
                        1);
            } else {

                // Only type "2000" goes to in-app receivers as a "com.tutk.gcm" broadcast; its
                // extras use the key dev_uid rather than uid.
                if (eventType.equals("2000")) {

                    Intent mintent = new Intent("com.tutk.gcm");
                    Bundle mBundle = new Bundle();
                    mBundle.putString("dev_uid", uid);
                    mBundle.putString("event_type", eventType);
                    mBundle.putString("event_time", eventTime);
                    mBundle.putString("sound", sound);
                    mintent.putExtras(mBundle);
                    sendBroadcast(mintent);

                } else {
                    TPNSManager.showNotification(this, "google", uid, dev_alert, eventType,
                            1);
                }
            }
        }
    }
}
