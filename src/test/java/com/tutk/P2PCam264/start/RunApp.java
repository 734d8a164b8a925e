package com.tutk.P2PCam264.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appteam.DatabaseManager;

import com.tutk.P2PCam264.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the app: MainActivity under Robolectric (its host), with the stand-in server running and
 * the app's server settings pointing at it. Prints the texts the screen shows and saves a
 * screenshot. Not a *Test, so the normal test run leaves it out:
 * mvn -q test -Dtest=RunApp [-Ddevices=UID:Name,...] [-Dshot=FILE.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class RunApp {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0).start();
        try {
            String base = server.base();
            point("com.tutk.P2PCam264.utils.ConnectUtil", "BASE_URL", base);
            point("com.tutk.push.TPNSManager", "URL", base + "/tpns?");
            point("com.tutk.P2PCam264.ConfigSettingActivity", "PUSH_TEST_URL", base + "/tpns?");
            point("com.tutk.P2PCam264.EditXMDeviceActivity", "CHECK_VERSION_URL", base + "/ota/GET/i/novatek/Doorphone/NT96658");
            for (String f : new String[] {"HTTP_URL", "HTTPS_URL", "HTTP_INTERNATIONAL_URL", "HTTPS_INTERNATIONAL_URL"})
                point("com.bravivan.dpns.http.DpnsHttpClient", f, base + "/dpns");
            System.out.println("stand-in server: " + base);

            // the saved devices the app starts with
            DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
            for (String d : System.getProperty("devices", "UID0001:Front door").split(",")) {
                if (d.isEmpty()) continue;
                String[] p = d.split(":", 2);
                ContentValues v = new ContentValues();
                v.put("dev_uid", p[0]);
                v.put("dev_nickname", p.length > 1 ? p[1] : p[0]);
                v.put("view_acc", "admin");
                v.put("view_pwd", "admin");
                v.put("camera_channel", 0);
                db.getWritableDatabase().insert("device", null, v);
            }

            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = a.getWindow().getDecorView();
            System.out.println("screen texts:");
            printTexts(root);

            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File out = new File(System.getProperty("shot", "target/app-start.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                assertTrue(shot.compress(Bitmap.CompressFormat.PNG, 100, fos));
            }
            System.out.println("screenshot: " + out);
        } finally {
            server.stop();
        }
    }

    /** Sets a static server setting, if that class is part of the build. */
    private static void point(String cls, String field, String value) throws Exception {
        try {
            Class.forName(cls).getField(field).set(null, value);
        } catch (ClassNotFoundException e) {
            System.out.println("(not built: " + cls + ")");
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("  " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
}
