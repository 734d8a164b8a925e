/*
 * Starts a StandInServer and rewrites the app's public static URL fields by reflection, so network
 * calls go to its base address. It then inserts device rows and the pid, and only after that
 * builds MainActivity, settles the looper, prints the window's texts and draws the decor view to a
 * PNG. The finally block stops the server even when a step throws.
 */
package com.tutk.P2PCam264.start;

import static org.robolectric.Shadows.shadowOf;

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
 * Starts the app: MainActivity under Robolectric with the stand-in server running and the app's
 * server settings pointing at it; prints the screen's texts and saves a screenshot. It stands in for
 * the missing sign-in by saving the user's pid. Not a *Test, so the normal test run leaves it out:
 * mvn -q test -Dtest=RunApp [-Ddevices=UID:Name,..] [-Dpid=PID] [-Dshot=F.png]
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
            // Every URL field is replaced before MainActivity is built, so work started during
            // setup already reads the server's address.
            point("com.tutk.P2PCam264.utils.ConnectUtil", base, "BASE_URL");
            point("com.tutk.push.TPNSManager", base + "/tpns?", "URL");
            point("com.tutk.P2PCam264.ConfigSettingActivity", base + "/tpns?", "PUSH_TEST_URL");
            point("com.tutk.P2PCam264.EditXMDeviceActivity", base + "/ota/GET/i/novatek/Doorphone/NT96658", "CHECK_VERSION_URL");
            point("com.bravivan.dpns.http.DpnsHttpClient", base + "/dpns", "HTTP_URL", "HTTPS_URL",
                    "HTTP_INTERNATIONAL_URL", "HTTPS_INTERNATIONAL_URL");
            System.out.println("stand-in server: " + base);
            // An entry with a colon splits once, so "A:Back:yard" gives uid A and nickname
            // "Back:yard". An entry without one, such as "UID9", is both uid and nickname.
            for (String d : System.getProperty("devices", "UID0001:Front door").split(",")) {
                String[] p = d.contains(":") ? d.split(":", 2) : new String[] {d, d};
                // The pair binds to the ? placeholders, so nicknames need no escaping.
                new DatabaseManager(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("INSERT INTO device "
                        + "(dev_uid, dev_nickname, view_acc, view_pwd, camera_channel) VALUES (?, ?, 'admin', 'admin', 0)", p);
            }

            // commit() writes synchronously, so the pid is stored before the activity reads the
            // "info" preferences.
            RuntimeEnvironment.getApplication().getSharedPreferences("info", 0).edit()
                    .putString("pid", System.getProperty("pid", "u1")).commit();

            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Runs tasks posted during setup so texts and picture show the settled screen.
            shadowOf(Looper.getMainLooper()).idle();
            View root = a.getWindow().getDecorView();
            System.out.println("screen texts:");
            printTexts(root);
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            // Made absolute so getParentFile() is not null for a bare name like shot.png.
            File out = new File(System.getProperty("shot", "target/app-start.png")).getAbsoluteFile();
            out.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("screenshot: " + out);
        } finally {
            server.stop();
        }
    }

    /**
     * getField finds only public fields; a missing class or field throws and ends the run.
     */
    private static void point(String cls, String value, String... fields) throws Exception {
        for (String f : fields) Class.forName(cls).getField(f).set(null, value);
    }

    /**
     * Depth-first in layout order; a view that is not VISIBLE is skipped with all its children.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println("  " + ((TextView) v).getText());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            printTexts(((ViewGroup) v).getChildAt(i));
    }
}
