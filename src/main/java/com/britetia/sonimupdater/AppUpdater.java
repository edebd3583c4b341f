package com.britetia.sonimupdater;

import android.app.Application;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.britetia.sonimupdater.app.PackageDownloader;

/**
 * Application subclass that publishes itself and its context statically, so helpers without a
 * Context, such as AppUtils and LogUtils, can reach them.
 */
public class AppUpdater extends Application {

    public static Context sContext;
    private static AppUpdater sApplication;

    // Resumed activities of this app; updated on the main thread, read from workers.
    private volatile int mActivityCount = 0;

    public static AppUpdater getApplication() {
        return sApplication;
    }

    public static Context getAppContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both are set before anything below runs, so logging and helpers called during
        // initialization already find the Application.
        sApplication = this;
        sContext = this;
        PackageDownloader.initialize(this);
        // No manifest merging adds WorkManager's startup initializer, so it is set up here.
        WorkManager.initialize(this, new Configuration.Builder().build());
    }

    public void incrementActivityCount() {
        mActivityCount++;
    }

    public void decrementActivityCount() {
        mActivityCount--;
    }

    /**
     * True while at least one activity is resumed; zero or a negative count reads as background.
     */
    public boolean isAppInForeground() {
        return mActivityCount > 0;
    }
}
