/*
 * Runs one update check for WorkManager. doWork reads the communication type and prepares
 * RestProcessor, then performWork checks battery and network before any request is made. When both
 * allow it, a chain of server calls runs: the public key is shared if not yet done, a token is
 * generated, and the update check returns an app list. That list is filtered against installed
 * versions and handed to AppUpdateManager for download. State changes are posted as Runnables to a
 * main-looper Handler, and the next check time from the server is saved and scheduled relative to
 * the time this check started.
 */
package com.britetia.sonimupdater.app;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.WorkManager;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.network.CICRequest;
import com.britetia.sonimupdater.network.CICResponse;
import com.britetia.sonimupdater.network.IOnCICResponseListener;
import com.britetia.sonimupdater.network.IOnUpgradableAppResponseListener;
import com.britetia.sonimupdater.network.RestProcessor;
import com.britetia.sonimupdater.network.UpgradableApp;
import com.britetia.sonimupdater.network.UpgradableAppResponse;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.NetworkUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Runs one update check per WorkManager run. Every path that does not hand apps to the download
 * queue posts stateOfIdle, so the shared updater state returns to idle.
 */
public class UpdateWorker extends Worker {
    private static final String TAG = "UpdateWorker";
    /**
     * Worker context, used for package lookups, string resources, the battery sticky intent and
     * launching the dialog activity.
     */
    private Context mContext;

    public UpdateWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    /**
     * Asks the server for the download data of one package, sending the stored token. On success
     * the response is queued in AppUpdateManager, and no idle state is posted on that path. On
     * error a toast is shown only while the app is in the foreground, and the state returns to
     * idle.
     */
    private void downloadAppForInstallation(UpgradableApp upgradableApp, String token) {
        LogUtils.LOGD(TAG, "downloadAppForInstallation : " + upgradableApp.getPackageName());
        RestProcessor.Instance.requestUpgradableAppData(upgradableApp.getPackageName(), token,
                new IOnUpgradableAppResponseListener() {
                    @Override
                    public void onError(int errorCode, final String errorMessage) {

                        LogUtils.LOGD(TAG, "downloadAppForInstallation :: ErrorCode: " + errorCode +
                                " ErrorMessage: " + errorMessage);

                        if (null != AppUpdater.getApplication() && AppUpdater.getApplication().isAppInForeground()) {
                            Toast.makeText(AppUpdater.getAppContext(),
                                    AppUtils.getErrorMessage(errorCode), Toast.LENGTH_SHORT).show();
                        }

                        if (null != handler) {
                            handler.post(stateOfIdle);
                        }
                    }

                    @Override
                    public void onSuccess(int i, UpgradableAppResponse upgradableAppResponse) {
                        LogUtils.LOGD(TAG, "Downloading Package: " + upgradableAppResponse.getPackageName() +
                                " with Url : " + upgradableAppResponse.getURL());
                        AppUpdateManager.getInstance().addAppForUpdate(upgradableAppResponse);
                    }
                });
    }

    /**
     * Decides whether a server-listed app should be downloaded. An app that is not installed
     * counts as a new install and returns true. An installed app returns true only when its
     * versionCode is lower than the server's, e.g. installed 5 with server "7" gives true, while
     * server "5" gives false.
     */
    private boolean isUpgradeAvailable(UpgradableApp app) {
        PackageInfo packageInfo = null;

        try {
            packageInfo = mContext.getPackageManager()
                    .getPackageInfo(app.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "Exception PackageManager.NameNotFoundException");
        }

        if (null != packageInfo) {
            LogUtils.LOGD(TAG, "Old Package Found " + "AppName :" + app.getPackageName() + " VersionCode :" +
                    packageInfo.versionCode);
            // The server sends versionCode as a string, so it is parsed before the integer
            // comparison.
            if (packageInfo.packageName.equals(app.getPackageName()) &&
                    packageInfo.versionCode < Integer.parseInt(app.getVersionCode())) {
                // Saved to one preference, so when several apps qualify in one check, it holds the
                // value from the last one examined.
                PreferenceUtils.setOldVersionCode(packageInfo.versionCode);

                LogUtils.LOGD(TAG, "Update available for " + app.getDisplayName() + " with VersionCode :" +
                        app.getVersionCode());
                return true;
            } else {
                LogUtils.LOGD(TAG, "No updates available for " + app.getDisplayName());
                return false;
            }
        } else {
            LogUtils.LOGD(TAG, "New Package Found " + "AppName :" + app.getPackageName() + " VersionCode :" +
                    app.getVersionCode());
        }
        // Reached only when the package was not found, which means the app is treated as a fresh
        // install.
        return true;
    }

