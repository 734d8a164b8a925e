/*
 * Exercises the account screens against a local server whose cloud state (sent codes, accounts,
 * user pids) the tests seed and inspect. setUp points ConnectUtil.BASE_URL at the server before
 * any activity is built, so requests from RegisterActivity, ForgetPwdActivity and
 * UserManagerActivity reach it. A failed input check shows its toast at once. Server replies
 * arrive later and are awaited by polling while the main looper is idled. Server error texts
 * appear as toasts unchanged, and the tests match them word for word.
 */
package com.tutk.P2PCam264.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tutk.Novatek.R;
import com.tutk.P2PCam264.ForgetPwdActivity;
import com.tutk.P2PCam264.RegisterActivity;
import com.tutk.P2PCam264.UserManagerActivity;
import com.tutk.P2PCam264.utils.ConnectUtil;
import com.tutk.P2PCam264.utils.InfoUtil;
import com.tutk.P2PCam264.utils.OnRequestListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private StandInServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and base() then gives the address to use.
        server = new StandInServer(0).start();
        // BASE_URL is static, so it is set before any request and replaced for each test with the
        // new server's address.
        ConnectUtil.BASE_URL = server.base();
        ctx = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds; idling the main looper each round runs
        // the callbacks that reply handlers post to it.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no reply in time", done.getAsBoolean());
    }

    private void waitToast(int res) throws InterruptedException {
        waitToast(ctx.getString(res));
    }

    private static void waitToast(String text) throws InterruptedException {
        // Only the latest toast is compared, so an earlier match no longer counts once another
        // toast has replaced it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void register() throws Exception {
        Activity a = Robolectric.buildActivity(RegisterActivity.class, new Intent(ctx, RegisterActivity.class)).setup().get();
        Button get = a.findViewById(R.id.getVerifyCode);
        // Ten digits fail the local phone check, so the toast is already there without waiting.
        type(a, R.id.phoneNumber, "1381234567");
        get.performClick();
        assertEquals(ctx.getString(R.string.please_input_cocrrent_phone), ShadowToast.getTextOfLatestToast());
        // Gives a request time to reach the server, so that the empty code map shows none was
        // sent.
        Thread.sleep(200);
        assertTrue(server.cloud.codes.isEmpty());

        type(a, R.id.phoneNumber, "13812345678");
        get.performClick();
        waitToast(R.string.regist_phoncode_ishere);
        // The server records the code it sent for each phone, which lets the test type the real
        // code.
        String code = server.cloud.codes.get("13812345678");
        assertFalse(get.isEnabled());
        // The button stays disabled through a countdown; after 61 s of idle time it is enabled
        // again with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(get.isEnabled());
        assertEquals(ctx.getString(R.string.txt_get_verify_code), get.getText().toString());

        Button reg = a.findViewById(R.id.btnRegist);
        // One extra digit makes the code wrong, and the activity rejects it without a server round
        // trip.
        type(a, R.id.verigyCode, code + "1");
        reg.performClick();
        assertEquals(ctx.getString(R.string.please_corrent_phoncode), ShadowToast.getTextOfLatestToast());
        type(a, R.id.verigyCode, code);
        reg.performClick();
        assertEquals(ctx.getString(R.string.please_input_pwd), ShadowToast.getTextOfLatestToast());
        type(a, R.id.password, "secret");
        // The code is right but was issued for another phone, so only the server can reject this,
        // and no account is created.
        type(a, R.id.phoneNumber, "13812345679");
        reg.performClick();
        waitToast("wrong verification code");
        assertNull(server.cloud.accounts.get("13812345679"));
        type(a, R.id.phoneNumber, "13812345678");
        reg.performClick();
        waitToast(R.string.show_regitst_success);
        assertEquals("secret", server.cloud.accounts.get("13812345678"));
        // On success the activity returns the phone and password as extras and finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("13812345678", shadowOf(a).getResultIntent().getStringExtra("userPhone"));
        assertEquals("secret", shadowOf(a).getResultIntent().getStringExtra("password"));
        assertTrue(a.isFinishing());

        // the same phone again gets the server's reason
        Activity b = Robolectric.buildActivity(RegisterActivity.class, new Intent(ctx, RegisterActivity.class)).setup().get();
        type(b, R.id.phoneNumber, "13812345678");
        b.findViewById(R.id.getVerifyCode).performClick();
        waitToast(R.string.regist_phoncode_ishere);
        type(b, R.id.verigyCode, server.cloud.codes.get("13812345678"));
        type(b, R.id.password, "other");
        b.findViewById(R.id.btnRegist).performClick();
        // The server's reason is shown as it stands, the stored password stays unchanged and the
        // activity stays open.
        waitToast("user already exists");
        assertEquals("secret", server.cloud.accounts.get("13812345678"));
        assertFalse(b.isFinishing());
    }

    @Test
    public void forgottenPassword() throws Exception {
        // Seeds an existing account, because the reset flow refuses numbers the server does not
        // know.
        server.cloud.accounts.put("13900000001", "old");
        Activity a = Robolectric.buildActivity(ForgetPwdActivity.class, new Intent(ctx, ForgetPwdActivity.class)).setup().get();
        Button get = a.findViewById(R.id.getVerifyCode);
        Button reset = a.findViewById(R.id.btnReset);
        // Ten digits starting with 2 fail the local phone check.
        type(a, R.id.phoneNumber, "2390000000");
        get.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());

        type(a, R.id.phoneNumber, "13900000002");
        get.performClick();
        // For an unknown phone the server answers with its reason and sends no code, and the
        // button is not locked into a countdown.
        waitToast("user does not exist");
        assertTrue(server.cloud.codes.isEmpty());
        assertTrue(get.isEnabled());

        type(a, R.id.phoneNumber, "13900000001");
        get.performClick();
        waitToast("验证码已发送至您的手机");
        assertFalse(get.isEnabled());
        String code = server.cloud.codes.get("13900000001");

        // The code field is still empty here, so the reset is stopped locally.
        reset.performClick();
        assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.verigyCode, code);
        type(a, R.id.phoneNumber, "139");
        reset.performClick();
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.phoneNumber, "13900000001");
        reset.performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(a, R.id.password, "new");
        // A second account lets the test send a valid code with the wrong phone; the server
        // refuses, and that account keeps its password.
        server.cloud.accounts.put("13900000003", "other");
        type(a, R.id.phoneNumber, "13900000003");
        reset.performClick();
        waitToast("wrong verification code");
        assertEquals("other", server.cloud.accounts.get("13900000003"));
        assertFalse(a.isFinishing());
        type(a, R.id.phoneNumber, "13900000001");
        reset.performClick();
        // Success finishes the activity only once the reply is handled, so the test waits for it
        // rather than checking at once.
        waitFor(a::isFinishing);
        assertEquals("new", server.cloud.accounts.get("13900000001"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("13900000001", shadowOf(a).getResultIntent().getStringExtra("userPhone"));
        assertEquals("new", shadowOf(a).getResultIntent().getStringExtra("password"));
    }

    /** Renames the device as the device screen does, as the signed-in user "pid". */
    private void editDevice(String uid, String pid) throws Exception {
        // Stores pid under "info" in shared preferences and reads it back through InfoUtil as
        // userPid, then sends a DeviceHandler edit with the device uid and a name; a reply with
        // result 1 means the server recorded the edit for that user.
        ctx.getSharedPreferences("info", Context.MODE_PRIVATE).edit().putString("pid", pid).commit();
        Map<String, Object> params = new HashMap<>();
        params.put("type", "DeviceHandler");
        params.put("action", "edit");
        Map<String, String> data = new HashMap<>();
        data.put("devicePid", uid);
        data.put("name", "Door");
        data.put("userPid", InfoUtil.getString(ctx, "pid"));
        params.put("data", new JSONObject(data));
        String[] reply = new String[1];
        // The listener is called later, so the reply goes into a one-element array that the wait
        // below polls.
        ConnectUtil.request("/smart/device/edit", params, new OnRequestListener() {
            public void onRequestSuccess(String result) {
                reply[0] = result;
            }
        });
        waitFor(() -> reply[0] != null);
        assertEquals(1, new JSONObject(reply[0]).getInt("result"));
    }

    @Test
    public void userManager() throws Exception {
        server.cloud.accounts.put("13700000000", "pw");
        server.cloud.pids.put("13700000000", "u7");
        // Edits come from u7, then u9, then u7 again, so the list must show each user only once,
        // in first-edit order.
        editDevice("UID1", "u7");
        editDevice("UID1", "u9");
        editDevice("UID1", "u7");

        Intent intent = new Intent(ctx, UserManagerActivity.class).putExtra("deviceUid", "UID1");
        Activity a = Robolectric.buildActivity(UserManagerActivity.class, intent).setup().get();
        ListView lv = a.findViewById(R.id.lv_user_list);
        waitFor(() -> lv.getAdapter() != null);
        // Two rows, not three: the repeated edit by u7 adds no user.
        assertEquals(2, lv.getAdapter().getCount());
        int[] roles = {R.drawable.user_role_admin, R.drawable.user_role_member};
        // u7 is shown by its account phone because the server maps that phone to u7, while u9 has
        // no account and is shown by its pid; the first editor gets the admin icon and the later
        // one the member icon.
        String[] names = {"13700000000", "u9"};
        for (int i = 0; i < 2; i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            assertEquals(names[i], ((TextView) row.findViewById(R.id.userName)).getText().toString());
            ImageView role = row.findViewById(R.id.userRole);
            assertEquals(roles[i], shadowOf(role.getDrawable()).getCreatedFromResId());
        }

        Intent other = new Intent(ctx, UserManagerActivity.class).putExtra("deviceUid", "UID2");
        // UID2 was never edited, so the server's "unknown device" reply shows up as a toast.
        Robolectric.buildActivity(UserManagerActivity.class, other).setup();
        waitToast("unknown device");
    }
}
