/*
 * Keeps a process-wide queue of apps reported as upgradable and works through it one app at a
 * time. addAppForUpdate enqueues an app unless its package name is already queued, and starts
 * processing if nothing is in progress. startNextAppUpdate removes the app handled last, peeks the
 * next one and checks its dependent package. It then hands the app to PackageDownloader, finishes
 * it in place, or skips it. The in-progress flag and the current app are shared state, so whoever
 * finishes an app, such as DialogActivity's buttons, must call startNextAppUpdate again to
 * advance. When the queue runs dry, the method either schedules another update check or reports
 * idle and broadcasts completion.
 */
package com.britetia.sonimupdater.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.network.RestProcessor;
import com.britetia.sonimupdater.network.UpgradableAppResponse;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class AppUpdateManager {

    public static AppUpdateManager getInstance() {
        return INSTANCE;
    }

    private static final String TAG = AppUpdateManager.class.getSimpleName();
    /**
     * Created when the class loads; getInstance always returns this one object.
     */
    private static final AppUpdateManager INSTANCE = new AppUpdateManager();

    // Initializing a new variable for our queue list.
    private final ConcurrentLinkedQueue<UpgradableAppResponse> mUpgradableApps;
    // currently processing app.
    private UpgradableAppResponse mCurrentUpdatableApp;
    //Flag to identify the is in update state.
    private boolean mIsUpdateInProgress;

    /**
     * Counts the new apps accepted by addAppForUpdate. It is only ever incremented, and neither
     * clearQueue nor startNextAppUpdate resets it, so it can differ from the queue size that
     * getUpgradableAppsCount returns.
     */
    private int mUpgradableAppsCount;

    public AppUpdateManager() {
        mUpgradableApps = new ConcurrentLinkedQueue<>();
        mCurrentUpdatableApp = null;
        mIsUpdateInProgress = false;
        mUpgradableAppsCount = 0;
    }

    /**
     * @param appResponse
     * @return If dependent package upgradable version available return true else false
     */

    private boolean isDependentPackageUpgradable(UpgradableAppResponse appResponse) {
        // When the dependency is not met, reports status 1004 to the server with the dependent
        // package name, the queued app's version code and the queued app's package name. It then
        // returns false so startNextAppUpdate skips this app.
        LogUtils.LOGD(TAG, "Response from server for App Updater " + appResponse.getDependentPackage() + ":" + appResponse.getDependentPackageVersion());

        boolean isDependentPackageAvailable = isDependentPackageAvailable(appResponse);
        LogUtils.LOGD(TAG, "Checking for Dependent package.." + isDependentPackageAvailable + " for package" + appResponse.getPackageName());
        if (!isDependentPackageAvailable) {
            RestProcessor.Instance.AckAppUpdateToServer(appResponse.getDependentPackage(), appResponse.getVersionCode(), 1004, "" + appResponse.getPackageName());
            LogUtils.LOGD(TAG, "Installation Halted....");
            return false;
        }
        return true;
    }

    /**
     * @param appResponse
     * @return If dependent package installed on the device returns true else false
     */
    private boolean isDependentPackageAvailable(UpgradableAppResponse appResponse) {
        String dependentPackage = appResponse.getDependentPackage();
        String dependentPackageVersion = appResponse.getDependentPackageVersion();
        LogUtils.LOGD(TAG, "Depepndency Packages :" + dependentPackage + "Versoin : " + dependentPackageVersion);

        if (TextUtils.isEmpty(dependentPackage) || TextUtils.isEmpty(dependentPackageVersion)) {
            //Consider as it is greater version and no dependency to check.
            return true;
        }

        // Check if the dependent package is installed with at least the required version.
        boolean isDependentPackageFound = false;
        PackageManager mPackageManager = null;

        try {
            mPackageManager = AppUpdater.getAppContext().getPackageManager();
            // getPackageInfo throws NameNotFoundException when the dependent package is not
            // installed, which is caught below as not met.
            PackageInfo packageInfo = mPackageManager.getPackageInfo(dependentPackage, 0);

            int currentVersionCode = packageInfo.versionCode;
            // Strips the dots and compares the result as an integer, e.g. "2.1.3" becomes 213. A
            // version with other non-digit characters can't be compared, so the dependency counts
            // as not met.
            int dependentVersionCodeFromServer = Integer.parseInt(dependentPackageVersion.replaceAll("[.]", ""));

            // Example: an installed code of 215 against a required "2.1.3" gives 215 >= 213, so
            // the dependency is met; an installed code of 212 is not.
            if (currentVersionCode >= dependentVersionCodeFromServer) {
                isDependentPackageFound = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGD(TAG, "Package Not Found.." + e.getLocalizedMessage());
            isDependentPackageFound = false;
        } catch (NumberFormatException e) {
            LogUtils.LOGD(TAG, "Dependent Version not readable.." + e.getLocalizedMessage());
            isDependentPackageFound = false;
        }
        return isDependentPackageFound;
    }

    /**
     * A duplicate is any app whose package name matches a still-queued entry, ignoring case, so an
     * app can be added again once startNextAppUpdate has removed it. For any new app, install
     * action 2 turns on the allow-check-update preference. From the second app on, the running
     * count is also saved to preferences.
     */
    public void addAppForUpdate(UpgradableAppResponse appResponse) {

        if (!isAvailableInList(appResponse)) {
            mUpgradableAppsCount++;
            if (mUpgradableAppsCount > 1) {
                PreferenceUtils.setUpgradableAppCount(mUpgradableAppsCount);
                if (appResponse.getInstallAction() == 2) {
                    if (!PreferenceUtils.getIsAllowForCheckUpdate()) {
                        PreferenceUtils.setIsAllowForCheckUpdate(true);
                    }
                }
            } else if (mUpgradableAppsCount == 1) {
                if (appResponse.getInstallAction() == 2) {
                    if (!PreferenceUtils.getIsAllowForCheckUpdate()) {
                        PreferenceUtils.setIsAllowForCheckUpdate(true);
                    }
                }
            }
            // on below line we are adding app in queue.
            mUpgradableApps.add(appResponse);
            LogUtils.LOGD(TAG, appResponse.getDisplayName() + " Application added for updates.");
            // When an update is running, the new app only waits in the queue until that update's
            // next startNextAppUpdate call.
            if (!mIsUpdateInProgress) {
                startNextAppUpdate();
            }
        } else {
            LogUtils.LOGD(TAG, appResponse.getDisplayName() + " Application already added for updates.");
        }
    }

    /**
     * With mCurrentUpdatableApp null afterwards, the next startNextAppUpdate has nothing to remove
     * and starts from whatever is queued by then.
     */
    public void clearQueue() {
        mIsUpdateInProgress = false;
        mCurrentUpdatableApp = null;
        mUpgradableApps.clear();
    }

    public UpgradableAppResponse getCurrentUpdatableApp() {
        return mCurrentUpdatableApp;
    }

    /**
         Get the size of the queue.
     */
    public int getUpgradableAppsCount() {
        // Includes the app being processed, because it stays at the head of the queue until
        // startNextAppUpdate removes it.
        return mUpgradableApps.size();
    }

    /**
     * Requires every queued entry to have a non-null package name, since each one is the receiver
     * of equalsIgnoreCase.
     */
    public boolean isAvailableInList(UpgradableAppResponse appResponse) {
        boolean isAvailable = false;
        for (UpgradableAppResponse appResp : mUpgradableApps) {
            if (appResp.getPackageName().equalsIgnoreCase(appResponse.getPackageName())) {
                isAvailable = true;
                break;
            }
        }
        return isAvailable;
    }

    public void startNextAppUpdate() {
        // Cleared first and set again only when a download is handed off, so every other branch
        // leaves it false and a later addAppForUpdate can start processing.
        mIsUpdateInProgress = false;

        // The app handled last is still at the head; remove drops the first entry equal to it
        // before the next peek.
        if (null != mCurrentUpdatableApp) {
            LogUtils.LOGD(TAG, "Processed update for Application : " + mCurrentUpdatableApp.getDisplayName());
            // once task completed we are removing data from queue.
            mUpgradableApps.remove(mCurrentUpdatableApp);
        }

        // on below line we are getting data from top of queue.
        mCurrentUpdatableApp = mUpgradableApps.peek();

        // peek leaves the app in the queue, so while it is processed it still counts in the size
        // and blocks duplicates.
        if (null != mCurrentUpdatableApp) {
            LogUtils.LOGD(TAG, "Processing update for Application : " + mCurrentUpdatableApp.getDisplayName());
            boolean isDependencyMet = true;
            // A null or empty dependent package skips the check; isDependentPackageAvailable
            // separately treats an empty version as no dependency.
            if (mCurrentUpdatableApp.getDependentPackage() != null && !mCurrentUpdatableApp.getDependentPackage().equals("")) {
                isDependencyMet = isDependentPackageUpgradable(mCurrentUpdatableApp);
            }
            if (isDependencyMet) {
                boolean isUrlChanged = AppUtils.isUrlChanged(mCurrentUpdatableApp);
                // A changed URL clears this package from the stored package list and starts a
                // fresh download. This is the only branch that marks an update as in progress, so
                // nothing advances until startNextAppUpdate is called again.
                if (isUrlChanged) {

                    if (PreferenceUtils.getPackageNameList() != null) {
                        ArrayList<UpgradableAppResponse> mPackageNameList = PreferenceUtils.getPackageNameList();
                        AppUtils.deleteOldPackage(mPackageNameList, mCurrentUpdatableApp.getPackageName());
                    }

                    PackageDownloader.INSTANCE.processPackageForDownload(mCurrentUpdatableApp);
                    mIsUpdateInProgress = true;
                } else {
                    // With an unchanged URL, install action 1 asks the downloader to handle the
                    // already downloaded package. Any other action ends the run idle with a
                    // completion broadcast, and the app stays at the head until the next
                    // startNextAppUpdate.
                    if (mCurrentUpdatableApp.getInstallAction() == 1) {
                        PackageDownloader.INSTANCE.installActionChangedDownloadedApp(mCurrentUpdatableApp.getPackageName(), mCurrentUpdatableApp.getInstallAction());
                    } else {
                        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                        AppUtils.sendUpdateCompleteBroadcast(AppUpdater.getAppContext());
                    }
                }
            } else {
                // Recursing while the current app is still set removes it and peeks the next one.
                // Each level skips one app, so the call depth grows with the number of consecutive
                // apps whose dependency is unmet.
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
                AppUpdateManager.getInstance().startNextAppUpdate();
            }
        } else {
            mIsUpdateInProgress = false;
            LogUtils.LOGD(TAG, "No more applications available for updates.");
            // A pending boot-time check takes priority. Its flag is cleared before scheduling so
            // it runs only once, and the update work is scheduled with no delay.
            if (UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending) {
                LogUtils.LOGD(TAG, "UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending, start service.");
                UpdaterAppReceiver.sIsBootCompleteCheckUpdateIsPending = false;
                AppUtils.scheduleUpdateWork(0L, "com.britetia.sonimupdater", 0);
            } else if (!PreferenceUtils.getDownloadConfirmationDialogValue()) {
                //If not Boot Complete Checked
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_CHECKING_FOR_UPDATES);
                // Passes the saved count and the allow flag to AppUtils.moreUpdates, between the
                // checking and idle states.
                AppUtils.moreUpdates(PreferenceUtils.getUpgradableAppsCount(), PreferenceUtils.getIsAllowForCheckUpdate());
                LogUtils.LOGD(TAG, "No more applications available for updates, not form BootUp");
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
            } else {
                // Reached when a declined download dialog or a failed install set the confirmation
                // flag. The flag is reset here so the next empty queue takes the moreUpdates
                // branch again.
                LogUtils.LOGD(TAG, "No more applications available for updates");
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                PreferenceUtils.setDownloadConfirmationDialogValue(false);
                AppUtils.sendUpdateCompleteBroadcast(AppUpdater.getAppContext());
            }
        }
    }

    /**
     * Only clears the flag; the queue and current app are kept. The next new app given to
     * addAppForUpdate therefore restarts processing by removing the current app first.
     */
    public void stopUpdates() {
        mIsUpdateInProgress = false;
    }
}