    /**
     * Gates the check on battery and network, then either runs a full check or only reschedules
     * the next one. It returns success on every path, including refusals, so WorkManager records
     * the run as finished.
     */
    private ListenableWorker.Result performWork() {
        // Files from earlier runs in "AppUpdates" are removed before a new check can queue
        // downloads.
        AppUtils.cleanUpDownloadedFiles("AppUpdates");
        // Stays true for a normal check. Low battery sets it to false, so a later
        // network-available branch only reschedules and does not contact the server for updates.
        boolean initialScheduling = true;

        // Battery is only checked while the app is in the foreground, so background runs skip this
        // gate.
        if (AppUpdater.getApplication().isAppInForeground() && !isEnoughBatteryLevel()) {
            LogUtils.LOGD(TAG, "Not enough battery level to proceed for updates.");
            if (null != handler) {
                handler.post(stateOfIdle);
            }
            // Dialog type 0 shows only an OK button; the negative text is null.
            showAlertDialog(0, mContext.getString(R.string.battery_low), mContext.getString(android.R.
                    string.ok), null);
            initialScheduling = false;
        }

        // Proceeds if any one of Wi-Fi, mobile data or the CBS network is available. With none of
        // them, the state goes to idle and a toast is shown only in the foreground.
        if (!NetworkUtils.isWiFiConnected() && !NetworkUtils.isMobileDataConnected() &&
                !NetworkUtils.isCBSNetworkAvailable()) {

            if (null != handler) {
                handler.post(stateOfIdle);
            }
            if (AppUpdater.getApplication().isAppInForeground()) {
                AppUtils.showToastMessage(mContext.getString(R.string.network_unavailable));
            }
        } else {
            scheduleAndResetLastAndNextCICValue(initialScheduling);
        }
        return ListenableWorker.Result.success();
    }

    /**
     * The flag is performWork's initialScheduling value. When true, last and next CIC are reset to
     * -1 and a full check starts. When false, the state goes to idle and only the next check is
     * scheduled at lastCIC plus nextCIC. For example, lastCIC 1000 and nextCIC 3600000 schedules
     * at 3601000. A stored nextCIC of 0 means scheduling is disabled.
     */
    private void scheduleAndResetLastAndNextCICValue(boolean battery) {
        if (battery) {
            PreferenceUtils.setLastCIC(-1L);
            PreferenceUtils.setNextCIC(-1L);
            LogUtils.LOGD(TAG, "Cleared CIC Values to Defaults.");

            LogUtils.LOGD(TAG, "Call to check for updates...");
            checkForAvailableUpdates();
        } else {
            long cic = PreferenceUtils.getNextCIC();
            if (null != handler) {
                handler.post(stateOfIdle);
            }

            if (cic != 0L) {
                LogUtils.LOGD(TAG, "Scheduling an alarm at Next CIC Time: " + cic);
                AppUtils.scheduleUpdateForNextCIC(PreferenceUtils.getLastCIC() + cic);
            } else {
                LogUtils.LOGD(TAG, "Next Scheduled CIC is disabled.");
            }
        }
    }

