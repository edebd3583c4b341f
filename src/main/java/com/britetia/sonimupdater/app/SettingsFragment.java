/*
 * Settings screen built from updater_app_settings that copies values between its preferences and
 * PreferenceUtils. onCreate always hides file logging. It also hides the base URL unless debug
 * settings are allowed, and hides the network type and RAN checkbox unless network settings are
 * allowed. Then it fills summaries and registers this fragment as the change listener.
 * onPreferenceChange saves the base URL and network type through PreferenceUtils and switches file
 * logging. The on-boot checkbox has no listener and is saved only in onStop.
 */
package com.britetia.sonimupdater.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private EditTextPreference mBaseURLTxtPref;
    private CheckBoxPreference mCheckUpdatesOverRANPref;
    private ListPreference mNetworkTypePref;
    private CheckBoxPreference mLoggingToFile;
    private CheckBoxPreference checkForUpdatesOnBoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.updater_app_settings);

        mBaseURLTxtPref = (EditTextPreference) findPreference("PREF_BASE_URL");
        mCheckUpdatesOverRANPref = (CheckBoxPreference) findPreference("PREF_CHECK_UPDATES_OVER_RAN");
        mNetworkTypePref = (ListPreference) findPreference("PREF_PREFERRED_NETWORK_TYPE");
        mLoggingToFile = (CheckBoxPreference) findPreference("PREF_ENABLE_FILE_LOGGING");
        getPreferenceScreen().removePreference(mLoggingToFile);
        checkForUpdatesOnBoot = (CheckBoxPreference) findPreference("PREF_CHECK_UPDATES_ON_BOOT");
        // The screen's own store is not the one PreferenceUtils keeps this setting in.
        checkForUpdatesOnBoot.setChecked(PreferenceUtils.shouldCheckUpdatesOnBoot());

        if (!PreferenceUtils.shouldShowDebugSettings()) {
            getPreferenceScreen().removePreference(mBaseURLTxtPref);
        }
        if (!PreferenceUtils.shouldShowNetWorkConnection()) {
            getPreferenceScreen().removePreference(mNetworkTypePref);
            getPreferenceScreen().removePreference(mCheckUpdatesOverRANPref);
        }
        if (mBaseURLTxtPref != null) {
            mBaseURLTxtPref.setOnPreferenceChangeListener(this);

            String baseURL = PreferenceUtils.getBaseURL();
            // Shows the URL stored by PreferenceUtils in both the edit box and the summary.
            mBaseURLTxtPref.setText(baseURL);
            mBaseURLTxtPref.setSummary(baseURL);
        }

        if (mNetworkTypePref != null) {
            // The summary text is read from PreferenceUtils rather than from the list's own
            // entries.
            mNetworkTypePref.setSummary(PreferenceUtils.getPreferredNetworkTypeMessage());
            mNetworkTypePref.setOnPreferenceChangeListener(this);
        }

        if (mCheckUpdatesOverRANPref != null) {
            mCheckUpdatesOverRANPref.setOnPreferenceChangeListener(this);
        }
        if (mLoggingToFile != null) {
            mLoggingToFile.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mBaseURLTxtPref) {
            // Editing the base URL sets the public_key flag in the default shared preferences to
            // false before the new URL is saved.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppUpdater.getAppContext());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("public_key", false);
            editor.apply();

            //Save the new Base URL
            String newURL = String.valueOf(newValue).trim();
            // Surrounding whitespace is removed before the URL is saved and shown; returning true
            // also lets the EditTextPreference keep the new value as its text.
            PreferenceUtils.saveBaseURL(newURL);
            mBaseURLTxtPref.setSummary(newURL);
            return true;
        } else if (preference == mLoggingToFile) {
            // The checkbox passes a Boolean, which the cast unboxes.
            LogUtils.setFileLogging((boolean) newValue);
            return true;
        } else if (preference == mNetworkTypePref) {
            // The list passes the chosen entry value as a String; the summary is reread
            // afterwards, and this branch falls through to return true.
            PreferenceUtils.setPreferredNetworkType(String.valueOf(newValue));
            mNetworkTypePref.setSummary(PreferenceUtils.getPreferredNetworkTypeMessage());
        }
        // Any other change, such as the RAN checkbox, is kept by the screen itself.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.LOGD(TAG, " checkForUpdatesOnBoot changed status : " + checkForUpdatesOnBoot.isChecked());
        // Saved on every stop, whether or not the box changed, since no change listener is set on
        // it.
        PreferenceUtils.setShouldCheckUpdatesOnBoot(checkForUpdatesOnBoot.isChecked());
    }
}
