/*
 * Control alternates between the app's own work and the polling predicate given to
 * Device.runUntil. The state listener stamps lastChange on every updater state change, while the
 * predicate starts any DialogActivity it finds. The run ends once the updater has been idle with
 * no state change for 5 seconds, with 180 seconds given to runUntil as its limit.
 */
package com.britetia.sonimupdater;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import stubs.Device;
import stubs.UpdateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (the README's start command): starts the update
 * server stand-in on a catalog folder (-Dcatalog=..., else stubs/catalog), sets up the phone, opens
 * the launcher activity and presses "check for updates", keeps the app's main looper and background
 * work going until it is idle, showing the dialogs it starts, and prints what the screen shows
 * and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Written by both the state listener and the click step; the 5-second quiet window is measured
     * from it.
     */
    private long lastChange;

    @Test
    public void start() throws Exception {
        // Port 0, read back later through getPort, lets the base URL carry the port the server
        // actually uses.
        UpdateServer server = new UpdateServer(new File(System.getProperty("catalog", "stubs/catalog")), 0);
        server.start();
        Application app = RuntimeEnvironment.getApplication();
        Device.setUp(app);
        // Saved before the activity is built, so the first request already goes to the local
        // server. The value has no scheme, only host and port.
        PreferenceUtils.saveBaseURL("localhost:" + server.getPort());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = main.findViewById(R.id.txt_status);
        UpdaterStateChangeNotifier.Instance.addListener(state -> {
            lastChange = System.currentTimeMillis();
            // Prints the status line's text, or "idle" when the status view is hidden.
            System.out.println("Status: " + (status.getVisibility() == View.VISIBLE ? status.getText() : "idle"));
        }, false);
        print("Main screen", main.getWindow().getDecorView());

        main.findViewById(R.id.btn_check_updates).performClick();
        // Restarts the quiet window at the click, so the time spent on setup does not count toward
        // it.
        lastChange = System.currentTimeMillis();
        Device.runUntil(() -> {
            // Each poll takes at most one started intent; any others are picked up on later polls.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("Started: " + started);
                if (new android.content.ComponentName(app, DialogActivity.class).equals(started.getComponent())) {
                    // Building DialogActivity with the started intent makes it show its dialog,
                    // which getLatestAlertDialog then finds. Other started intents are only
                    // printed.
                    Robolectric.buildActivity(DialogActivity.class, started).setup();
                    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                    print("Dialog", dialog.getWindow().getDecorView());
                }
            }
            // Both conditions must hold, so a brief idle state between two steps does not end the
            // run early.
            return UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE
                    && System.currentTimeMillis() - lastChange > 5000;
        }, 180000);

        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
        }
        print("Main screen", main.getWindow().getDecorView());
        View root = main.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the image matches the configured 360dp by 640dp
        // xhdpi screen.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png; acks on the server: " + server.getAcks());
        server.stop();
    }

    private static void print(String title, View root) {
        System.out.println("== " + title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so blank labels and fields print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
