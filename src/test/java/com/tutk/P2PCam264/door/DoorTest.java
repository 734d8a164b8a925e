/*
 * Robolectric tests for the fingerprint list, event list and unlock-password screens of a door
 * device that talks to MyCamera. Most of the exchange travels in two IOCtrl types, REQ and RESP,
 * whose payload starts with a little-endian sub-command; reply() builds such payloads from ints
 * and raw bytes, and assertLastSub checks the newest request. setUp puts one camera and DeviceInfo
 * under UID into XMMainActivity's static lists, and tearDown clears them. Each test opens a
 * screen, answers its requests step by step, idles the main looper, and checks the list contents,
 * toasts, dialogs and popups.
 */
package com.tutk.P2PCam264.door;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.Packet;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.ChangDevPasswdActivity;
import com.tutk.P2PCam264.FingerListActivity;
import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.dialog.custom_Dialog_prompt;
import com.tutk.P2PCam264.obj.DeviceInfo;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.P2PCam264.ui.EventLIstActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    /**
     * Fingerprint and event-list traffic uses this pair of IOCtrl types, with the sub-command as
     * the first int of the data; the unlock-password exchange uses types 1816 and 1817 directly.
     */
    private static final int REQ = 0x7F000008, RESP = 0x7F000009;
    private static final String UID = "DOORUID0000000000001";
    private Context ctx;
    private MyCamera camera;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        camera = new MyCamera(UID, "admin", "888888");
        XMMainActivity.CameraList.add(camera);
        XMMainActivity.DeviceList.add(new DeviceInfo(1, camera.getUUID(), "Door", UID, "admin", "888888", "", 0, 0, 0));
    }

    @After
    public void tearDown() {
        XMMainActivity.CameraList.clear();
        XMMainActivity.DeviceList.clear();
    }

    private static int in(byte[] b, int at) {
        return Packet.byteArrayToInt_Little(b, at);
    }

    /** the device's reply on 0x7F000009: the sub-command, then ints and raw bytes */
    private void reply(int cmd, Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(Packet.intToByteArray_Little(cmd));
        for (Object p : parts) out.writeBytes(p instanceof byte[] ? (byte[]) p : Packet.intToByteArray_Little((Integer) p));
        camera.replyIOCtrl(0, RESP, out.toByteArray());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if nothing has been sent yet.
     */
    private Camera.IOCtrl last() {
        return camera.sent.get(camera.sent.size() - 1);
    }

    private void assertLastSub(int cmd) {
        assertEquals(REQ, last().type);
        assertEquals(cmd, in(last().data, 0));
    }

    /**
     * Java's "utf-16" writes a byte-order mark and then 2 bytes per character; Arrays.copyOf pads
     * with zeros or cuts to 28. For example, "Alice" gives 2 + 10 = 12 bytes followed by 16 zeros.
     */
    private static byte[] name(String s) throws Exception {
        return Arrays.copyOf(s.getBytes("utf-16"), 28);
    }

    private static void toast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Kept so a test can destroy the screen and check that late replies are ignored.
     */
    private ActivityController<FingerListActivity> fingers;

    /** the device's list, in pages of 30 */
    private FingerListActivity openFingers(Object... list) throws Exception {
        fingers = Robolectric.buildActivity(FingerListActivity.class,
                FingerListActivity.getStartIntent(ctx, UID, camera.getUUID(), 0)).setup();
        assertLastSub(1586);
        reply(1587, list.length / 2);
        // Each page holds 60 arguments, which is 30 entries. For 31 entries p takes the values 0
        // and 1, giving pages of 30 and 1.
        for (int p = 0; p * 60 < list.length; p++) {
            assertLastSub(1588);
            assertEquals(p, in(last().data, 4));
            Object[] page = Arrays.copyOfRange(list, p * 60, Math.min(list.length, p * 60 + 60));
            Object[] parts = new Object[page.length + 1];
            parts[0] = page.length / 2;
            for (int i = 0; i < page.length; i += 2) {
                parts[i + 1] = page[i];
                parts[i + 2] = name((String) page[i + 1]);
            }
            reply(1589, parts);
        }
        return fingers.get();
    }

    private static String[] shown(Activity a) {
        ListView lv = a.findViewById(R.id.lv_finger_list);
        ListAdapter ad = lv.getAdapter();
        String[] names = new String[ad.getCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = ((TextView) ad.getView(i, null, lv).findViewById(R.id.userName)).getText().toString();
        return names;
    }

    private static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Returns null when no popup exists or the latest one is closed, so assertNull(popup())
        // means the popup was dismissed.
        return w != null && w.isShowing() ? w.getContentView() : null;
    }

    @Test
    public void fingerprintListShowsAllPagesWithoutEmptyNames() throws Exception {
        Activity a = openFingers(3, "Alice", 4, "", 5, "张三");
        // The entry with an empty name must be left out of the list.
        assertArrayEquals(new String[]{"Alice", "张三"}, shown(a));
        fingers.destroy();
        int sent = camera.sent.size();
        // After destroy, a count reply must not lead the screen to request any pages.
        reply(1587, 9);
        assertEquals(sent, camera.sent.size());

        Object[] fps = new Object[62];
        for (int i = 0; i < 62; i += 2) { fps[i] = i / 2 + 1; fps[i + 1] = "F" + i / 2; }
        String[] names = shown(openFingers(fps));
        assertEquals(31, names.length);
        assertEquals("F30", names[30]);
        // An unknown UID makes the screen finish during setup.
        assertTrue(Robolectric.buildActivity(FingerListActivity.class,
                FingerListActivity.getStartIntent(ctx, "NOUID", "x", 0)).setup().get().isFinishing());
    }

    @Test
    public void addFingerprintAndQueryResult() throws Exception {
        Activity a = openFingers(1, "Alice", 2, "Ann");
        int before = camera.sent.size();
        a.findViewById(R.id.imTpnsreg).performClick();
        View pop = popup();
        pop.findViewById(R.id.btnSure).performClick();
        // With no name typed, the popup shows a toast and nothing is sent.
        toast("请输入指纹名字");
        assertEquals(before, camera.sent.size());

        ((EditText) pop.findViewById(R.id.userName)).setText("Bob");
        pop.findViewById(R.id.btnSure).performClick();
        assertNull(popup());
        assertLastSub(1581);
        // Bytes 8 to 15 of the 1581 request must decode as UTF-16 to the typed name.
        assertEquals("Bob", new String(Arrays.copyOfRange(last().data, 8, 16), "utf-16"));
        reply(1582, 0);
        toast("成功");
        reply(1582, 3);
        toast("失败");

        ((ViewGroup) a.findViewById(R.id.parentView)).getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLastSub(1602);
        assertEquals(3, in(last().data, 4));
        reply(1603, 0);
        toast("添加成功");
        int toasts = ShadowToast.shownToastCount();
        // A 1603 result of 1 is expected to show no toast, so only the toast count is compared; 0,
        // -2 and -1 each map to their own toast.
        reply(1603, 1);
        assertEquals("busy is only logged", toasts, ShadowToast.shownToastCount());
        reply(1603, -2);
        toast("已经添加");
        reply(1603, -1);
        toast("添加失败");
    }

    @Test
    public void deleteFingerprint() throws Exception {
        Activity a = openFingers(7, "Alice", 9, "Bob");
        ListView lv = a.findViewById(R.id.lv_finger_list);
        // The long click is invoked directly with position 1, the second entry. The confirm popup
        // names that entry, and OK sends 1584 with its id at offset 4.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 1, 1);
        assertEquals("是否删除用户Bob指纹？", ((TextView) popup().findViewById(R.id.popTitle)).getText().toString());
        popup().findViewById(R.id.btnOK).performClick();
        assertNull(popup());
        assertLastSub(1584);
        assertEquals(9, in(last().data, 4));
        reply(1585, 0);
        toast("指纹删除成功");
        assertArrayEquals(new String[]{"Alice"}, shown(a));

        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        popup().findViewById(R.id.btnOK).performClick();
        assertEquals(7, in(last().data, 4));
        // A -1 result shows the failure toast and must leave the list unchanged.
        reply(1585, -1);
        toast("指纹删除失败");
        assertArrayEquals(new String[]{"Alice"}, shown(a));
    }

    @Test
    public void eventListReadsFileInChunksNewestFirst() throws Exception {
        StringBuilder text = new StringBuilder(), expected = new StringBuilder();
        // 60 entries of 12 characters for i from 1 to 9 and 14 for i from 10 to 60 give 822
        // characters, so 1644 bytes plus any byte-order mark. That is more than one 1008-byte
        // chunk but no more than two.
        for (int i = 1; i <= 60; i++) text.append("事件").append(i).append(" 开锁 10:").append(i).append(' ');
        // The screen must show the entries newest first, one per line, with an extra newline at
        // the end.
        for (int i = 60; i >= 1; i--) expected.append("事件").append(i).append(" 开锁 10:").append(i).append(" \n");
        expected.append('\n');
        byte[] file = text.toString().getBytes("unicode");
        assertTrue(file.length > 1008);

        assertTrue(Robolectric.buildActivity(EventLIstActivity.class,
                EventLIstActivity.getStartIntent(ctx, "NOUID", "x", 0)).setup().get().isFinishing());
        ActivityController<EventLIstActivity> c = Robolectric.buildActivity(EventLIstActivity.class,
                EventLIstActivity.getStartIntent(ctx, UID, camera.getUUID(), 0)).setup();
        Activity a = c.get();
        assertLastSub(1604);
        // The 1604 request names the file "LIST.TXT" in bytes 4 to 11.
        assertEquals("LIST.TXT", new String(last().data, 4, 8));
        reply(1605, 0, file.length);
        int chunks = 0;
        // Each 1606 request carries the offset at 4 and the size at 8. The cap of 5 stops the loop
        // if the screen keeps asking for more chunks.
        while (in(last().data, 0) == 1606 && chunks < 5) {
            int pos = in(last().data, 4), size = in(last().data, 8);
            assertTrue(size <= 1008);
            int sent = camera.sent.size();
            // A reply whose first value exceeds the file length must be dropped: nothing is sent
            // and the text view stays empty.
            reply(1607, file.length + 1, size, new byte[size]);   // does not fit the file: ignored
            assertEquals(sent, camera.sent.size());
            assertEquals("", ((TextView) a.findViewById(R.id.tv_tmp)).getText().toString());
            // The accepted reply starts with the end offset pos + size, then the size and the
            // bytes. The loop stops when a reply triggers no further request.
            reply(1607, pos + size, size, Arrays.copyOfRange(file, pos, pos + size));
            chunks++;
            if (camera.sent.size() == sent) break;
        }
        assertEquals(2, chunks);
        assertEquals(expected.toString(), ((TextView) a.findViewById(R.id.tv_tmp)).getText().toString());
        c.destroy();
        int sent = camera.sent.size();
        // After destroy, a new size reply must not start any chunk requests.
        reply(1605, 0, 8);
        assertEquals(sent, camera.sent.size());
    }

    private ChangDevPasswdActivity openPasswd() {
        Intent intent = new Intent(ctx, ChangDevPasswdActivity.class)
                .putExtra("dev_uuid", camera.getUUID()).putExtra("dev_uid", UID);
        return Robolectric.buildActivity(ChangDevPasswdActivity.class, intent).setup().get();
    }

    private static void save(Activity a, String next, String confirm) {
        ((EditText) a.findViewById(R.id.edtNewPassword)).setText(next);
        ((EditText) a.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        a.findViewById(R.id.bar_right_btn).performClick();
    }

    @Test
    public void unlockPasswordInputRulesSendNothing() {
        camera.connect(UID);
        camera.start(0, "admin", "888888");
        Activity a = openPasswd();
        save(a, "", "");
        toast(ctx.getString(R.string.tips_dev_security_code));
        save(a, "123456", "123457");
        toast(ctx.getString(R.string.tips_new_passwords_do_not_match));
        save(a, "12345", "12345");
        toast(ctx.getString(R.string.tips_new_passwords_length_illegal));
        save(a, "1234567890123", "1234567890123");
        toast(ctx.getString(R.string.tips_new_passwords_length_illegal));
        assertTrue(camera.sent.isEmpty());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unlockPasswordChangedThenWrong() {
        camera.connect(UID);
        camera.start(0, "admin", "888888");
        Activity a = openPasswd();
        // A valid code shows a progress prompt and sends 1816 with "000000" in bytes 0–5, a zero
        // byte at 6 and the new code from offset 32.
        save(a, "654321", "654321");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof custom_Dialog_prompt && progress.isShowing());
        assertEquals(ctx.getString(R.string.dialog_setting_unlock_passwd),
                ((TextView) progress.findViewById(R.id.string_txt)).getText().toString());
        assertEquals(1816, last().type);
        assertEquals("000000", new String(last().data, 0, 6));
        assertEquals(0, last().data[6]);
        assertEquals("654321", new String(last().data, 32, 6));

        // A 1817 reply of 1 closes the prompt with the wrong-password toast, while 0 leads to the
        // success dialog whose positive button finishes the screen.
        camera.replyIOCtrl(0, 1817, Packet.intToByteArray_Little(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        toast(ctx.getString(R.string.tips_wifi_wrongpassword));

        save(a, "654321", "654321");
        camera.replyIOCtrl(0, 1817, Packet.intToByteArray_Little(0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ctx.getString(R.string.tips_modify_security_code_ok), shadowOf(done).getMessage().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void unlockPasswordNoReplyTimesOut() {
        Activity a = openPasswd();          // channel 0 not connected: nothing goes out
        save(a, "654321", "654321");
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(camera.sent.isEmpty());
        // With no reply, the prompt is still showing after 9 seconds and is gone by 10, replaced
        // by the no-response toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(progress.isShowing());
        toast(ctx.getString(R.string.txt_device_no_response));
    }
}
