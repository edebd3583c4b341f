/*
 * Drives the app's screens as a user would, on activities built by Robolectric: the main screen
 * with its toolbar, check button, last-check line and permission request; settings reached from
 * the menu; hidden debug settings reached by a key sequence or by tapping the version in About;
 * the About dialog; and the reboot prompt. Each test starts from the host state set by
 * AppHost.start() in setUp. Main screens come from main(), which records every controller so
 * tearDown can wind each one down. A settings screen is built from the Intent the main screen
 * started, and its PreferenceFragment is read and changed, then checked back through
 * PreferenceUtils.
 */
package com.britetia.sonimupdater;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.SettingsActivity;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Holds every main screen that main() builds so tearDown can close each one; a test may build
     * several, as openTheApp builds two.
     */
    private final List<ActivityController<MainActivity>> screens = new ArrayList<>();
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before the Application context is read, so every test starts from the host state
        // that AppHost.start() sets up.
        AppHost.start();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Each recorded controller goes through pause, stop and destroy in that order; controllers
        // built elsewhere, such as settings screens, are not in this list.
        screens.forEach(screen -> screen.pause().stop().destroy());
    }

    /**
     * Builds a fresh MainActivity and takes it through setup, records its controller, and returns
     * the activity just added as the last element of the list.
     */
    private MainActivity main() {
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Fails unless the intent targets SettingsActivity, then builds that activity and returns the
     * fragment in android.R.id.content; the cast throws if any other fragment type sits there.
     */
    private static PreferenceFragment settingsFrom(Intent intent) {
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    // The main screen, its last check time and the permission request.
    @Test
    public void openTheApp() {
        MainActivity first = main();
        assertEquals("App Updater", String.valueOf(((Toolbar) first.findViewById(R.id.toolbar)).getTitle()));
        TextView button = first.findViewById(R.id.btn_check_updates);
        assertTrue(button.isShown());
        assertEquals("Check for updates", button.getText().toString());
        assertEquals(View.GONE, first.findViewById(R.id.txt_last_updated).getVisibility());
        // The first start must request at least phone state and external storage write; other
        // permissions in the same request do not fail the check.
        assertTrue(Arrays.asList(shadowOf(first).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));

        // One hour before now gives a real past time; a second main screen is built so the
        // last-check line is read from this stored value.
        long when = System.currentTimeMillis() - 3600_000L;
        PreferenceUtils.setLastCIC(when);
        TextView last = main().findViewById(R.id.txt_last_updated);
        assertTrue(last.isShown());
        // The expected text uses the same pattern and the default locale, so the comparison holds
        // in any time zone.
        assertEquals("Last checked on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(when)), last.getText().toString());
    }

    // Settings from the menu save check-on-boot and show the network type only when enabled; then it and the
    // mobile data checkbox can be changed.
    @Test
    public void settings() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Without the debug unlock, neither the base URL entry nor the network type entry is on
        // the screen.
        assertNull(fragment.findPreference("PREF_BASE_URL"));
        assertNull(fragment.findPreference("PREF_PREFERRED_NETWORK_TYPE"));
        CheckBoxPreference onBoot = (CheckBoxPreference) fragment.findPreference("PREF_CHECK_UPDATES_ON_BOOT");
        assertTrue(onBoot.isChecked());
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The click goes to the last row of the preference list, as a tap would; the assertions
        // around it show this row is the check-on-boot box, which goes from checked to unchecked.
        int position = fragment.getPreferenceScreen().getPreferenceCount() - 1;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertFalse(onBoot.isChecked());
        // The settings screen is paused and stopped before PreferenceUtils is read; the test
        // expects the new value to be stored by then.
        controller.pause().stop();
        assertFalse(PreferenceUtils.shouldCheckUpdatesOnBoot());

        // Setting this flag in the app's preference file makes the network type entry appear on
        // the next settings screen.
        app.getSharedPreferences("com.britetia.sonimupdater_preference", Context.MODE_PRIVATE).edit()
                .putBoolean("PREF_SHOW_SETTINGS_NETWORK_CONNECTION", true).commit();
        // BootCheckUpdate 1 turns check-on-boot back on; idling the main looper delivers the
        // broadcast before the screen is rebuilt.
        app.sendBroadcast(new Intent("com.britetia.sonimupdater.APPCONFIG").putExtra("json", "{\"BootCheckUpdate\":1}"));
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh settings screen reads the stored values, not the state left by the first one.
        PreferenceFragment again = settingsFrom(new Intent(app, SettingsActivity.class));
        assertEquals("Over Wi-Fi only", String.valueOf(again.findPreference("PREF_PREFERRED_NETWORK_TYPE").getSummary()));
        assertTrue("the screen shows the stored check-on-boot value",
                ((CheckBoxPreference) again.findPreference("PREF_CHECK_UPDATES_ON_BOOT")).isChecked());
        ListPreference type = (ListPreference) again.findPreference("PREF_PREFERRED_NETWORK_TYPE");
        // Calls the change listener directly, as a pick in the list dialog would; returning true
        // accepts "1", which is stored as type 1 and also changes the summary.
        assertTrue(type.getOnPreferenceChangeListener().onPreferenceChange(type, "1"));
        assertEquals(1, PreferenceUtils.getPreferredNetworkType());
        assertEquals("Over Wi-Fi or mobile data", String.valueOf(type.getSummary()));
        ListView items = again.getView().findViewById(android.R.id.list);
        // Row 0 is the mobile data checkbox; clicking it leaves the box checked.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        assertTrue(((CheckBoxPreference) again.findPreference("PREF_CHECK_UPDATES_OVER_RAN")).isChecked());
    }

    // Keys 7-0-6-1-6 (the last one held) open debug settings; a new base URL is saved.
    @Test
    public void hiddenDebugSettingsByKeys() {
        MainActivity main = main();
        // The first four keys are each pressed and released; the final 6 gets only down events.
        for (int key : new int[] {KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        for (int repeat = 0; repeat <= 4; repeat++) {
            // Five down events with repeat counts 0 through 4 stand for holding the last 6.
            main.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6, repeat));
        }
        // Set to true first, so the test can see that saving a new base URL resets it to false.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("public_key", true).commit();
        EditTextPreference url = (EditTextPreference) settingsFrom(shadowOf(main).getNextStartedActivity())
                .findPreference("PREF_BASE_URL");
        // Accepting "new:1" through the listener stores it as the base URL.
        assertTrue(url.getOnPreferenceChangeListener().onPreferenceChange(url, "new:1"));
        assertEquals("new:1", PreferenceUtils.getBaseURL());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("public_key", true));
    }

    // On an RS80, five taps on the version in About open debug settings.
    @Test
    public void hiddenDebugSettingsByAboutTaps() {
        // The model is set before the screen is built, so the About dialog sees RS80.
        ShadowBuild.setModel("RS80");
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The latest dialog shown is the About dialog that the menu click opened.
        Dialog about = ShadowDialog.getLatestDialog();
        TextView version = about.findViewById(R.id.version_name);
        assertTrue(version.getText().toString().contains("4.1.1"));
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        // The fifth tap closes About and starts settings with the debug entries, so PREF_BASE_URL
        // is present.
        assertFalse(about.isShowing());
        assertNotNull(settingsFrom(shadowOf(main).getNextStartedActivity()).findPreference("PREF_BASE_URL"));
    }

    // About shows the version and the copyright.
    @Test
    public void about() {
        MainActivity main = main();
        shadowOf(main).clickMenuItem(R.id.action_about);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The message is read through the shadow and turned into a String, so a null message
        // becomes "null" and fails the contains checks with the text shown.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        assertTrue(message, message.contains("Version 4.1.1"));
        assertTrue(message, message.contains("Copyright (c) Britetia. All rights reserved."));
    }

    // The reboot prompt reboots the phone on OK.
    @Test
    public void rebootPrompt() {
        // Type 3 with a message and an OK text matches the extras ReceiversTest expects for the
        // restart prompt.
        Intent intent = new Intent(app, DialogActivity.class).putExtra("DIALOG_TYPE", 3)
                .putExtra("DIALOG_MESSAGE", "Restart now?").putExtra("DIALOG_POSITIVE_BUTTON_TEXT", "OK");
        ActivityController<DialogActivity> controller = Robolectric.buildActivity(DialogActivity.class, intent).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Restart now?", String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the work started by the OK click run before the reboot count
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one reboot must be recorded by the PowerManager shadow, and the dialog activity
        // must then be finishing.
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());
        assertTrue(controller.get().isFinishing());
    }
}
