package com.britetia.sonimupdater.app;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows SettingsFragment as the whole content of the window.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // SettingsFragment is a framework PreferenceFragment, so it goes through the framework
        // fragment manager; after recreation the restored fragment is kept.
        if (savedInstanceState == null) {
            // Replace, not add, so only one settings fragment is ever attached.
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