    /**
     * Launches DialogActivity from the main looper with the message, button texts and type as
     * extras. FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
     * context such as this worker's.
     */
    private void showAlertDialog(final int type, final String message, final String
            positiveButtonText, final String negativeButtonText) {

        if (null != handler) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent mIntent = new Intent(mContext, DialogActivity.class);
                    mIntent.putExtra("DIALOG_MESSAGE", message);
                    mIntent.putExtra("DIALOG_POSITIVE_BUTTON_TEXT", positiveButtonText);
                    mIntent.putExtra("DIALOG_NEGATIVE_BUTTON_TEXT", negativeButtonText);
                    mIntent.putExtra("DIALOG_TYPE", type);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(mIntent);
                }
            }, 0);
        }
    }

    @Override
    public ListenableWorker.Result doWork() {

        LogUtils.LOGD(TAG, "doWork");

        // A missing "type" input defaults to 2, the manual type listed in the log below. It is set
        // on CICRequest before any request is built.
        int type = getInputData().getInt("type", 2);
        CICRequest.setCommunicationType(type);

        LogUtils.LOGD(TAG, "Available Server communication types from Appupdater are :" +
                "TYPE_RESTART = 0 : TYPE_CIC = 1 : TYPE_MANUAL = 2 : and current type = " + type);

        // Must run before performWork, because every later server call goes through
        // RestProcessor.Instance.
        RestProcessor.Instance.initialize(mContext.getApplicationContext());

        return performWork();
    }

    /**
     * Main-looper handler, so each state Runnable below runs on the UI thread in the order it was
     * posted.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Returns the shared state to idle and sends the update-complete broadcast.
     * SetupCompleteReceiver starts a new check only while the state is idle, so this reopens it.
     */
    private Runnable stateOfIdle = new Runnable() {

        @Override
        public void run() {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
            AppUtils.sendUpdateCompleteBroadcast(AppUpdater.getAppContext());
        }
    };
    private Runnable stateOfCheckingForUpdate = new Runnable() {

        @Override
        public void run() {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_CHECKING_FOR_UPDATES);
        }
    };
    private Runnable stateNoUpdates = new Runnable() {

        @Override
        public void run() {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NO_UPDATES);
        }
    };

    /**
     * Starts the server chain. It warns about data charges, empties the download queue, stamps
     * lastCIC and moves to the checking state. It then either shares the public key first or goes
     * straight to token generation.
     */
    private void checkForAvailableUpdates() {
        // The warning needs all three conditions: mobile data connected, app in the foreground,
        // and overlay permission granted for the app's dialog.
        if (NetworkUtils.isMobileDataConnected() && null != AppUpdater.getApplication() &&
                AppUpdater.getApplication().isAppInForeground() && Settings.canDrawOverlays
                (getApplicationContext())) {
            if (null != handler) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppUtils.showAlertDialog(null, getApplicationContext()
                                .getString(R.string.data_charges_warning));
                    }
                }, 0);
            }
        }

        // Clearing the queue first keeps apps from an earlier check out of this check's downloads.
        AppUpdateManager.getInstance().clearQueue();
        // The next check is scheduled relative to this timestamp, so it counts from the start of
        // the check, not from when the response arrives.
        PreferenceUtils.setLastCIC(System.currentTimeMillis());
        if (null != handler) {
            handler.post(stateOfCheckingForUpdate);
        }

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences
                    (AppUpdater.getAppContext());

            // The "public_key" flag in default preferences decides whether the key is sent to the
            // server before the token is requested. If it is false, checkingToken runs only after
            // the key is shared successfully.
            if (!prefs.getBoolean("public_key", false)) {
                RestProcessor.Instance.sharingPublicKeyToServer(new IOnCICResponseListener() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        LogUtils.LOGE(TAG, "ErrorResponse :: ErrorCode: " + errorCode +
                                " ErrorMessage: " + errorMessage);

                        if (null != AppUpdater.getApplication() && AppUpdater.getApplication()
                                .isAppInForeground()) {
                            Toast.makeText(AppUpdater.getAppContext(),
                                    AppUtils.getErrorMessage(errorCode), Toast.LENGTH_SHORT).show();
                        }

                        if (null != handler) {
                            handler.post(stateOfIdle);
                        }
                    }

                    @Override
                    public void onSuccess(int i, CICResponse cicResponse) {
                        checkingToken();
                    }
                });

            } else {
                checkingToken();
            }
        } catch (UnrecoverableEntryException e) {
            // Each exception caught below is logged and returns the state to idle, so a failure
            // here ends the check without queuing any download.
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: UnrecovarableEntryException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (KeyStoreException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: KeyStoreException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: NoSuchAlgorithmException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (CertificateException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: CertificateException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (IOException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: IOException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (InvalidKeyException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: InvalidKeyException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (NoSuchPaddingException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: NoSuchPaddingException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (BadPaddingException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: BadPaddingException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (IllegalBlockSizeException e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: IllegalBlockSizeException:" + e.getMessage());
            handler.post(stateOfIdle);
        } catch (Exception e) {
            LogUtils.LOGD(TAG, "checkForAvailableUpdates: Exception:" + e.getMessage());
            handler.post(stateOfIdle);
        }
    }

    /**
     * Reads the last sticky ACTION_BATTERY_CHANGED intent. It returns true when the device is on
     * AC or USB power, or above 10 percent charge. It returns false if the intent or its plugged
     * extra is missing.
     */
    private boolean isEnoughBatteryLevel() {
        //Note: Specifying a null receiver will not actually register a receiver, but will still return the last sticky intent broadcast
        Intent intent = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        boolean isCharging = false;
        boolean batteryStatus = false;

        if (null != intent && intent.hasExtra(BatteryManager.EXTRA_PLUGGED)) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC and USB count as charging here; any other plugged value must pass the
            // percentage test instead.
            isCharging = (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged ==
                    BatteryManager.BATTERY_PLUGGED_USB);

            int currentLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            int total = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Level is scaled to a percentage, e.g. level 9 of 100 gives 9, which fails the test
            // below, while level 11 gives 11, which passes.
            int batteryPercentage = ((currentLevel * 100) / total);

            LogUtils.LOGD(TAG, "Battery Status : isPluggedIn: " + isCharging + " batteryPercentage: " + batteryPercentage);
            batteryStatus = isCharging || (batteryPercentage > 10);
        }

        return batteryStatus;
    }

    /**
     * Requests a token and, only on success, runs the update check. An error at either step shows
     * a foreground toast and returns the state to idle.
     */
    public void checkingToken() {
        RestProcessor.Instance.generateToken(new IOnCICResponseListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {

                LogUtils.LOGE(TAG, "ErrorResponse :: ErrorCode: " + errorCode + " ErrorMessage: " +
                        errorMessage);

                if (null != AppUpdater.getApplication() && AppUpdater.getApplication().isAppInForeground()) {
                    Toast.makeText(AppUpdater.getAppContext(),
                            AppUtils.getErrorMessage(errorCode), Toast.LENGTH_SHORT).show();
                }

                if (null != handler) {
                    handler.post(stateOfIdle);
                }
            }

            @Override
            public void onSuccess(int i, final CICResponse cicResponse) {
                RestProcessor.Instance.checkForUpdates(new IOnCICResponseListener() {
                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        LogUtils.LOGD(TAG, "ErrorResponse :: ErrorCode: " + errorCode + " ErrorMessage: " +
                                errorMessage);

                        if (null != AppUpdater.getApplication() && AppUpdater.getApplication()
                                .isAppInForeground()) {
                            Toast.makeText(AppUpdater.getAppContext(),
                                    AppUtils.getErrorMessage(errorCode), Toast.LENGTH_SHORT).show();
                        }

                        if (null != handler) {
                            handler.post(stateOfIdle);
                        }
                    }

                    @Override
                    public void onSuccess(final int i, final CICResponse cicResponse) {
                        final String tagName = "tagMustUpdateBy";
                        // Any work tagged "tagMustUpdateBy" is cancelled on every successful
                        // check, whether or not updates are found.
                        WorkManager.getInstance().cancelAllWorkByTag(tagName);
                        boolean isUpdatesAvailable = false;
                        List<UpgradableApp> appList = cicResponse.getAppList();
                        List<UpgradableApp> appToUpdateList = new ArrayList<>();
                        // Keeps the apps that pass isUpgradeAvailable, in server order. The loop
                        // stops as soon as this app's own package qualifies, so entries after it
                        // are never examined.
                        if (appList.size() > 0) {
                            UpgradableApp appUpdate = null;

                            for (UpgradableApp app : appList) {
                                if (!isUpgradeAvailable(app)) continue;

                                appToUpdateList.add(app);
                                if (app.getPackageName().equalsIgnoreCase(AppUpdater
                                        .getAppContext().getPackageName())) {
                                    appUpdate = app;
                                    break;
                                }
                            }

                            // an update of this app itself is installed alone
                            if (null != appUpdate) {
                                // For example, with [A, self, B] where A and self qualify, the
                                // list becomes just [self]. B is never checked, because the loop
                                // had already stopped.
                                appToUpdateList.clear();
                                appToUpdateList.add(appUpdate);
                            }

                            if (appToUpdateList.size() > 0) {
                                isUpdatesAvailable = true;

                                for (UpgradableApp app : appToUpdateList) {
                                    // The token is read from the "validToken" default preference,
                                    // or an empty string if it was never stored.
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    downloadAppForInstallation(app, prefs.getString("validToken", ""));
                                }
                            }
                        }

                        // The server's interval is normalised by getValidCicValue before it is
                        // stored. It is then scheduled from the lastCIC stamped when this check
                        // began, and a value of 0 disables scheduling.
                        long cic = AppUtils.getValidCicValue(cicResponse.getNextCIC());
                        LogUtils.LOGD(TAG, "CIC from server : " + cicResponse.getNextCIC());
                        LogUtils.LOGD(TAG, "Next CIC Request time : " + cic);
                        PreferenceUtils.setNextCIC(cic);
                        if (cic != 0L) {
                            LogUtils.LOGD(TAG, "Scheduling an alarm at Next CIC Time: " + cic);
                            AppUtils.scheduleUpdateForNextCIC(PreferenceUtils.getLastCIC() + cic);
                        } else {
                            LogUtils.LOGD(TAG, "Next Scheduled CIC is disabled.");
                        }

                        // Only the no-updates path posts idle here. When apps were sent for
                        // download, the state is left to the download callbacks, and an error
                        // there posts idle.
                        if (!isUpdatesAvailable) {
                            LogUtils.LOGD(TAG, mContext.getString(R.string.no_updates_available));
                            if (null != AppUpdater.getApplication() && AppUpdater
                                    .getApplication().isAppInForeground()) {
                                Toast.makeText(AppUpdater.getAppContext(),
                                        mContext.getString(R.string.no_updates_available),
                                        Toast.LENGTH_SHORT).show();
                            }

                            if (null != handler) {
                                handler.post(stateOfIdle);
                            }
                        }
                    }
                });
            }
        });
    }
}
