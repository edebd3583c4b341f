/*
 * Sends system and app broadcasts to the app and waits for the background update checks they
 * start, delivering each broadcast by idling the main looper and polling with Device.runUntil.
 * awaitCheckDone treats a check as done once the stored last check time has passed a given time,
 * the next-check interval is one day and the state notifier is idle. queuedChecks counts
 * unfinished work in the app's unique WorkManager queue, so a test can show a broadcast queued
 * nothing. The tests cover boot, replacement of the app's own package with and without a pending
 * restart, the APPCONFIG and CHECK_FOR_UPDATES broadcasts, and the device library's IMEI, install
 * and late-binding paths.
 */
package com.britetia.sonimupdater;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkManager;

import com.britetia.sonimupdater.app.AppUpdateManager;
import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.UpdaterAppReceiver;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.britetia.spcclib.SPCCServiceProvider;
import com.britetia.spcclib.scout.app.ScoutAppManager;
import com.britetia.spcclib.scout.network.ScoutNetworkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.Device;
import stubs.PhoneSystemService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    /**
     * One day in milliseconds: 24 × 3,600,000 = 86,400,000, the interval the stub server's answer
     * is expected to store.
     */
    private static final long DAY = TimeUnit.HOURS.toMillis(24);
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * sendBroadcast only queues delivery; idling the main looper runs the receivers before the
     * caller asserts.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A check started after the given time got the server's answer (NextCIC 24 h) and the app is idle again. */
    private static void awaitCheckDone(long after) {
        // Polls for up to 30000 ms; all three conditions must hold at once, so a check that has
        // stored its time but is not yet idle keeps the wait going.
        Device.runUntil(() -> PreferenceUtils.getLastCIC() > after && PreferenceUtils.getNextCIC() == DAY
                && UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE, 30000);
    }

    private int queuedChecks() throws Exception {
        // Blocks on WorkManager's future and counts entries of this unique work name whose state
        // is not finished; zero means no check is queued or running.
        return (int) WorkManager.getInstance().getWorkInfosForUniqueWork("com.britetia.sonimupdater").get()
                .stream().filter(work -> !work.getState().isFinished()).count();
    }

    // At boot a check runs when idle, else it waits for the update queue to empty.
    @Test
    public void checkAtBoot() throws Exception {
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Passing 0 lets any stored check time count.
        awaitCheckDone(0);

        long first = PreferenceUtils.getLastCIC();
        // With the notifier busy installing, the next boot broadcast must only set the pending
        // flag and queue no work.
        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_INSTALLING_UPDATES);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending);
        assertEquals(0, queuedChecks());
        // Starting the next app update with the flag set clears it, and the deferred check must
        // then finish after the first one.
        AppUpdateManager.getInstance().startNextAppUpdate();
        assertFalse(UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending);
        awaitCheckDone(first);
    }

    // After its own update the app acks 1000, shows the main screen and checks again;
    // after an update in the background, it acks 1000 at the next boot.
    @Test
    public void ownUpdateFinished() throws Exception {
        // With the foreground flag set, replacement opens the main screen, runs a check, acks 1000
        // and clears the flag.
        PreferenceUtils.setSelfUpdateForeground(true);
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        awaitCheckDone(0);
        Device.runUntil(() -> AppHost.acked("com.britetia.sonimupdater", 1000), 30000);
        assertFalse(PreferenceUtils.getSelfUpdateForeground());

        // Resets the host before the second part, where the update happened in the background.
        AppHost.start();
        long before = PreferenceUtils.getLastCIC();
        // The self-update state and old version code 410 stand for a background update; the next
        // boot must ack 1000 and still run a check after the earlier one.
        PreferenceUtils.setAppSelfUpdateState(true);
        PreferenceUtils.setOldVersionCode(410);
        send(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Device.runUntil(() -> AppHost.acked("com.britetia.sonimupdater", 1000), 30000);
        awaitCheckDone(before);
    }

    // With a restart pending, the restart prompt is shown instead of a new check.
    @Test
    public void ownUpdateFinishedWithRestartPrompt() throws Exception {
        PreferenceUtils.setSelfUpdateForeground(true);
        PreferenceUtils.setAppUdaterRestart(true);
        // A JSON array of message, positive text and negative text; the first two come back as the
        // prompt's extras.
        PreferenceUtils.setAppUdaterRestartInfo("[\"Restart to finish the update?\",\"Restart\",\"Later\"]");
        send(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The prompt is started before MainActivity, and getNextStartedActivity returns them in
        // that order.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, prompt.getIntExtra("DIALOG_TYPE", -1));
        assertEquals("Restart to finish the update?", prompt.getStringExtra("DIALOG_MESSAGE"));
        assertEquals("Restart", prompt.getStringExtra("DIALOG_POSITIVE_BUTTON_TEXT"));
        // No check is queued and the restart flag is cleared, yet the 1000 ack still goes out.
        assertEquals(0, queuedChecks());
        assertFalse(PreferenceUtils.getAppUdaterRestart());
        Device.runUntil(() -> AppHost.acked("com.britetia.sonimupdater", 1000), 30000);
    }

    // The APPCONFIG broadcast turns check-on-boot off and on.
    @Test
    public void remoteSettings() {
        // BootCheckUpdate 0 turns check-on-boot off and 1 turns it back on; each value is read
        // right after its broadcast is delivered.
        send(new Intent("com.britetia.sonimupdater.APPCONFIG").putExtra("json", "{\"BootCheckUpdate\":0}"));
        assertFalse(PreferenceUtils.shouldCheckUpdatesOnBoot());
        send(new Intent("com.britetia.sonimupdater.APPCONFIG").putExtra("json", "{\"BootCheckUpdate\":1}"));
        assertTrue(PreferenceUtils.shouldCheckUpdatesOnBoot());
    }

    // The outside trigger starts a check when idle and nothing while busy.
    @Test
    public void outsideTrigger() throws Exception {
        Intent trigger = new Intent("com.britetia.sonimupdaterapp.intent.action.CHECK_FOR_UPDATES");
        // While downloading, the trigger is ignored: the scout flag stays false and no work is
        // queued.
        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_DOWNLOADING_UPDATES);
        send(trigger);
        assertFalse(PreferenceUtils.getIsAppUpdateFromScout());
        assertEquals(0, queuedChecks());

        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
        send(trigger);
        assertTrue(PreferenceUtils.getIsAppUpdateFromScout());
        awaitCheckDone(0);
    }

    // The device library reads the IMEI and installs through the phone's service, also when it is up late.
    @Test
    public void deviceLibrary() throws Exception {
        SPCCServiceProvider provider = SPCCServiceProvider.get(app);
        assertEquals(Device.IMEI, ((ScoutNetworkManager) provider.getSpccService(14)).getImei(0));
        File apk = new File(app.getFilesDir(), "weather.apk");
        // Copies the stub catalog APK into the app's files folder; installing it through the app
        // manager must leave com.example.weather at version code 1.
        Files.copy(Paths.get("stubs/catalog/weather-1.apk"), apk.toPath());
        ((ScoutAppManager) provider.getSpccService(10)).installApplication(apk.getPath());
        assertEquals(1, app.getPackageManager().getPackageInfo("com.example.weather", 0).versionCode);

        // Started before the phone's service is up, it says so, and binds when the service announces itself.
        Field me = SPCCServiceProvider.class.getDeclaredField("me");
        // Clearing the static "me" field makes the next get build a new provider instead of
        // returning the one above.
        me.setAccessible(true);
        me.set(null, null);
        // Marks the phone's service unavailable before the new provider starts.
        ShadowServiceManager.setServiceAvailability(PhoneSystemService.SERVICE_NAME, false);
        AtomicReference<Boolean> told = new AtomicReference<>();
        // The callback receives the connection result; the test waits up to 5000 ms and expects
        // false.
        SPCCServiceProvider early = SPCCServiceProvider.get(app, told::set);
        Device.runUntil(() -> told.get() != null, 5000);
        assertFalse(told.get());
        ShadowServiceManager.setServiceAvailability(PhoneSystemService.SERVICE_NAME, true);
        // With the service available again, the connection-state broadcast with state true lets
        // the early provider bind and read the IMEI.
        send(new Intent("spcc_system_service_connection_state").putExtra("state", true));
        assertEquals(Device.IMEI, ((ScoutNetworkManager) early.getSpccService(14)).getImei(0));
    }
}
