/*
 * Runs whole update flows against the AppHost stub server and the shadow package manager: manual
 * checks, prompts, installs deferred to boot, dependency checks, forced and reminded updates,
 * install failures and scheduled check-ins. Packages are placed with install and read back with
 * installedVersion. checkByHand builds one MainActivity per test and clicks its button. Prompts
 * arrive as DialogActivity intents that started finds, dialog builds and press answers. settle
 * runs after each test, and inside some, waiting until the notifier is idle and no app is being
 * updated, so one flow's background work does not spill into the next; awaitCheck waits on the
 * stored check times.
 */
package com.britetia.sonimupdater;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.britetia.sonimupdater.app.AppUpdateManager;
import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.InstallResultReceiver;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlowTest {
    /**
     * Package names of the stub apps the server offers; install and installedVersion use the same
     * names.
     */
    static final String NOTES = "com.example.notes";
    static final String WEATHER = "com.example.weather";
    /**
     * Every wait in this class gives up after 30000 ms.
     */
    private static final long TIMEOUT = 30000;
    private Application app;
    /**
     * Built lazily by checkByHand and reused for the rest of the test; settle pauses it if it
     * exists.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granting phone state and storage permissions up front keeps the flows from stopping at a
        // permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void settle() {
        // Waits for the idle state with no current updatable app; tests also call it between
        // phases so one flow ends before the next starts.
        Device.runUntil(() -> UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE
                && AppUpdateManager.getInstance().getCurrentUpdatableApp() == null, TIMEOUT);
        if (main != null) {
            main.pause();
        }
    }

    /**
     * Registers a bare PackageInfo with the shadow package manager, so the updater sees the
     * package at this version code without any APK.
     */
    static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static int installedVersion(String packageName) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // -1 marks a package that is not installed, which tests use to show an update was not
            // applied.
            return -1;
        }
    }

    /**
     * The same MainActivity is reused across calls within a test; each call clicks the check
     * button again.
     */
    private MainActivity checkByHand() {
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        main.get().findViewById(R.id.btn_check_updates).performClick();
        return main.get();
    }

    /**
     * Each poll drains the started-activity queue until an intent whose flattened component
     * contains the given text turns up; intents passed over are discarded, and null is returned if
     * none appears in time.
     */
    private Intent started(String component) {
        Intent[] hit = new Intent[1];
        Device.runUntil(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().flattenToString().contains(component)) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        }, TIMEOUT);
        return hit[0];
    }

    /**
     * Builds the DialogActivity from the intent the app started and returns the alert it shows.
     */
    private AlertDialog dialog(Intent intent) {
        Robolectric.buildActivity(DialogActivity.class, intent).setup();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the work the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("com.britetia.sonimupdater_preference", Context.MODE_PRIVATE);
    }

    private long awaitCheck(long after) {
        // A check is done when its time is later than after and the stored next-check date equals
        // the formatted date of that time plus 24 hours; for a check at T the date must equal
        // getDate(T + 86,400,000).
        Device.runUntil(() -> PreferenceUtils.getLastCIC() > after && AppUtils.getDate(PreferenceUtils.getLastCIC()
                + TimeUnit.HOURS.toMillis(24)).equals(prefs().getString("PREF_NEXT_CIC_DATE", "")), TIMEOUT);
        return PreferenceUtils.getLastCIC();
    }

    // A manual check shows its states, installs only the app the server has newer and acks it.
    @Test
    public void manualCheckInstallsTheNewerApp() throws Exception {
        // The server offers notes 2 and weather 1 while the device has both at version 1, so only
        // notes is newer.
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2", "{}"), AppHost.app("weather-1.apk", WEATHER, "1", "{}"));
        install(NOTES, 1);
        install(WEATHER, 1);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView status = main.get().findViewById(R.id.txt_status);
        List<String> shown = new CopyOnWriteArrayList<>();
        // Records the status text at each state change, so the list holds every status the screen
        // passed through.
        UpdaterStateChangeNotifier.OnUpdaterStateChangeListener screen = s -> shown.add(status.getText().toString());
        UpdaterStateChangeNotifier.Instance.addListener(screen, false);
        checkByHand();
        Device.runUntil(() -> AppHost.acked(NOTES, 1000), TIMEOUT);
        settle();
        UpdaterStateChangeNotifier.Instance.removeListener(screen);
        assertEquals(2, installedVersion(NOTES));
        for (int text : new int[] {R.string.status_checking_updates, R.string.status_downloading_updates,
                R.string.status_installing_updates}) {
            assertTrue(shown.contains(app.getString(text)));
        }
        // Weather must get none of these acks, showing it was left alone.
        for (int ack : new int[] {1000, 1002, 1004}) {
            assertFalse(AppHost.acked(WEATHER, ack));
        }
    }

    // With nothing newer the user is told so, with the server down an error; the screen goes back to idle.
    @Test
    public void manualCheckReportsNoUpdatesAndServerFailure() throws Exception {
        AppHost.start(AppHost.app("weather-1.apk", WEATHER, "1", "{}"));
        install(WEATHER, 1);
        View button = checkByHand().findViewById(R.id.btn_check_updates);
        Device.runUntil(() -> app.getString(R.string.no_updates_available).equals(ShadowToast.getTextOfLatestToast())
                && UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE, TIMEOUT);
        assertTrue(button.getVisibility() == View.VISIBLE && button.isEnabled());
        // Port 0 takes a free port, and closing the socket at the end of the try leaves nothing
        // listening there, so the next check fails to connect and the 500 error message is
        // expected.
        try (ServerSocket closed = new ServerSocket(0)) {
            PreferenceUtils.saveBaseURL("localhost:" + closed.getLocalPort());
        }
        checkByHand();
        Device.runUntil(() -> AppUtils.getErrorMessage(500).equals(ShadowToast.getTextOfLatestToast())
                && UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE, TIMEOUT);
        assertTrue(button.getVisibility() == View.VISIBLE && button.isEnabled());
    }

    // A prompted update asks before download and install, then acks and launches the app.
    @Test
    public void promptedUpdateDownloadsInstallsAndLaunches() throws Exception {
        // SilentUpgrade false with both prompts and LaunchPostInstall 1 in the app's JSON sets up
        // the prompted flow.
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2", "{\"SilentUpgrade\":false,\"LaunchPostInstall\":1,"
                + "\"PreDownloadPrompt\":[\"Get Notes 2.\",\"Download\",\"Later\"],"
                + "\"PostDownloadPrompt\":[\"Notes 2 is ready.\",\"Install\",\"Cancel\"]}"));
        checkByHand();
        Intent pre = started("DialogActivity");
        // The first prompt has type 1 and the server's pre-download text; the one after it has
        // type 2 and the post-download text.
        assertEquals(1, pre.getIntExtra("DIALOG_TYPE", 0));
        assertTrue(pre.getStringExtra("DIALOG_MESSAGE").startsWith("Get Notes 2."));
        assertEquals("Later", pre.getStringExtra("DIALOG_NEGATIVE_BUTTON_TEXT"));
        press(dialog(pre), DialogInterface.BUTTON_POSITIVE);
        Intent post = started("DialogActivity");
        assertEquals(2, post.getIntExtra("DIALOG_TYPE", 0));
        assertEquals("Notes 2 is ready.", post.getStringExtra("DIALOG_MESSAGE"));
        // After Download the APK is in the public Downloads folder, but nothing is installed until
        // Install is pressed.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes-2.apk").isFile());
        assertEquals(-1, installedVersion(NOTES));
        press(dialog(post), DialogInterface.BUTTON_POSITIVE);
        // Waits for an activity of the notes package, the launch after install.
        started(NOTES + "/");
        Device.runUntil(() -> AppHost.acked(NOTES, 1000), TIMEOUT);
        assertEquals(2, installedVersion(NOTES));
    }

    // InstallAction 2 keeps the download under Downloads/.AU (unless it can't be written there) and installs it
    // at the next boot.
    @Test
    public void installActionTwoInstallsAtNextBoot() throws Exception {
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2", "{\"InstallAction\":2}"));
        File kept = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".AU/notes-2.apk");
        // Creating .AU as a plain file instead of a folder keeps the download from being written
        // there.
        kept.getParentFile().getParentFile().mkdirs();
        assertTrue(kept.getParentFile().createNewFile());
        checkByHand();
        long failed = awaitCheck(-1);
        settle();
        assertNull("a download that could not be written is not kept", PreferenceUtils.getPackageNameList());
        // Deleting that file lets the second check keep the APK under .AU and store the package
        // list without installing it.
        assertTrue(kept.getParentFile().delete());
        checkByHand();
        long check = awaitCheck(failed);
        Device.runUntil(() -> PreferenceUtils.getPackageNameList() != null, TIMEOUT);
        settle();
        assertTrue(kept.isFile());
        assertEquals(-1, installedVersion(NOTES));
        // Check-on-boot is off, yet the boot broadcast must install the kept APK, delete it and
        // empty the list, and a check must still follow the previous one.
        PreferenceUtils.setShouldCheckUpdatesOnBoot(false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.runUntil(() -> AppHost.acked(NOTES, 1000) && !kept.exists(), TIMEOUT);
        assertEquals(2, installedVersion(NOTES));
        assertTrue(PreferenceUtils.getPackageNameList().isEmpty());
        awaitCheck(check);
    }

    // An app whose dependency is missing, or whose required version can't be read, is skipped and reported with
    // 1004 against the dependency.
    @Test
    public void missingDependencySkipsTheApp() throws Exception {
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2",
                "{\"DependentPackage\":\"com.example.base\",\"DependentPackageVersion\":\"2\"}"),
                AppHost.app("weather-1.apk", WEATHER, "1",
                "{\"DependentPackage\":\"com.example.lib\",\"DependentPackageVersion\":\"2.0-beta\"}"));
        // com.example.base is absent and com.example.lib is at 5 while weather asks for
        // "2.0-beta"; both apps are skipped and each dependency gets a 1004 ack.
        install("com.example.lib", 5);
        checkByHand();
        Device.runUntil(() -> AppHost.acked("com.example.base", 1004) && AppHost.acked("com.example.lib", 1004), TIMEOUT);
        settle();
        assertEquals(-1, installedVersion(NOTES));
        assertEquals(-1, installedVersion(WEATHER));
        assertFalse(AppHost.acked(NOTES, 1000));
    }

    // An update past its MustUpdateBy is forced: a dialog with only OK, which installs it.
    @Test
    public void overdueUpdateIsForcedWithOnlyOk() throws Exception {
        // A MustUpdateBy date in the past makes the update overdue, so the prompt is forced even
        // though the JSON gives a Later text.
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2",
                "{\"MustUpdateBy\":\"2020-01-01\",\"PreDownloadPrompt\":[\"Get Notes 2.\",\"Download\",\"Later\"]}"));
        checkByHand();
        Intent forced = started("DialogActivity");
        assertEquals(1, forced.getIntExtra("DIALOG_TYPE", 0));
        // The message comes from forced_upgrade_message with the name "notes" and the deadline;
        // the only button text is OK, and the negative button is hidden.
        assertEquals(app.getString(R.string.forced_upgrade_message, "notes", "2020-01-01"), forced.getStringExtra("DIALOG_MESSAGE"));
        assertEquals(app.getString(android.R.string.ok), forced.getStringExtra("DIALOG_POSITIVE_BUTTON_TEXT"));
        assertNull(forced.getStringExtra("DIALOG_NEGATIVE_BUTTON_TEXT"));
        AlertDialog dialog = dialog(forced);
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Device.runUntil(() -> AppHost.acked(NOTES, 1000), TIMEOUT);
    }

    // A declined update with a MustUpdateBy posts a "must update by" notification at the deadline.
    @Test
    public void declinedUpdateRemindsAtItsDeadline() throws Exception {
        // A deadline 10 s from now, formatted to the second; the replace below strips " 00:00:00"
        // only when that time falls at midnight.
        String by = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() + 10000));
        String reminder = app.getString(R.string.must_update_by, "notes", by.replace(" 00:00:00", ""));
        AppHost.start(AppHost.app("notes-2.apk", NOTES, "2", "{\"SilentUpgrade\":false,\"MustUpdateBy\":\"" + by
                + "\",\"PreDownloadPrompt\":[\"Get Notes 2.\",\"Download\",\"Later\"]}"));
        checkByHand();
        Intent prompt = started("DialogActivity");
        // The reminder text is appended to the server's pre-download text.
        assertEquals("Get Notes 2." + reminder, prompt.getStringExtra("DIALOG_MESSAGE"));
        press(dialog(prompt), DialogInterface.BUTTON_NEGATIVE);
        // Declining queues exactly one work item tagged tagMustUpdateBy.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("tagMustUpdateBy").get().size());
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Waits until some posted notification's text equals the reminder, which the deadline 10 s
        // ahead lets fire within the timeout.
        Device.runUntil(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(n ->
                reminder.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))), TIMEOUT);
        assertEquals(-1, installedVersion(NOTES));
    }

    // A failed install tells the user and acks 1004; a storage failure acks 1002. The next install is acked and
    // only its own stored response is dropped, and one receiver listens for installed packages.
    @Test
    public void failedInstallIsReported() throws Exception {
        AppHost.start(AppHost.app("broken-1.apk", "com.example.broken", "1", "{}"));
        // Replaces the catalog file with bytes that are not an APK, so the install fails, the user
        // sees a toast and the server gets 1004.
        AppHost.catalogFile("broken-1.apk", "not an apk".getBytes());
        checkByHand();
        Device.runUntil(() -> AppHost.acked("com.example.broken", 1004)
                && ShadowToast.showedToast(app.getString(R.string.installation_failed, "broken")), TIMEOUT);
        // Sends a storage failure status straight to InstallResultReceiver, which must ack 1002
        // against the same package.
        app.sendBroadcast(new Intent().setComponent(new ComponentName(app, InstallResultReceiver.class))
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE));
        Device.runUntil(() -> AppHost.acked("com.example.broken", 1002), TIMEOUT);
        settle();

        AppHost.start(AppHost.app("weather-1.apk", WEATHER, "1", "{}"));
        checkByHand();
        Device.runUntil(() -> AppHost.acked(WEATHER, 1000), TIMEOUT);
        settle();
        // After weather installs, the stored response no longer mentions weather, while other
        // content may remain.
        assertFalse(String.valueOf(PreferenceUtils.getAppResponse()).contains(WEATHER));
        // Exactly one registered receiver must match PACKAGE_ADDED for weather.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:" + WEATHER))).size());
    }

    // A check schedules the next one at last check + NextCIC; an overdue IDLESTATE runs it.
    @Test
    public void checkInIsScheduledAndRunsWhenOverdue() throws Exception {
        AppHost.start();
        checkByHand();
        long first = awaitCheck(-1);
        // After the check, the unique work cicWorkname must be enqueued.
        List<WorkInfo> next = WorkManager.getInstance(app).getWorkInfosForUniqueWork("cicWorkname").get();
        assertEquals(WorkInfo.State.ENQUEUED, next.get(0).getState());
        // Backdating the next-check date by one minute makes the check overdue, and IDLESTATE with
        // isDeviceIdle false must start it; the new check time must pass the first.
        prefs().edit().putString("PREF_NEXT_CIC_DATE", AppUtils.getDate(System.currentTimeMillis() - 60000)).commit();
        app.sendBroadcast(new Intent("com.britetia.sonimupdater.IDLESTATE").putExtra("isDeviceIdle", false));
        awaitCheck(first);
    }
}
