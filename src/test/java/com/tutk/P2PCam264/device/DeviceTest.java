/*
 * Robolectric tests that drive the device settings screen EditXMDeviceActivity and the screens it
 * opens, against a MyCamera whose `sent` list records outgoing IOCtrl commands and whose
 * replyIOCtrl injects device replies. A local StandInServer takes over the cloud and
 * firmware-version URLs. setUp writes one device row to the database and puts the matching
 * DeviceInfo and MyCamera into XMMainActivity's static lists; tearDown empties those lists so no
 * test sees another's device. Each test opens the screen with open(), clicks views, feeds replies,
 * and idles the main looper before asserting. Work that finishes on background threads is awaited
 * with waitFor.
 */
package com.tutk.P2PCam264.device;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import appteam.DatabaseManager;

import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.*;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.P2PCam264.ui.EventLIstActivity;
import com.tutk.P2PCam264.utils.ConnectUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    private StandInServer server;
    private Context ctx;
    private MyCamera cam;
    private DeviceInfo dev;

    @Before
    public void setUp() throws Exception {
        // The server must be started before its base() is read into the two static URL fields
        // below.
        server = new StandInServer(0).start();
        // These are static fields, so every screen created afterwards in this process sends its
        // requests to this server.
        ConnectUtil.BASE_URL = server.base();
        EditXMDeviceActivity.CHECK_VERSION_URL = server.base() + "/ota/GET/i/novatek/Doorphone/NT96658";
        ctx = RuntimeEnvironment.getApplication();
        ContentValues cv = new ContentValues();
        cv.put("dev_uid", "UID1");
        cv.put("dev_nickname", "Front");
        cv.put("view_acc", "admin");
        cv.put("view_pwd", "123456");
        // insert returns the new row id, which goes into DeviceInfo; dbValue later looks the row
        // up by dev.DBID.
        long id = new DatabaseManager(ctx).getWritableDatabase().insert("device", null, cv);
        cam = new MyCamera("UID1", "admin", "123456");
        dev = new DeviceInfo(id, cam.getUUID(), "Front", "UID1", "admin", "123456", "", 0, 0, 0);
        // The screen is opened with this device's UID and UUID, so both lists must hold the pair
        // before open() runs.
        XMMainActivity.DeviceList.add(dev);
        XMMainActivity.CameraList.add(cam);
    }

    @After
    public void tearDown() {
        // The lists are static and outlive each test instance, so they are cleared here.
        XMMainActivity.DeviceList.clear();
        XMMainActivity.CameraList.clear();
        server.stop();
    }

    /** Opens the device screen as MainActivity does, the camera connected when online. */
    private Activity open(boolean online, String connStatus) {
        // Connects and starts channel 0 with the stored credentials, then sets Check_Device_Result
        // as these tests need for an online device.
        if (online) {
            cam.connect("UID1");
            cam.start(0, "admin", "123456");
            cam.Check_Device_Result = 2;
        }
        dev.Online = online;
        // Clearing the record means sentTypes() shows only what the screen sends from its creation
        // on; for example, unlockPasswordSwitch expects exactly [1812].
        cam.sent.clear();
        Intent i = new Intent(ctx, EditXMDeviceActivity.class).putExtra("dev_uid", "UID1")
                .putExtra("dev_uuid", dev.UUID).putExtra("camera_channel", 0);
        // conn_status is optional; statusAndReconnect passes "Given" and expects the status view
        // to show that text unchanged.
        if (connStatus != null) i.putExtra("conn_status", connStatus);
        return Robolectric.buildActivity(EditXMDeviceActivity.class, i).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, such as handler messages posted from camera
     * callbacks, so their UI changes can be asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 seconds in all, idling the looper on each pass so
     * results posted from worker threads reach the UI. It fails with "not in time" if the
     * condition still does not hold.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("not in time", done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Injects a reply on channel 0, then idles so the screen's handler processes it before the
     * caller asserts.
     */
    private void reply(int type, byte[] data) {
        cam.replyIOCtrl(0, type, data);
        idle();
    }

    private List<Integer> sentTypes() {
        List<Integer> out = new ArrayList<>();
        for (Camera.IOCtrl c : cam.sent) out.add(c.type);
        return out;
    }

    /**
     * Scans the whole record and keeps overwriting d, so it returns the newest payload of that
     * type, or null if none was sent.
     */
    private byte[] last(int type) {
        byte[] d = null;
        for (Camera.IOCtrl c : cam.sent) if (c.type == type) d = c.data;
        return d;
    }

    /**
     * Uses a fresh DatabaseManager, so the value comes from the table and not from in-memory
     * state. The column name is concatenated into the SQL, and moveToFirst assumes the row exists.
     */
    private String dbValue(String column) {
        Cursor c = new DatabaseManager(ctx).getReadableDatabase().rawQuery(
                "SELECT " + column + " FROM device WHERE _id = ?", new String[]{String.valueOf(dev.DBID)});
        c.moveToFirst();
        String v = c.getString(0);
        c.close();
        return v;
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Takes an AlertDialog.BUTTON_* constant. The idle afterwards lets work posted by the button
     * handler finish.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void statusAndReconnect() throws Exception {
        Activity a = open(true, "Given");
        assertEquals("Front", text(a, R.id.tv_dev_name));
        assertEquals("123456", text(a, R.id.edt_dev_pwd));
        assertEquals("Given", text(a, R.id.dev_status));
        // Session codes 1 and 2 are expected to show connecting and connected. A channel report of
        // 3 followed by session 2 is expected to show disconnect, and session code 5 shows wrong
        // password.
        cam.reportSessionInfo(1);
        idle();
        assertEquals(ctx.getString(R.string.connstus_connecting), text(a, R.id.dev_status));
        cam.reportSessionInfo(2);
        idle();
        assertEquals(ctx.getString(R.string.connstus_connected), text(a, R.id.dev_status));
        cam.reportChannelInfo(0, 3);
        cam.reportSessionInfo(2);
        idle();
        assertEquals(ctx.getString(R.string.connstus_disconnect), text(a, R.id.dev_status));
        EditText pwd = a.findViewById(R.id.edt_dev_pwd);
        // The field is disabled here so the wrong-password report can be seen re-enabling it.
        pwd.setEnabled(false);
        cam.reportSessionInfo(5);
        idle();
        assertEquals(ctx.getString(R.string.connstus_wrong_password), text(a, R.id.dev_status));
        assertTrue(pwd.isEnabled());

        pwd.setText("654321");
        View reconnect = a.findViewById(R.id.reconnect_lyt);
        cam.sent.clear();
        // The click is expected to save the typed password to DeviceInfo, the camera and the table
        // before it returns. The reconnect commands arrive later, which is why the next step
        // waits.
        reconnect.performClick();
        assertEquals("654321", dev.View_Password);
        assertEquals("654321", cam.getPassword());
        assertEquals("654321", dbValue("view_pwd"));
        waitFor(() -> cam.sent.size() == 4);
        idle();
        // The reconnect sends these four types in this order. The same order is expected after a
        // firmware upgrade completes.
        assertEquals(List.of(816, 808, 928, 1812), sentTypes());
        assertTrue(reconnect.hasOnClickListeners());
        assertEquals(ctx.getString(R.string.connstus_connected), text(a, R.id.dev_status));
        // The test clears the listener itself, so the next assert shows receiveSID(3) does not put
        // one back, while receiveSID(-1) does.
        reconnect.setOnClickListener(null);
        ((EditXMDeviceActivity) a).receiveSID(3);
        assertFalse(reconnect.hasOnClickListeners());
        ((EditXMDeviceActivity) a).receiveSID(-1);
        assertTrue(reconnect.hasOnClickListeners());
    }

    @Test
    public void renameShowsNewName() {
        Activity a = open(false, null);
        a.findViewById(R.id.ibtn_edit_name).performClick();
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        Activity r = Robolectric.buildActivity(RenameDevActivity.class, i).setup().get();
        EditText name = r.findViewById(R.id.edtNickName);
        assertEquals("Front", name.getText().toString());
        name.setText("  ");
        r.findViewById(R.id.bar_right_btn).performClick();
        assertFalse(r.isFinishing());
        name.setText("Back door");
        r.findViewById(R.id.bar_right_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
        assertEquals("Back door", dev.NickName);
        assertEquals("Back door", dbValue("dev_nickname"));
        // The same intent captured at launch is used, so the result is matched to the request that
        // opened the rename screen.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        assertEquals("Back door", text(a, R.id.tv_dev_name));
    }

    @Test
    public void leavingSavesToCloud() throws Exception {
        Activity a = open(false, null);
        ((EditText) a.findViewById(R.id.edt_dev_pwd)).setText("");
        // Both the down and the up event are dispatched so the activity sees a complete back
        // press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ctx.getString(R.string.tips_dev_security_code), dialogMessage());
        assertFalse(a.isFinishing());

        // not signed in: the cloud refuses and the table keeps the old password
        ((EditText) a.findViewById(R.id.edt_dev_pwd)).setText("abcdef");
        a.findViewById(R.id.bar_left_btn).performClick();
        assertTrue(a.isFinishing());
        assertEquals("abcdef", dev.View_Password);
        waitFor(() -> "not logged in".equals(ShadowToast.getTextOfLatestToast()));
        // The table still holds the value from setUp because the cloud refused the change.
        assertEquals("123456", dbValue("view_pwd"));

        // commit() writes the preference synchronously, so screen b sees the signed-in state when
        // it is created.
        ctx.getSharedPreferences("info", Context.MODE_PRIVATE).edit().putString("pid", "u1").commit();
        // Restores the password that screen a changed in memory, so screen b starts from the same
        // state as screen a.
        dev.View_Password = "123456";
        Activity b = open(false, null);
        ((EditText) b.findViewById(R.id.edt_dev_pwd)).setText("abcdef");
        b.findViewById(R.id.bar_left_btn).performClick();
        // The table changes only after the cloud reply arrives on another thread, hence the
        // polling. The server then holds the device's nickname under its UID.
        waitFor(() -> "abcdef".equals(dbValue("view_pwd")));
        assertEquals("Front", server.cloud.deviceNames.get("UID1"));
    }

    @Test
    public void unlockPasswordSwitch() {
        Activity a = open(true, null);
        assertEquals(List.of(1812), sentTypes());
        assertEquals(View.GONE, a.findViewById(R.id.pwd_lyt).getVisibility());
        reply(1813, Packet.intToByteArray_Little(0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pwd_lyt).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.changePwd_lyt).getVisibility());
        a.findViewById(R.id.ibtn_pwd).performClick();
        // Enabling needs no dialog; the 1814 payload starts with little-endian 1, and a 1815 reply
        // of 0 sets nEnable to 1.
        assertEquals(1, Packet.byteArrayToInt_Little(last(1814), 0));
        reply(1815, Packet.intToByteArray_Little(0));
        assertEquals(1, dev.nEnable);

        // Disabling opens a dialog that asks for the password. The 1814 payload then holds int 0
        // in bytes 0–3, ASCII "4321" in bytes 4–7 and a zero byte at index 8.
        a.findViewById(R.id.ibtn_pwd).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edtPasswd)).setText("4321");
        press(AlertDialog.BUTTON_POSITIVE);
        byte[] off = last(1814);
        assertEquals(0, Packet.byteArrayToInt_Little(off, 0));
        assertEquals("4321", new String(off, 4, 4));
        assertEquals(0, off[8]);
        reply(1815, Packet.intToByteArray_Little(0));
        assertEquals(0, dev.nEnable);
    }

    @Test
    public void doorSwitchesAndAdvancedPassword() {
        Activity a = open(true, null);
        // This row both sends 1808 and starts AdvancedSettingActivity for a result, so one click
        // is checked for both effects.
        a.findViewById(R.id.editDev_lyt).performClick();
        assertTrue(sentTypes().contains(1808));
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AdvancedSettingActivity.class.getName(), i.getComponent().getClassName());
        // A 20-byte 1809 reply with little-endian 2 in bytes 0–3 and byte 4 set to 1 must make
        // both door rows visible.
        byte[] doors = new byte[20];
        System.arraycopy(Packet.intToByteArray_Little(2), 0, doors, 0, 4);
        doors[4] = 1;
        reply(1809, doors);
        assertEquals(View.VISIBLE, a.findViewById(R.id.b_door_lyt).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.l_door_lyt).getVisibility());
        // Each switch toggles its flag and sends 1810; the first two payload bytes are {1,1} after
        // the l-door tap and {0,0} after the b-door tap.
        a.findViewById(R.id.ibtn_ldoor_sw).performClick();
        assertEquals(1, dev.bEnable2);
        assertArrayEquals(new byte[]{1, 1}, java.util.Arrays.copyOf(last(1810), 2));
        a.findViewById(R.id.ibtn_bdoor_sw).performClick();
        assertEquals(0, dev.bEnable1);
        assertArrayEquals(new byte[]{0, 0}, java.util.Arrays.copyOf(last(1810), 2));

        Activity s = Robolectric.buildActivity(AdvancedSettingActivity.class, i).setup().get();
        ((EditText) s.findViewById(R.id.edtOldSecurityCode)).setText("123456");
        ((EditText) s.findViewById(R.id.edtNewSecurityCode)).setText("abcdefg");
        ((EditText) s.findViewById(R.id.edtConfirmSecurityCode)).setText("abcdefh");
        s.findViewById(R.id.bar_right_btn).performClick();
        assertEquals(ctx.getString(R.string.tips_new_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        ((EditText) s.findViewById(R.id.edtConfirmSecurityCode)).setText("ABCDEFG");
        s.findViewById(R.id.bar_right_btn).performClick();
        byte[] req = last(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_REQ);
        assertEquals("abcdefg", new String(req, 32, 7));
        reply(AVIOCTRLDEFs.IOTYPE_USER_IPCAM_SETPASSWORD_RESP, Packet.intToByteArray_Little(0));
        assertTrue(s.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

        // Passing the advanced screen's own result intent back is expected to fill the password
        // field and DeviceInfo. The settings screen then finishes with result code 1.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("abcdefg", text(a, R.id.edt_dev_pwd));
        assertEquals("abcdefg", dev.View_Password);
        assertEquals(1, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    /**
     * A non-null version is stored on the server under "NT96658" before the screen opens. A
     * 36-byte 817 reply carries 0x01000002 in little-endian at offset 32. Pressing the neutral
     * button of the dialog that follows starts the online lookup, whose outcome callers wait for.
     */
    private Activity checkFirmware(String version) throws Exception {
        if (version != null) server.firmware.versions.put("NT96658", version);
        Activity a = open(true, null);
        a.findViewById(R.id.lin_check_update).performClick();
        assertTrue(sentTypes().contains(816));
        byte[] info = new byte[36];
        System.arraycopy(Packet.intToByteArray_Little(0x01000002), 0, info, 32, 4);
        reply(817, info);
        press(AlertDialog.BUTTON_NEUTRAL);
        return a;
    }

    @Test
    public void firmwareCheck() throws Exception {
        checkFirmware("1.0.0.2");
        waitFor(() -> ctx.getString(R.string.noUpgrade).equals(dialogMessage()));

        Activity a = checkFirmware("1.0.1.0");
        waitFor(() -> dialogMessage().contains("1.0.1.0"));
        press(AlertDialog.BUTTON_POSITIVE);
        // Accepting the upgrade sends 2048 and sets RESULT_CODE_XMMAINED as the screen's result.
        assertTrue(sentTypes().contains(2048));
        assertEquals(EditXMDeviceActivity.RESULT_CODE_XMMAINED, shadowOf(a).getResultCode());

        // With no version stored, the lookup is expected to report "No firmware for NT96658".
        server.firmware.versions.clear();
        checkFirmware(null);
        waitFor(() -> "No firmware for NT96658".equals(dialogMessage()));

        // Port 1 on the loopback address is used where the test expects the connection to fail,
        // which must show the connect-failed toast.
        EditXMDeviceActivity.CHECK_VERSION_URL = "http://127.0.0.1:1/ota";
        Activity b = checkFirmware(null);
        waitFor(() -> ctx.getString(R.string.tips_wifi_connect_failed).equals(ShadowToast.getTextOfLatestToast()));

        // Cleared so that the types checked below come only from the 2049 reply and the button
        // press that follows it.
        cam.sent.clear();
        reply(2049, Packet.intToByteArray_Little(0));
        assertEquals(ctx.getString(R.string.upgradeFWOK), dialogMessage());
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(List.of(816, 808, 928, 1812), sentTypes());
        assertTrue(b.isFinishing());

        Activity off = open(false, null);
        off.findViewById(R.id.lin_check_update).performClick();
        assertEquals(ctx.getString(R.string.txt_dev_not_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteReturnsUid() {
        // Confirming deletion returns RESULT_OK with the device UID in the "devUID" extra.
        Activity a = open(false, null);
        a.findViewById(R.id.delDev_lyt).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("UID1", shadowOf(a).getResultIntent().getStringExtra("devUID"));
    }

    /**
     * getNextStartedActivity consumes the recorded intent, so consecutive taps each see their own
     * launch.
     */
    private Intent tap(Activity a, int id, Class<?> opens) {
        a.findViewById(id).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(opens.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void rowsOpenTheirScreens() {
        // While offline, the event and edit rows must start nothing and show the not-connected
        // toast.
        Activity off = open(false, null);
        off.findViewById(R.id.viewEvent_lyt).performClick();
        off.findViewById(R.id.editDev_lyt).performClick();
        assertNull(shadowOf(off).getNextStartedActivity());
        assertEquals(ctx.getString(R.string.txt_dev_not_connect), ShadowToast.getTextOfLatestToast());

        Activity a = open(true, null);
        Intent ev = tap(a, R.id.viewEvent_lyt, EventLIstActivity.class);
        assertEquals("UID1", ev.getStringExtra("dev_uid"));
        assertEquals("Front", ev.getStringExtra("dev_nickname"));
        // The album receives the UID in "snap" and paths ending in Snapshot/UID1 and Record/UID1.
        Intent al = tap(a, R.id.ablum_lyt, GridViewGalleryActivity.class);
        assertEquals("UID1", al.getStringExtra("snap"));
        assertTrue(al.getStringExtra("images_path").endsWith("/Snapshot/UID1"));
        assertTrue(al.getStringExtra("videos_path").endsWith("/Record/UID1"));
        // The password screen is started for a result, so it is read from the for-result queue and
        // not with tap().
        a.findViewById(R.id.changePwd_lyt).performClick();
        Intent cp = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ChangDevPasswdActivity.class.getName(), cp.getComponent().getClassName());
        assertEquals(dev.UUID, cp.getStringExtra("dev_uuid"));
        tap(a, R.id.layout_about, AboutActivity.class);
        tap(a, R.id.layout_push_tone, ToneListActity.class);
        assertEquals("UID1", tap(a, R.id.ll_user_manager, UserManagerActivity.class).getStringExtra("deviceUid"));
        assertEquals(dev.UUID, tap(a, R.id.ll_finger_list, FingerListActivity.class).getStringExtra("dev_uuid"));
        assertEquals("UID1", tap(a, R.id.ll_event_list, EventLIstActivity.class).getStringExtra("dev_uid"));
    }
}
