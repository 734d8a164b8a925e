/*
 * Covers the album, photo viewer, settings, tone picker, about screen, push test row and a
 * scrolling layout under Robolectric. Files are written to the emulated external storage, and
 * settings are read back from the Ealink_sound table through DatabaseManager. The push row talks
 * to a local server. Several screens read static state such as MainActivity.nShowMessageCount,
 * XMMainActivity.CameraList and ConfigSettingActivity.PUSH_TEST_URL, which the tests set directly.
 * tearDown resets the counter and the camera and device lists so these do not carry over into the
 * next test.
 */
package com.tutk.P2PCam264.album;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import appteam.DatabaseManager;

import com.pribemex.novatek.BuildConfig;
import com.tutk.Novatek.R;
import com.tutk.P2PCam264.AboutActivity;
import com.tutk.P2PCam264.ConfigSettingActivity;
import com.tutk.P2PCam264.GridViewGalleryActivity;
import com.tutk.P2PCam264.MainActivity;
import com.tutk.P2PCam264.PhotoViewerActivity;
import com.tutk.P2PCam264.ToneListActity;
import com.tutk.P2PCam264.XMMainActivity;
import com.tutk.P2PCam264.obj.MyCamera;
import com.tutk.ScrollerRelativeLayout;
import com.tutk.TestActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private StandInServer server;

    @After
    public void tearDown() {
        // Only the push test creates a server, hence the null check.
        if (server != null) server.stop();
        MainActivity.nShowMessageCount = 0;
        XMMainActivity.CameraList.clear();
        XMMainActivity.DeviceList.clear();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        // seconds * 50 rounds of 20 ms gives about the given number of seconds, with the main
        // looper idled between checks.
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue("not in time", done.getAsBoolean());
    }

    private static File snapshot(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Writes a real 8 by 8 PNG so the screens under test have an image they can decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static int background(View v) {
        // Gives the drawable resource the background was built from, which is how the switch on
        // and off states are told apart.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static String wifiInTable() {
        SQLiteDatabase db = new DatabaseManager(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Returns "wifi|sound|row count"; the count shows that settings update one row rather than
        // add rows.
        Cursor c = db.rawQuery("SELECT WIFI, sound, COUNT(*) FROM Ealink_sound", null);
        c.moveToFirst();
        String s = c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2);
        c.close();
        return s;
    }

    private static ConfigSettingActivity openSettings() {
        // Builds a new ConfigSettingActivity with an empty intent, so each call reads the stored
        // settings afresh.
        return Robolectric.buildActivity(ConfigSettingActivity.class, new Intent()).setup().get();
    }

    @Test
    public void albumShowsSnapshotsAndOpensTheTappedOne() throws Exception {
        File images = new File(Environment.getExternalStorageDirectory(), "Snapshot/UID1");
        snapshot(images, "IMG_20240101_1.png");
        File newest = snapshot(images, "IMG_20240102_1.png");
        // A third file named thumb.png must be left out of the grid: three files give two items.
        snapshot(images, "thumb.png");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridViewGalleryActivity.class);
        intent.putExtra("snap", "UID1");
        intent.putExtra("images_path", images.getAbsolutePath());
        intent.putExtra("videos_path", new File(Environment.getExternalStorageDirectory(), "Record/UID1").getAbsolutePath());
        GridViewGalleryActivity a = Robolectric.buildActivity(GridViewGalleryActivity.class, intent).setup().get();

        GridView grid = a.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        // Item 0 must open the file held in newest, so the grid puts that file first.
        grid.performItemClick(null, 0, 0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(newest.getAbsolutePath(), next.getStringExtra("filename"));
    }

    @Test
    public void photoViewerSavesToAlbumFromTheSheet() throws Exception {
        File f = snapshot(new File(Environment.getExternalStorageDirectory(), "Snapshot/UID1"), "IMG_1.png");
        Intent intent = new Intent().putExtra("filename", f.getAbsolutePath());
        PhotoViewerActivity a = Robolectric.buildActivity(PhotoViewerActivity.class, intent).setup().get();
        // The viewer's content is a bare ImageView, the first child of the content frame.
        ImageView iv = (ImageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        Bitmap bm = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        // The bitmap shown was decoded from the path passed as "filename".
        assertEquals(f.getAbsolutePath(), shadowOf(bm).getCreatedFromPath());

        assertTrue(iv.performLongClick());
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup items = sheet.findViewById(R.id.lLayout_content);
        TextView save = (TextView) items.getChildAt(0);
        assertEquals(a.getString(R.string.txt_saved_ablumn), save.getText().toString());
        // Saving broadcasts a media scan for the file, shows a toast and closes the sheet.
        save.performClick();
        idle();

        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(f), scan.getData());
        assertEquals(a.getString(R.string.tips_pic_saved_ablumn), ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void settingsWifiOtaAndPushSwitchPersist() {
        ConfigSettingActivity a = openSettings();
        ImageButton wifi = a.findViewById(R.id.openwifi_switch_btn);
        // A new database has WiFi on, no sound stored and one row.
        assertEquals("1||1", wifiInTable());
        assertEquals(R.drawable.switch_on, background(wifi));
        wifi.performClick();
        assertEquals(R.drawable.switch_off, background(wifi));
        assertEquals("0||1", wifiInTable());
        // Switches OTA update and push on before leaving; both must persist into a new activity.
        a.findViewById(R.id.ibtn_otaupdate).performClick();
        ((Switch) a.findViewById(R.id.swPush)).setChecked(true);
        // The bar's left button returns RESULT_OK with "settings" set to true, unlike the hardware
        // back key below.
        a.findViewById(R.id.bar_left_btn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("settings", false));

        ConfigSettingActivity b = openSettings();
        assertEquals(R.drawable.switch_off, background(b.findViewById(R.id.openwifi_switch_btn)));
        assertEquals(R.drawable.switch_on, background(b.findViewById(R.id.ibtn_otaupdate)));
        assertTrue(((Switch) b.findViewById(R.id.swPush)).isChecked());
        // Toggling WiFi back writes 1 to the same row.
        b.findViewById(R.id.openwifi_switch_btn).performClick();
        assertEquals("1||1", wifiInTable());
        // The back key finishes with RESULT_CANCELED, even though the WiFi change was already
        // written.
        b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(b).getResultCode());
        assertTrue(b.isFinishing());
    }

    @Test
    public void toneIsPlayedOnceAndChoiceStored() {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 300 ms duration, so two seconds of idle time lets playback
        // complete; the create listener collects each player's shadow in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ConfigSettingActivity a = openSettings();
        a.findViewById(R.id.next_lyt).performClick();
        // The row starts ToneListActity for a result under REQUST_CODE_SET_TONE, which is how the
        // choice gets back to settings.
        IntentForResult req = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ToneListActity.class.getName(), req.intent.getComponent().getClassName());
        assertEquals(a.REQUST_CODE_SET_TONE, req.requestCode);

        ActivityController<ToneListActity> c = Robolectric.buildActivity(ToneListActity.class, req.intent).setup();
        ListView list = c.get().findViewById(R.id.lvTone);
        assertEquals(3, list.getAdapter().getCount());
        // Tapping row 1 starts tone_chime at once.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(R.raw.tone_chime, played.getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, played.getState());
        // Tapping again creates a new player, and every earlier player must end in the END state,
        // so only the newest one stays alive.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        for (ShadowMediaPlayer p : players.subList(0, players.size() - 1))
            assertEquals(ShadowMediaPlayer.State.END, p.getState());

        c.get().findViewById(R.id.btnToneOk).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        Intent data = shadowOf(c.get()).getResultIntent();
        assertEquals("tone_chime", data.getStringExtra("sound"));
        // Hands the picker's result back to the settings screen, which stores the sound name in
        // the same single row while WiFi stays 1.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, data);
        assertEquals("1|tone_chime|1", wifiInTable());
    }

    @Test
    public void aboutFromSettingsShowsNameAndVersion() {
        ConfigSettingActivity a = openSettings();
        a.findViewById(R.id.about_llyt).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        assertEquals("Novatek", ((TextView) about.findViewById(R.id.txt_app_name)).getText().toString());
        assertTrue(((TextView) about.findViewById(R.id.txt_version)).getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void pushTestRowRunsRoundsAgainstThePushServer() throws Exception {
        // Below 10 the push row stays hidden; 10 makes it visible.
        MainActivity.nShowMessageCount = 9;
        assertEquals(View.GONE, openSettings().findViewById(R.id.push_llyt).getVisibility());

        server = new StandInServer(0).start();
        // PUSH_TEST_URL is static and is pointed at the local server's /tpns address before the
        // activity is built.
        ConfigSettingActivity.PUSH_TEST_URL = server.base() + "/tpns?";
        XMMainActivity.CameraList.add(new MyCamera("PUSHUID1", "admin", "888888"));
        XMMainActivity.CameraList.add(new MyCamera("PUSHUID2", "admin", "888888"));
        MainActivity.nShowMessageCount = 10;
        ConfigSettingActivity a = openSettings();
        View row = a.findViewById(R.id.push_llyt);
        assertEquals(View.VISIBLE, row.getVisibility());
        row.performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // Waits up to 12 seconds for the server to record two push events, the progress dialog to
        // close and two TestTool log lines, with two cameras listed.
        waitFor(() -> server.push.events.size() == 2 && !progress.isShowing()
                && ShadowLog.getLogsForTag("TestTool").size() == 2, 12);
        assertEquals("PUSHUID1", server.push.events.get(1));
        String line = ShadowLog.getLogsForTag("TestTool").get(1).msg;
        // Each log line includes the server reply "200 event OK" and ends in ",1" and a newline.
        assertTrue(line, line.contains("200 event OK") && line.endsWith(",1\n"));
        File ext = Environment.getExternalStorageDirectory();
        for (String log : new String[] { "DoorPhone_GCM/GCM.txt", "DoorPhone_baidu/baidu.txt",
                "DoorPhone_AGZA/AGZA.txt", "TestTool_says_OHAYOO/Log_TestTool.txt" }) {
            String text = new String(Files.readAllBytes(new File(ext, log).toPath()));
            // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts
            // matches even at the end: two "startpushtime" entries give three pieces. The TestTool
            // log is counted by "Push: " instead.
            assertEquals(log, 2, text.split(log.startsWith("Test") ? "Push: " : "startpushtime", -1).length - 1);
        }
        XMMainActivity.CameraList.clear();
        // With no cameras listed, both " 1 " and "0" in the edit text must still let the progress
        // dialog close within two seconds.
        for (String n : new String[] { " 1 ", "0" }) {
            ConfigSettingActivity e = openSettings();
            ((TextView) e.findViewById(R.id.editText)).setText(n);
            e.findViewById(R.id.push_llyt).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            waitFor(() -> !d.isShowing(), 2);
        }
    }

    @Test
    public void showAnimScrollsSmoothlyAndAddsUp() {
        TestActivity a = Robolectric.buildActivity(TestActivity.class).setup().get();
        ScrollerRelativeLayout layout = a.findViewById(R.id.relativeLayout);
        View button = layout.getChildAt(0);
        button.performClick();
        // Right after the click computeScroll leaves the scroll at 0, because the motion only
        // advances as time passes.
        layout.computeScroll();
        assertEquals(0, layout.getScrollX());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        layout.computeScroll();
        // After 100 ms the scroll is partway, above 0 and below 50, so it moves gradually rather
        // than jumping.
        assertTrue(layout.getScrollX() > 0 && layout.getScrollX() < 50);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll();
        // After the second click and a full second, the layout rests at x 100 and y 300.
        assertEquals(100, layout.getScrollX());
        assertEquals(300, layout.getScrollY());
    }
}
