/*
 * Drives MainActivity, the ViewCameraListActivity picker, the visit-record screen and the app's
 * push and connectivity broadcasts under Robolectric. Devices enter two ways: saveDevice writes
 * rows to the device table, which MainActivity loads at setup, while addDevice fills the static
 * XMMainActivity.CameraList and DeviceList directly. Because those lists are static, tearDown
 * empties them after every test. Helpers idle the main looper before reading views, click list
 * rows and read the started intents from the shadow. The push-mapping test polls a StandInServer's
 * push record.
 */
package com.tutk.P2PCam264.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import appteam.DatabaseManager;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.ConfigSettingActivity;
import com.tutk.P2PCam264.EditXMDeviceActivity;
import com.tutk.P2PCam264.ForgetPwdActivity;
import com.tutk.P2PCam264.GridViewGalleryActivity;
import com.tutk.P2PCam264.MainActivity;
import com.tutk.P2PCam264.RegisterActivity;
import com.tutk.P2PCam264.ViewCameraListActivity;
import com.tutk.P2PCam264.ViewDevVisitRecordActivity;
import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.P2PCam264.ui.EventLIstActivity;
import com.tutk.push.TPNSManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The Robolectric application; tables and preferences written through it are what the
     * activities under test read back.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Without clearing, cameras left by one test would shift the next test's size and index
        // checks.
        XMMainActivity.CameraList.clear();
        XMMainActivity.DeviceList.clear();
    }

    /**
     * Every saved row shares account admin, password pw and channel 0; only uid and nickname vary.
     */
    private void saveDevice(String uid, String nick) {
        new DatabaseManager(ctx).getWritableDatabase().execSQL("INSERT INTO device (dev_uid, dev_nickname, view_acc, "
                + "view_pwd, camera_channel) VALUES (?, ?, 'admin', 'pw', 0)", new Object[] {uid, nick});
    }

    /**
     * Counts rows of the table matching where with its ? args; a null where counts the whole
     * table, and try-with-resources closes the cursor.
     */
    private int rows(String table, String where, String... args) {
        try (android.database.Cursor c = new DatabaseManager(ctx).getReadableDatabase().query(table, null, where, args, null, null, null)) {
            return c.getCount();
        }
    }

    /** Adds a device to the shared lists as MainActivity does. */
    private static MyCamera addDevice(String uid, boolean connected) {
        MyCamera cam = new MyCamera(uid, "admin", "pw");
        XMMainActivity.CameraList.add(cam);
        // The DeviceInfo takes the camera's UUID, so entries at the same index of both lists share
        // one UUID.
        XMMainActivity.DeviceList.add(new DeviceInfo(0, cam.getUUID(), "Dev " + uid, uid, "admin", "pw", "", 0, 0, 0));
        // Only devices added as connected open a session; the picker and network tests need some
        // cameras left unconnected.
        if (connected) cam.connect(uid);
        return cam;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first so pending list updates reach the adapter. It then builds a fresh view for the
     * position with no recycled view, which works whether or not the row is laid out.
     */
    private static String rowText(Activity a, int list, int row, int id) {
        idle();
        ListView lv = a.findViewById(list);
        return ((TextView) lv.getAdapter().getView(row, null, lv).findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int list, int row) {
        ListView lv = a.findViewById(list);
        // Passes the row as both position and id, with a null view.
        lv.performItemClick(null, row, row);
        idle();
    }

    /**
     * Consumes the next started intent, so each call returns a later one, or null when none is
     * left.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    private static void assertOpens(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    /**
     * nType selects what the picker does with the chosen camera; devUID, which may be null, names
     * the current one.
     */
    private Activity picker(int nType, String devUID) {
        return Robolectric.buildActivity(ViewCameraListActivity.class, new Intent(ctx, ViewCameraListActivity.class)
                .putExtra("nType", nType).putExtra("devUID", devUID)).setup().get();
    }

    @Test
    public void mainLoadsSavedDevicesShowsStatusAndOpensDeviceScreen() {
        saveDevice("UID1", "Front door");
        saveDevice("UID2", "Garden");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Rows load in insertion order, so index 1 is UID2, nickname Garden.
        assertEquals(2, XMMainActivity.CameraList.size());
        MyCamera cam = XMMainActivity.CameraList.get(1);
        DeviceInfo dev = XMMainActivity.DeviceList.get(1);
        assertEquals("UID2", cam.getUID());
        assertEquals(dev.UUID, cam.getUUID());
        // Loading also connects channel 0, which is why the row reads Online.
        assertTrue(cam.isChannelConnected(0));
        assertEquals("Garden", rowText(a, R.id.lv_device, 1, R.id.dev_name));
        assertEquals("Online", rowText(a, R.id.lv_device, 1, R.id.dev_status));
        assertTrue(dev.Online);
        // The flag reads 1 while MainActivity is resumed and 0 after the pause checked at the end.
        assertEquals(1, DatabaseManager.n_mainActivity_Status);

        // A session report of 5 gives Wrong password, the same text getCheck_Device_Result returns
        // for code 5, and marks the device offline.
        cam.reportSessionInfo(5);
        assertEquals("Wrong password", rowText(a, R.id.lv_device, 1, R.id.dev_status));
        assertEquals(5, cam.Check_Device_Result);
        assertFalse(dev.Online);

        tap(a, R.id.lv_device, 1);
        // The device screen opens for a result, carrying the uid, the camera's UUID and channel 0.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertOpens(EditXMDeviceActivity.class, i);
        assertEquals("UID2", i.getStringExtra("dev_uid"));
        assertEquals(cam.getUUID(), i.getStringExtra("dev_uuid"));
        assertEquals(0, i.getIntExtra("camera_channel", -1));
        c.pause();
        assertEquals(0, DatabaseManager.n_mainActivity_Status);
    }

    @Test
    public void mainRemovesOrReconnectsAsTheDeviceScreenAnswers() {
        saveDevice("UID1", "Front door");
        saveDevice("UID2", "Garden");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyCamera first = XMMainActivity.CameraList.get(0);
        tap(a, R.id.lv_device, 0);
        Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
        // RESULT_OK with a devUID extra drops that device: it leaves both lists, its session
        // closes, its table row is deleted and the adapter shrinks to one row.
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra("devUID", "UID1"));
        idle();
        assertEquals(1, XMMainActivity.CameraList.size());
        assertEquals("UID2", XMMainActivity.DeviceList.get(0).UID);
        assertFalse(first.isSessionConnected());
        assertEquals(0, rows("device", "dev_uid = ?", "UID1"));
        assertEquals(1, ((ListView) a.findViewById(R.id.lv_device)).getAdapter().getCount());

        MyCamera cam = XMMainActivity.CameraList.get(0);
        int sid = cam.getMSID();
        tap(a, R.id.lv_device, 0);
        req = shadowOf(a).getNextStartedActivityForResult().intent;
        XMMainActivity.DeviceList.get(0).View_Password = "newpw"; // saved by the device screen
        // Result code 1 reconnects the camera with the password now in DeviceList, so the session
        // id changes and channel 0 connects again.
        shadowOf(a).receiveResult(req, 1, null);
        assertEquals("newpw", cam.getPassword());
        assertNotEquals(sid, cam.getMSID());
        assertTrue(cam.isChannelConnected(0));
    }

    @Test
    public void mainShowsPushedEventAndCountsIt() {
        saveDevice("UID1", "Front door");
        int before = MainActivity.nShowMessageCount;
        // The pushed uid is lower case while the saved one is UID1; the dialog title still shows
        // Front door, so the lookup ignores case.
        Intent push = new Intent(ctx, MainActivity.class).putExtra("dev_uid", "uid1").putExtra("event_type", "2000");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, push).setup();
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Front door", d.getTitle().toString());
        assertEquals("New event (type 2000)", d.getMessage().toString());
        // nShowMessageCount is static, so the test compares against its value at the start. A
        // later intent through newIntent counts once more.
        assertEquals(before + 1, MainActivity.nShowMessageCount);
        c.newIntent(push);
        assertEquals(before + 2, MainActivity.nShowMessageCount);
    }

    @Test
    public void mainWithoutDevicesShowsEmptyListAndResultTexts() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, ((ListView) a.findViewById(R.id.lv_device)).getAdapter().getCount());
        String shown = "";
        // Codes 0 to 10 are joined with |. Codes 0, 7 and 9 give empty strings; 1 is Connecting, 6
        // Connection timed out, 8 Connection failed and 10 Sleeping.
        for (int code : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10})
            shown += MainActivity.getCheck_Device_Result(a, code) + "|";
        assertEquals("|Connecting|Online|Offline|Unknown device|Wrong password|Connection timed out||"
                + "Connection failed||Sleeping|", shown);
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 seconds), idling the main looper each time so
     * callbacks from background work run. The final assert fails if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void mainMenuOpensScreensAndPushSettingKeepsTpnsMapping() throws Exception {
        StandInServer server = new StandInServer(0).start();
        try {
            // Set before MainActivity is built so its push registrations reach the server.
            TPNSManager.URL = server.base() + "/tpns?";
            // The server keys mappings by this ANDROID_ID, so mapped("mainudid") reads this
            // device's set.
            Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "mainudid");
            // Push is switched on in the "Push Setting" preferences, so both saved uids are mapped
            // at startup.
            ctx.getSharedPreferences("Push Setting", 0).edit().putBoolean("settings", true).commit();
            saveDevice("UID1", "Front door");
            saveDevice("UID2", "Garden");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            HashSet<String> both = new HashSet<>(Arrays.asList("UID1", "UID2"));
            waitFor(() -> both.equals(server.push.mapped("mainudid")));
            Menu menu = new RoboMenu(a);
            a.onCreateOptionsMenu(menu);
            String opened = "";
            Intent settings = null;
            // Each menu item is selected in turn and opens a screen for result. The first intent,
            // from Settings, is kept to answer later, and a missing nType prints as -1.
            for (int i = 0; i < menu.size(); i++) {
                a.onOptionsItemSelected(menu.getItem(i));
                Intent in = shadowOf(a).getNextStartedActivityForResult().intent;
                if (settings == null) settings = in;
                opened += menu.getItem(i).getTitle() + ">" + in.getComponent().getClassName().replace("com.tutk.P2PCam264.", "")
                        + in.getIntExtra("nType", -1) + " ";
            }
            assertEquals("Settings>ConfigSettingActivity-1 Album>ViewCameraListActivity0 Events>ViewCameraListActivity1 "
                    + "Visit records>ViewCameraListActivity7 Register>RegisterActivity-1 "
                    + "Forgot password>ForgetPwdActivity-1 ", opened);
            // Answering the settings screen with settings false removes every mapping for this
            // device id.
            shadowOf(a).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("settings", false));
            waitFor(() -> server.push.mapped("mainudid").isEmpty());
            // Clearing the client record first lets the last assert show that turning push back on
            // registers the client again, not only the mappings.
            server.push.clients.clear();
            shadowOf(a).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("settings", true));
            waitFor(() -> both.equals(server.push.mapped("mainudid")));
            assertTrue(server.push.clients.containsKey("mainudid"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pickerWithOneCameraOpensItsScreen() {
        MyCamera cam = addDevice("UID1", true);
        // With one camera the picker acts without a tap. Type 0 opens the gallery with Snapshot
        // and Record paths under the uid and finishes. Type 7 opens visit records and finishes.
        // Type 1 opens the event list but stays open.
        Activity a = picker(0, null);
        Intent i = started(a);
        assertOpens(GridViewGalleryActivity.class, i);
        assertEquals("UID1", i.getStringExtra("snap"));
        assertTrue(i.getStringExtra("images_path").endsWith("/Snapshot/UID1"));
        assertTrue(i.getStringExtra("videos_path").endsWith("/Record/UID1"));
        assertTrue(a.isFinishing());
        a = picker(7, null);
        i = started(a);
        assertOpens(ViewDevVisitRecordActivity.class, i);
        assertEquals("UID1", i.getStringExtra("dev_uid"));
        assertTrue(a.isFinishing());
        a = picker(1, null);
        i = started(a);
        assertOpens(EventLIstActivity.class, i);
        assertEquals(cam.getUUID(), i.getStringExtra("dev_uuid"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void pickerWithSeveralCamerasActsOnTappedRow() {
        addDevice("UID1", true);
        addDevice("UID2", true);
        int[] types = {0, 7, 1};
        Class<?>[] opened = {GridViewGalleryActivity.class, ViewDevVisitRecordActivity.class, EventLIstActivity.class};
        for (int t = 0; t < types.length; t++) {
            Activity a = picker(types[t], null);
            // With two cameras nothing starts until a row is tapped; type 0 passes the uid as
            // snap, the others as dev_uid.
            assertNull(started(a));
            tap(a, R.id.snotshop_list, 1);
            Intent i = started(a);
            assertOpens(opened[t], i);
            assertEquals("UID2", types[t] == 0 ? i.getStringExtra("snap") : i.getStringExtra("dev_uid"));
        }
        Activity a = picker(102, null); // Bind_Unlock, as Bind_Alarm and Bind_Camera
        tap(a, R.id.snotshop_list, 1);
        // The bind type returns the tapped row's uid as a result and finishes instead of opening a
        // screen.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("UID2", shadowOf(a).getResultIntent().getStringExtra("dev_uid"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void switchDevTicksCurrentAndReturnsConnectedCamera() {
        MyCamera on = addDevice("UID1", true);
        MyCamera off = addDevice("UID2", false);
        Activity a = picker(8, "UID1");
        // The tick shows only on the row whose uid matches devUID.
        assertEquals(View.VISIBLE, shownRow(a, 0).findViewById(R.id.tv_choose).getVisibility());
        assertEquals(View.GONE, shownRow(a, 1).findViewById(R.id.tv_choose).getVisibility());
        tap(a, R.id.snotshop_list, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A connected camera is returned at once, by UUID.
        assertEquals(on.getUUID(), shadowOf(a).getResultIntent().getStringExtra("dev_uuid"));
        assertTrue(a.isFinishing());

        a = picker(8, "UID1");
        ListView lv = a.findViewById(R.id.snotshop_list);
        // Clicked without idling, so the state right after the click is seen: the unconnected
        // camera is first sent a device-info request and the picker stays open.
        lv.performItemClick(null, 1, 1);
        assertEquals(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_DEVINFO_REQ, off.sent.get(0).type);
        assertFalse(a.isFinishing()); // waits for the camera's report
        idle();
        // Once the looper runs, the last command sent is the audio-out format request, and the
        // picker returns UID2 and finishes.
        assertEquals(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_GETAUDIOOUTFORMAT_REQ, off.sent.get(off.sent.size() - 1).type);
        assertEquals("UID2", shadowOf(a).getResultIntent().getStringExtra("dev_uid"));
        assertTrue(a.isFinishing());
    }

    /**
     * getChildAt counts from the first visible row, so it matches list positions only while the
     * list sits at the top, as it does here after idling.
     */
    private static View shownRow(Activity a, int row) {
        idle();
        return ((ListView) a.findViewById(R.id.snotshop_list)).getChildAt(row);
    }

    @Test
    public void visitRecordsNewestFirstAndDelete() {
        DatabaseManager db = new DatabaseManager(ctx);
        db.addEalinkVisitRecord("UID1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "10:00");
        // The 128 rows for UID2 check that the screen filters by uid; UID1 has rows at 10:00 and
        // 11:00, 130 rows in all.
        for (int i = 0; i < 128; i++) db.addEalinkVisitRecord("UID2", null, "10:30");
        db.addEalinkVisitRecord("UID1", null, "11:00");
        // The uid extra is lower case, yet both UID1 rows are listed, newest first.
        Activity a = Robolectric.buildActivity(ViewDevVisitRecordActivity.class,
                new Intent().putExtra("dev_uid", "uid1")).setup().get();
        idle();
        ListView lv = a.findViewById(R.id.snotshop_list);
        assertEquals(2, lv.getAdapter().getCount());
        assertEquals("11:00", ((TextView) lv.getChildAt(0).findViewById(R.id.tv_time)).getText());
        assertEquals("10:00", ((TextView) lv.getChildAt(1).findViewById(R.id.tv_time)).getText());
        // The delete button stays hidden until the bar's right button switches the list into edit
        // mode.
        View del = lv.getChildAt(0).findViewById(R.id.btn_edit);
        assertEquals(View.GONE, del.getVisibility());
        a.findViewById(R.id.bar_right_btn).performClick();
        idle();
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        idle();
        assertEquals(1, lv.getAdapter().getCount());
        // Deleting the 11:00 row also removes it from the table, leaving 129 of 130.
        assertEquals(129, rows("Ealink_visit_record", null));
        assertEquals(0, rows("Ealink_visit_record", "time = ?", "11:00"));
    }

    @Test
    public void pushBroadcastOpensMainUnlessInLiveView() {
        MyCamera cam = addDevice("UID1", true);
        // A com.tutk.gcm broadcast starts MainActivity from the application with the uid and event
        // type. Once the camera is in live view, no activity starts.
        Intent push = new Intent("com.tutk.gcm").putExtra("dev_uid", "UID1").putExtra("event_type", "2000");
        ctx.sendBroadcast(push);
        idle();
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertOpens(MainActivity.class, i);
        assertEquals("UID1", i.getStringExtra("dev_uid"));
        assertEquals("2000", i.getStringExtra("event_type"));
        cam.isInLiveView = true;
        ctx.sendBroadcast(push);
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void networkUpReconnectsFirstLiveCamera() {
        // UID0 is unconnected and listed first, so the first connected camera is UID1.
        addDevice("UID0", false);
        MyCamera first = addDevice("UID1", true), second = addDevice("UID2", true);
        int s1 = first.getMSID(), s2 = second.getMSID();
        // A disconnect report leaves the session id unchanged.
        network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(s1, first.getMSID());
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network(type, true);
            // The old s1 is read before the assignment, so each pass checks that an up report
            // opens a new session, WiFi first and then mobile, and s1 then holds the newest id.
            assertNotEquals(s1, s1 = first.getMSID());
            assertTrue(first.isChannelConnected(0));
        }
        // The second connected camera keeps its session throughout.
        assertEquals(s2, second.getMSID());
    }

    /**
     * Builds a NetworkInfo of the given type and state, sends it as the connectivity broadcast
     * extra, and idles so receivers run.
     */
    private void network(int type, boolean up) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        idle();
    }
}
