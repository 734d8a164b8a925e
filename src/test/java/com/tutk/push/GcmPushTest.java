/*
 * Drives the GCM push path under Robolectric. A local HTTP server receives the TPNS requests, and
 * pushes are delivered as RECEIVE intents to PushListenerService. Results are read from the app
 * database, the shadow notification manager and broadcasts with action com.tutk.gcm. setUp points
 * TPNSManager.URL at that server and fixes ANDROID_ID, the key under which the server must record
 * this client. tearDown stops the server and resets the static camera list, device list and main
 * activity status, which outlive each test.
 */
package com.tutk.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.tutk.Const;
import com.tutk.P2PCam264.MainActivity;
import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import appteam.DatabaseManager;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    private static final String UDID = "gcmudid01";
    private StandInServer server;
    private Application ctx;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0).start();
        TPNSManager.URL = server.base() + "/tpns?";
        ctx = RuntimeEnvironment.getApplication();
        // The registration test looks up the TPNS client under this value, so it must match UDID.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, UDID);
    }

    @After
    public void tearDown() {
        server.stop();
        XMMainActivity.CameraList.clear();
        XMMainActivity.DeviceList.clear();
        DatabaseManager.n_mainActivity_Status = 0;
    }

    /**
     * A known device needs both a row in the device table and entries in XMMainActivity's static
     * CameraList and DeviceList; the lists are cleared in tearDown.
     */
    private void addDevice(String uid, String nick) {
        SQLiteDatabase db = new DatabaseManager(ctx).getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("dev_uid", uid);
        v.put("dev_nickname", nick);
        long id = db.insert("device", null, v);
        db.close();
        MyCamera cam = new MyCamera(uid, "admin", "888888");
        XMMainActivity.CameraList.add(cam);
        XMMainActivity.DeviceList.add(new DeviceInfo(id, cam.getUUID(), nick, uid, "admin", "888888", "", 3, 0, 0));
    }

    /** Delivers a GCM message as GCM does: the data as extras of a RECEIVE intent. */
    private void push(String uid, String alert, String type) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        i.putExtra("from", "1234");
        i.putExtra("uid", uid);
        i.putExtra("alert", alert);
        // Fixed event time, which the foreground test expects back unchanged in the broadcast
        // extras.
        i.putExtra("event_time", "1700000000");
        i.putExtra("event_type", type);
        i.putExtra("sound", "1");
        // Runs onStartCommand once with this intent; the tests assert right after push returns,
        // without waiting, so handling must finish inside this call.
        Robolectric.buildService(PushListenerService.class, i).create().startCommand(0, 1);
    }

    /**
     * Counts visit records for a uid. If any exist, it also checks the newest one: its snapshot
     * must decode to a 64-pixel-wide bitmap and its time must match the yyyy-MM-dd HH:mm:ss
     * pattern.
     */
    private int records(String uid) {
        SQLiteDatabase db = new DatabaseManager(ctx).getReadableDatabase();
        Cursor c = db.rawQuery("SELECT snapshot, time FROM Ealink_visit_record WHERE dev_uid = ?", new String[] { uid });
        int n = c.getCount();
        if (c.moveToLast()) {
            Bitmap snap = DatabaseManager.getBitmapFromByteArray(c.getBlob(0));
            assertEquals(64, snap.getWidth());
            assertTrue(c.getString(1).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        c.close();
        db.close();
        return n;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<Intent> gcmBroadcasts() {
        // Other broadcasts the app may send are filtered out, so only com.tutk.gcm ones are
        // counted.
        return shadowOf(ctx).getBroadcastIntents().stream()
                .filter(b -> "com.tutk.gcm".equals(b.getAction())).collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void pushForUnknownUidOnlyStoresVisitRecord() {
        // No device was added, yet a visit record must still be stored; only the notification and
        // the broadcast are skipped.
        push("GCMUNKNOWN000001", "Visitor", "2000");
        assertEquals(1, records("GCMUNKNOWN000001"));
        assertTrue(notifications().isEmpty());
        assertTrue(gcmBroadcasts().isEmpty());
    }

    @Test
    public void pushWhileMainActivityAwayNotifiesWithDeviceAndAlert() {
        // The device is stored in upper case but the push carries lower case. The record is kept
        // under the pushed form, while the notification still finds the nickname "Front door".
        addDevice("GCMKNOWN00000001", "Front door");
        push("gcmknown00000001", "Someone rang", "2000");
        assertEquals(1, records("gcmknown00000001"));
        assertTrue(gcmBroadcasts().isEmpty());
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        assertEquals("Front door", shadowOf(n).getContentTitle().toString());
        assertEquals("Someone rang", shadowOf(n).getContentText().toString());
        assertEquals(Const.LOGO_RES, n.getSmallIcon().getResId());
        // The notification's content intent must open MainActivity with the pushed uid and event
        // type as extras.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("gcmknown00000001", open.getStringExtra("dev_uid"));
        assertEquals("2000", open.getStringExtra("event_type"));
    }

    @Test
    public void pushWhileMainActivityInFrontBroadcastsDoorbellAndNotifiesOthers() {
        addDevice("GCMKNOWN00000002", "Gate");
        // Status 1 marks the main activity as in front; tearDown puts it back to 0 for the other
        // tests.
        DatabaseManager.n_mainActivity_Status = 1;
        push("GCMKNOWN00000002", "Ring", "2000");
        assertTrue(notifications().isEmpty());
        assertEquals(1, gcmBroadcasts().size());
        Intent b = gcmBroadcasts().get(0);
        assertEquals("GCMKNOWN00000002", b.getStringExtra("dev_uid"));
        assertEquals("2000", b.getStringExtra("event_type"));
        assertEquals("1700000000", b.getStringExtra("event_time"));
        assertEquals("1", b.getStringExtra("sound"));

        // Event type 3 is handled differently while in front: no new broadcast, one notification
        // with the alert text, and a second visit record.
        push("GCMKNOWN00000002", "Door opened", "3");
        assertEquals(1, gcmBroadcasts().size());
        assertEquals(1, notifications().size());
        assertEquals("Door opened", shadowOf(notifications().get(0)).getContentText().toString());
        assertEquals(2, records("GCMKNOWN00000002"));
    }

    /**
     * Polls up to 250 times at 20 ms each, about 5 seconds, idling the main looper each round so
     * posted work can run. It then fails if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no TPNS request in time", done.getAsBoolean());
    }

    @Test
    public void registrationAndMappingsReachTpns() throws Exception {
        // The token is set before register, and the registration must carry it under "token" next
        // to the appid, language and device model.
        GooglePushUtils.TOKEN_GOOGLE = "tok123";
        GooglePushUtils.register(ctx);
        waitFor(() -> server.push.clients.containsKey(UDID));
        java.util.Map<String, String> reg = server.push.clients.get(UDID);
        assertEquals(GooglePushUtils.APPID_GOOGLE, reg.get("appid"));
        assertEquals(Locale.getDefault().getLanguage(), reg.get("lang"));
        assertEquals("tok123", reg.get("token"));
        assertEquals(Build.MODEL, reg.get("model"));

        // Mapping the same uid twice must leave it mapped once; the list comparison below also
        // checks the order of first mapping.
        GooglePushUtils.mapping(ctx, "GCMMAP0000000001");
        GooglePushUtils.mapping(ctx, "GCMMAP0000000001");
        GooglePushUtils.mapping(ctx, "GCMMAP0000000002");
        waitFor(() -> server.push.mapped(UDID).contains("GCMMAP0000000002"));
        assertEquals(Arrays.asList("GCMMAP0000000001", "GCMMAP0000000002"), server.push.mapped(UDID).stream().toList());

        GooglePushUtils.unmapping(ctx, "GCMMAP0000000001");
        waitFor(() -> !server.push.mapped(UDID).contains("GCMMAP0000000001"));
        assertEquals(1, server.push.mapped(UDID).size());

        addDevice("GCMSYNC000000001", "A");
        addDevice("GCMSYNC000000002", "B");
        // After the sync, the mapped set must equal exactly the two added devices. The comparison
        // shows that GCMMAP0000000002, still mapped before, was dropped.
        GooglePushUtils.syncMapping(ctx);
        waitFor(() -> server.push.mapped(UDID).contains("GCMSYNC000000001"));
        assertEquals(new HashSet<>(Arrays.asList("GCMSYNC000000001", "GCMSYNC000000002")), server.push.mapped(UDID));
    }
}
