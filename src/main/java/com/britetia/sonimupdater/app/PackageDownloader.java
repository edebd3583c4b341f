/*
 * Takes one app update at a time from its server description to an installed package.
 * processPackageForDownload chooses between a pre-download prompt and an immediate
 * startDownloadPackage. That method checks the preferred network and queues DownloadService with
 * the URL. The DownloadManager completion broadcast returns through handleActionDownloadComplete,
 * which either installs or shows a post-download prompt. installPackage runs PackageInstallTask on
 * the static mResponse and mDownRef and registers a package-added receiver. That receiver
 * acknowledges the install to the server, drops the entry from the saved pending list and moves on
 * to the next entry. initialize must run first, because the static context and DownloadManager are
 * shared by every step and verify throws without them.
 */
package com.britetia.sonimupdater.app;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;

import com.google.gson.Gson;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.network.DownloadService;
import com.britetia.sonimupdater.network.RestProcessor;
import com.britetia.sonimupdater.network.UpgradableAppResponse;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.NetworkUtils;
import com.britetia.sonimupdater.utils.PackageDetailsModel;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.britetia.sonimupdater.utils.StringUtils;
import com.britetia.spcclib.SPCCServiceProvider;
import com.britetia.spcclib.scout.app.ScoutAppManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import static com.britetia.sonimupdater.utils.LogUtils.LOGD;
import static com.britetia.sonimupdater.utils.LogUtils.LOGE;

/**
 * Used as a singleton through INSTANCE. Instance fields carry a response between a prompt and the
 * user's answer, while the static mResponse and mDownRef name what installPackage will act on.
 */
public class PackageDownloader {
    public static final PackageDownloader INSTANCE = new PackageDownloader();
    private static final String TAG = PackageDownloader.class.getSimpleName();
    /**
     * Set only by initialize, and a null context passed there leaves both fields unchanged; verify
     * rejects calls while either one is null.
     */
    private static Context sContext = null;
    private static DownloadManager mDownloadManager = null;
    /**
     * The response and DownloadManager id that installPackage hands to PackageInstallTask. Each
     * caller sets both right before installing, and the package-added receiver reads mResponse
     * when no JSON responses are saved.
     */
    private static UpgradableAppResponse mResponse;
    private static long mDownRef;
    /**
     * Forwards only completion broadcasts, always to the singleton. registerBroadCast registers
     * it, and deleteDownloadedPackage unregisters it once no references remain.
     */
    public final BroadcastReceiver mDownloadCompleteReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                INSTANCE.handleActionDownloadComplete(intent);
            }
        }
    };
    /**
     * Set by startDownloadPackage and read by downloadApk, so downloadApk must run after it;
     * lastIndexOf holds the position of the last '/' in the URL, or -1.
     */
    private String appUrl;
    private int lastIndexOf;
    private String mSavedFilePath = null;
    /**
     * The response shown in the pre-download prompt, kept until startDownloadPackage() or
     * scheduleAlarmForDownload uses it.
     */
    private UpgradableAppResponse mAppResponse = null;
    private UpgradableAppResponse upgradableAppResponse;
    private int changedInstallationAction = 2;
    private int mSessionId = -1;
    /**
     * Responses keyed by the DownloadManager id cast to int; when this is empty, completion
     * handling falls back to the response AppUtils wrote to file.
     */
    private SparseArray<UpgradableAppResponse> mReferenceArray = new SparseArray<UpgradableAppResponse>();
    /**
     * Kept so that a new registration can first unregister the receiver from the previous
     * registration.
     */
    private BroadcastReceiver packageAddedReceiver;

    /**
     * Must be called before any verify-guarded method; the stored context also supplies strings
     * and registers the completion receiver.
     */
    public static void initialize(Context context) {
        if (context != null) {
            sContext = context;
            mDownloadManager = (DownloadManager) sContext.getSystemService(Context.DOWNLOAD_SERVICE);
        }
    }

    /**
     * The current time is formatted by AppUtils.getDate and the deadline is normalized by
     * getDateFromString, so both go through the same getTimeInMillis parse. The upgrade counts as
     * forced once the current time reaches or passes the deadline, equality included.
     */
    private boolean isForcedUpgrade(String mustUpdateBy) {
        String currentTime = AppUtils.getDate(System.currentTimeMillis());
        mustUpdateBy = AppUtils.getDateFromString(mustUpdateBy);
        boolean isForcedUpgrade = AppUtils.getTimeInMillis(currentTime) >=
                AppUtils.getTimeInMillis(mustUpdateBy);
        LOGD(TAG, "Forced App Upgrade is " + isForcedUpgrade);
        return isForcedUpgrade;
    }


    /**
     * Starts the package's launcher activity if it has one; a package without a launch intent is
     * only logged, and a null context does nothing.
     */
    private void openApplicationFromPackage(Context context, String packageName) {
        Intent intent;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                intent = pm.getLaunchIntentForPackage(packageName);
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    Log.i(TAG, " Intent is null for launching package" + packageName);
                }
            } catch (ActivityNotFoundException e) {
                Log.i(TAG, "Context is null for launching activity" + packageName);
            }
        }
    }

    /**
     * This method registers PackageAddedReceiver
     *
     * @param context Context
     */
    private void registerPackageInstallerReceiver(final Context context) {

        // Package-added broadcasts carry the package as a package: URI, so a filter without the
        // package data scheme would not match them.
        IntentFilter packageAddedFilters = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageAddedFilters.addDataScheme("package");
        // Unregistering the previous receiver first stops repeated installPackage calls from
        // stacking receivers; the exception thrown when it is already unregistered is only logged.
        if (packageAddedReceiver != null) {
            try {
                context.unregisterReceiver(packageAddedReceiver);
            } catch (IllegalArgumentException e) {
                LOGD(TAG, "registerPackageInstallerReceiver unregisterReceiver: " + e);
            }
        }

        packageAddedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The data is a package: URI, so everything after the first ':' is the package
                // name; for example, package:a.b.c gives a.b.c.
                String packageName = intent.getData().toString();
                packageName = packageName.substring(packageName.indexOf(':') + 1);
                Log.d(TAG, "onReceive: Package Installed  : " + packageName);


                String appResponseStr = PreferenceUtils.getAppResponse();

                // With no saved JSON responses, the installed package is taken to be mResponse,
                // and the broadcast's package name is not compared on this path.
                if (appResponseStr == null || appResponseStr.isEmpty()) {
                    if (mResponse != null && mResponse.getInstallAction() == 2) {
                        if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground() && !mResponse.isSilentUpgrade()) {
                            AppUtils.showToastMessage(sContext.getString(R.string.installation_success, mResponse.getDisplayName()));
                        }
                        RestProcessor.Instance.initialize(AppUpdater.getApplication());
                        RestProcessor.Instance.AckAppUpdateToServer(mResponse.getPackageName(), mResponse.getVersionCode(), 1000, "" + mResponse.getVersionCode());
                        if (mResponse.getLaunchPostInstall() == 1) {
                            openApplicationFromPackage(AppUpdater.getApplication(), mResponse.getPackageName());
                        } else {
                            LOGD(TAG, "LAUNCH NOT NEEDED...");
                        }
                        if (mResponse.getInstallAction() == 2) {
                            ArrayList<UpgradableAppResponse> packageList = new ArrayList<>();
                            if (PreferenceUtils.getPackageNameList() != null) {
                                packageList = PreferenceUtils.getPackageNameList();
                            }
                            if (packageList.size() > 0) {
                                // Removes every saved pending entry with the same display name,
                                // ignoring case. The index-- after a removal revisits the slot the
                                // next entry shifted into, so removing A from [A, A, B] checks
                                // position 0 twice and ends as [B].
                                for (int index = 0; index < packageList.size(); index++) {
                                    if (packageList.get(index).getDisplayName().equalsIgnoreCase(mResponse.getDisplayName())) {
                                        packageList.remove(index);
                                        index--;
                                    }
                                }
                            }
                            PreferenceUtils.setPackageNameList(packageList);

                            // Remaining entries are installed one at a time: installDownloadedApps
                            // takes the first, and its install arrives back here to remove it and
                            // continue; an empty list schedules update work instead.
                            if (packageList.size() > 0) {
                                PackageDownloader.INSTANCE.installDownloadedApps();
                            } else {
                                // No pending packages left; schedule update work
                                AppUtils.scheduleUpdateWork(0L, "com.britetia.sonimupdater", 0);
                            }
                        }
                    }

                    return;
                }

                // The saved string is split on ';' and each piece is parsed as one JSON response.
                CopyOnWriteArrayList<String> appResponseList = new CopyOnWriteArrayList<>(Arrays.asList(appResponseStr.split(";")));

                String installedAppResponseString = null;
                for (String appResponseStrValue : appResponseList) {

                    try {
                        // A piece that fails to parse is logged and skipped. Only the first
                        // response whose package name matches, ignoring case, is handled, because
                        // of the break below.
                        UpgradableAppResponse appResponse = UpgradableAppResponse.fromJSONObject(new JSONObject(appResponseStrValue));
                        if (appResponse.getPackageName().equalsIgnoreCase(packageName)) {
                            if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground() && !appResponse.isSilentUpgrade()) {
                                AppUtils.showToastMessage(sContext.getString(R.string.installation_success, appResponse.getDisplayName()));
                            }
                            // The acknowledged current version prefers the installed versionName
                            // and falls back to the response's versionCode when the package cannot
                            // be found.
                            String currentVersion = appResponse.getVersionCode();
                            try {
                                PackageInfo pInfo = AppUpdater.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
                                if (pInfo != null) {
                                    currentVersion = pInfo.versionName;
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e(TAG, "registerPackageInstallerReceiver " + e.getMessage());
                            }
                            RestProcessor.Instance.AckAppUpdateToServer(packageName, appResponse.getVersionCode(), 1000, "" + currentVersion);
                            if (PreferenceUtils.getPackageNameList() != null) {
                                ArrayList<UpgradableAppResponse> mPackageList = PreferenceUtils.getPackageNameList();
                                if (mPackageList.size() > 0) {
                                    AppUtils.removePackageFromPreference(mPackageList, appResponse.getPackageName());
                                }
                            }
                            if (appResponse.getLaunchPostInstall() == 1) {
                                openApplicationFromPackage(AppUpdater.getApplication(), appResponse.getPackageName());
                            }
                            // The raw string is remembered so it can be removed from the saved
                            // list below; it stays null when nothing matched, and then nothing is
                            // removed.
                            installedAppResponseString = appResponseStrValue;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Drops the matched string; the stored value is then cleared and the remaining
                // pieces are written back one at a time through setAppResponse.
                int index = 0;
                while (index < appResponseList.size()) {
                    if (appResponseList.get(index).equalsIgnoreCase(installedAppResponseString)) {
                        appResponseList.remove(installedAppResponseString);
                    }
                    index = index + 1;
                }
                PreferenceUtils.clearAppResponse();

                if (appResponseList.size() > 0) {
                    for (String appResponse : appResponseList) {
                        PreferenceUtils.setAppResponse(appResponse);
                    }
                }

            }
        };

        // Registered on the given context, so the package-added broadcast for the install started
        // by PackageInstallTask arrives here.
        context.registerReceiver(packageAddedReceiver, packageAddedFilters);
    }

    /**
     * Saves the package name, display name and version as one Gson JSON object; PackageInstallTask
     * calls it just before the install request.
     */
    private void storeInstallPackageDetails(String packageName, String packageDisplayName, String versionCode) {
        PackageDetailsModel packageDetailsModel = new PackageDetailsModel();
        packageDetailsModel.setPackageName(packageName);
        packageDetailsModel.setVersionCode(versionCode);
        packageDetailsModel.setDisplayName(packageDisplayName);
        PreferenceUtils.storePackageDetails(new Gson().toJson(packageDetailsModel));
    }

    /**
     * Guards methods that use the static context or DownloadManager directly; it throws when
     * initialize has not supplied both.
     */
    private static void verify() {
        if (null == sContext || null == mDownloadManager)
            throw new NullPointerException("Context is NULL, PackageDownloader.initialize(context) should be called first.");
    }

    /**
     * Forgets the response held for the pre-download prompt, so a later startDownloadPackage()
     * only logs.
     */
    public void clearAppResponse() {
        mAppResponse = null;
    }

    /**
     * DownloadManager.remove cancels the download and deletes its file, then the in-memory
     * reference and the saved response file are cleared. When no references remain, the completion
     * receiver is dropped and the state goes idle; otherwise the state stays at downloading.
     */
    public void deleteDownloadedPackage(long reference) {
        verify();
        LOGD(TAG, "Deleted Downloaded Package with Reference: " + reference);
        mDownloadManager.remove(reference);
        mReferenceArray.remove((int) reference);
        AppUtils.writeUpgradableAppResponseInFile(null);
        if (0 == mReferenceArray.size()) {
            try {
                // Unregistering a receiver that is not registered throws, so failures here are
                // only logged.
                sContext.unregisterReceiver(mDownloadCompleteReciever);
            } catch (IllegalStateException e) {
                LOGD(TAG, "deleteDownloadedPackage unregisterReceiver IllegalStateException: " + e);
            } catch (Exception e) {
                LOGD(TAG, "deleteDownloadedPackage unregisterReceiver exception: " + e);
            }
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
        } else {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_DOWNLOADING_UPDATES);
        }
    }

    /**
     * Queues DownloadService with the file name, URL and response, using the fields
     * startDownloadPackage set. If the URL has no '/', lastIndexOf is -1 and substring(0) passes
     * the whole URL as the file name.
     */
    public void downloadApk() {
        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_DOWNLOADING_UPDATES);
        Intent newIntent = new Intent(AppUpdater.getAppContext(), DownloadService.class);
        newIntent.putExtra("file_name", appUrl.substring(lastIndexOf + 1));
        newIntent.putExtra("url", appUrl);
        newIntent.putExtra("appResponse", upgradableAppResponse);
        JobIntentService.enqueueWork(AppUpdater.getAppContext(), DownloadService.class, 2, newIntent);
    }

    public void handleActionDownloadComplete(final Intent intent) {
        // The download id comes from the broadcast extra, or -1 if it is absent.
        long downloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        LOGD(TAG, "Downloading Completed with Reference : " + downloadID);

        UpgradableAppResponse appResponse = null;
        // With no in-memory references, the response is read back from the file AppUtils writes.
        if (mReferenceArray.size() == 0) {
            appResponse = AppUtils.readUpgradableAppResponseFromFile();
            LOGD(TAG, "Downloading Completed appResponse from file: " + appResponse);
        } else {
            appResponse = mReferenceArray.get((int) downloadID);
        }

        if (appResponse != null) {
            // Status and reason from the DownloadManager row are read only for the log; the branch
            // below runs whatever their values are.
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadID);
            Cursor cursor = ((DownloadManager) AppUpdater.getAppContext().getSystemService(Context.DOWNLOAD_SERVICE)).query(query);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(columnIndex);
                int columnReason = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(columnReason);
                LOGD(TAG, "handleActionDownloadComplete Completed status: " + status + ", reason:" + reason);
            }
            cursor.close();

            // Both branches set mResponse and mDownRef, so installPackage installs this download
            // whether it is called now or after the post-download prompt. Silent upgrades install
            // without asking, and so does any case where the application object is missing or the
            // app is in the background.
            if (appResponse.isSilentUpgrade() || (AppUpdater.getApplication() == null || !AppUpdater.getApplication().isAppInForeground())) {
                mResponse = appResponse;
                mDownRef = downloadID;
                installPackage();
            } else {
                mResponse = appResponse;
                mDownRef = downloadID;
                showPostDownloadConfirmDialog(appResponse);
            }
        } else {
            // An id with no known response goes idle: the saved response file is cleared and the
            // DownloadManager entry is removed through deleteDownloadedPackage.
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
            LOGD(TAG, "Reference lost should not happen !! Reference: " + downloadID);
            mReferenceArray.remove((int) downloadID);
            AppUtils.writeUpgradableAppResponseInFile(null);
            deleteDownloadedPackage(downloadID);
        }
    }

    /**
     * Installs each saved pending entry whose package name matches exactly, each with its own
     * stored download id, and without the foreground prompt check that installDownloadedApps
     * makes.
     */
    public void installActionChangedDownloadedApp(String packageName, int installationAction) {
        String path = AppUpdater.sContext.getFilesDir().getPath() + "/.AU/";
        LOGD(TAG, "Getting Downloaded File Path... " + path);
        ArrayList<UpgradableAppResponse> downloadedFileList = new ArrayList<UpgradableAppResponse>();
        if (PreferenceUtils.getPackageNameList() != null) {
            downloadedFileList = PreferenceUtils.getPackageNameList();
        }
        LOGD(TAG, "Getting list of downloaded files " + downloadedFileList.size());
        for (int index = 0; index < downloadedFileList.size(); index++) {
            if (downloadedFileList.get(index).getPackageName().equals(packageName)) {
                mResponse = downloadedFileList.get(index);
                mDownRef = downloadedFileList.get(index).getDownloadRefId();
                installPackage();
            } else {
                LOGD(TAG, "No Downloaded Files present to install for installation action change");
            }
        }

    }

    /**
     * Handles only the first saved pending entry; the rest follow one by one through the
     * package-added receiver, which removes the installed entry and calls this again. A silent
     * upgrade, or an absent or backgrounded app, installs directly; otherwise the post-download
     * prompt is shown.
     */
    public void installDownloadedApps() {
        Log.i(TAG, "Calling registerInstallOnBootCompleteBroadcast...");

        String path = AppUpdater.sContext.getFilesDir().getPath() + "/.AU/";
        LOGD(TAG, "Getting Downloaded File Path... " + path);
        ArrayList<UpgradableAppResponse> downloadedFileList = new ArrayList<UpgradableAppResponse>();
        if (PreferenceUtils.getPackageNameList() != null) {
            downloadedFileList = PreferenceUtils.getPackageNameList();
        }

        if (null != downloadedFileList && downloadedFileList.size() > 0) {
                LOGD(TAG, "Getting list of downloaded files " + downloadedFileList.size());
                mResponse = downloadedFileList.get(0);
                mDownRef = downloadedFileList.get(0).getDownloadRefId();
                if (mResponse.isSilentUpgrade() || (AppUpdater.getApplication() == null || !AppUpdater.getApplication().isAppInForeground())) {
                    installPackage();
                } else {
                    showPostDownloadConfirmDialog(mResponse);
                }
            }
        else {
            LOGD(TAG, "No Downloaded Files present to install after Reboot....");
        }
    }

    /**
     * The receiver is registered before the task starts so the package-added broadcast from this
     * install can be caught, and a null mResponse does nothing. The task keeps its own references
     * to the response and id, so reassigning the statics later does not change a running install.
     */
    public void installPackage() {
        if (mResponse != null) {
            final AsyncTask<Void, Void, String> task = new PackageInstallTask(mResponse, mDownRef);
            registerPackageInstallerReceiver(AppUpdater.getAppContext());
            task.execute();
        }
    }

    public void installationCanceled() {
        // mDownRef of -1 is treated as having no download to forget.
        if (mDownRef != -1) {
            mReferenceArray.remove((int) mDownRef);
        }
    }

    /**
     * The forced flag is written into the response so showPreDownloadConfirmDialog can read it.
     * Not forced, with the app in the foreground and not silent, gives the prompt; any other
     * unforced case downloads at once. Forced with an application object always prompts, even when
     * silent or backgrounded; forced with no application object downloads at once.
     */
    public void processPackageForDownload(final UpgradableAppResponse appResponse) {
        verify();
        boolean mAppForcedUpgrade = false;
        if (isForcedUpgrade(appResponse.getMustUpdateBy())) {
            appResponse.setForcedUpgrade(true);
            mAppForcedUpgrade = true;
        }

        LOGE(TAG, "processPackageForDownload - mAppForcedUpgrade " + mAppForcedUpgrade);

        if (AppUpdater.getApplication() == null || !mAppForcedUpgrade) {
            if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground() && !appResponse.isSilentUpgrade()) {
                    showPreDownloadConfirmDialog(appResponse);
            } else {
                startDownloadPackage(appResponse);
            }
        } else {
            showPreDownloadConfirmDialog(appResponse);
        }
    }

    /**
     * Needs initialize first because it registers on the static context; it pairs with the
     * unregister in deleteDownloadedPackage.
     */
    public void registerBroadCast() {
        IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        sContext.registerReceiver(mDownloadCompleteReciever, intentFilter);
    }

    /**
     * Acts only when a pre-download prompt left a response. It schedules the worker at the
     * must-update-by time, forgets the response and moves the update manager on to its next app.
     */
    public void scheduleAlarmForDownload() {
        if (mAppResponse != null) {
            final long millis = AppUtils.getTimeInMillis(AppUtils.getDateFromString(mAppResponse.getMustUpdateBy()));
            LOGD(TAG, "Scheduling Alarm at : " + millis);

            AppUtils.scheduleMustUpdateByWorker(millis, mAppResponse.getDisplayName());
            clearAppResponse();
            AppUpdateManager.getInstance().startNextAppUpdate();
        }
    }

    /**
     * Prompt list layout: index 0 is the message, 1 the positive button and 2 the negative button,
     * with missing ones null; for example, a single-entry list gives a message with no buttons. A
     * null or empty list shows nothing and starts no install.
     */
    public void showPostDownloadConfirmDialog(final UpgradableAppResponse response) {
        List<String> dialogPrompts = response.getPostDownloadPrompt();
        if (null != dialogPrompts && dialogPrompts.size() > 0) {
            final String desc = dialogPrompts.get(0);
            final String btnPositive = dialogPrompts.size() > 1 ? dialogPrompts.get(1) : null;
            final String btnNegative = dialogPrompts.size() > 2 ? dialogPrompts.get(2) : null;
            final String btnNatural = null;
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
            AppUtils.showAlertDialog(2, desc, btnPositive, btnNegative, btnNatural);
        } else {
            LOGD(TAG, "PostDownloadPrompt is empty. Ignoring SilentUpgrade");
        }
    }

    @SuppressLint("StringFormatInvalid")
    public void showPreDownloadConfirmDialog(final UpgradableAppResponse appResponse) {
        List<String> dialogPrompts = appResponse.getPreDownloadPrompt();
        final boolean forcedUpgrade = appResponse.isForcedUpgrade();
        // Prompts when there are prompt strings or the upgrade is forced; when it is not forced,
        // this condition guarantees a non-empty list, so get(0) below always has an element.
        if ((null != dialogPrompts && dialogPrompts.size() > 0) || forcedUpgrade) {
            String desc = "";
            String mustUpdateBy = AppUtils.getDateFromString(appResponse.getMustUpdateBy());
            // Drops a midnight time suffix so that only the date part appears in the message.
            mustUpdateBy=mustUpdateBy.replace(" 00:00:00", "");
            if (appResponse.isForcedUpgrade()) {
                desc = sContext.getString(R.string.forced_upgrade_message, appResponse.getDisplayName(), mustUpdateBy);
            } else {
                // An empty first prompt leaves desc as the empty string; otherwise the
                // must-update-by sentence is appended to that prompt.
                if (StringUtils.isNotEmpty(dialogPrompts.get(0))) {
                    desc = dialogPrompts.get(0) + sContext.getString(R.string.must_update_by, appResponse.getDisplayName(), mustUpdateBy);
                }
            }
            final String btnPositive = null != dialogPrompts && dialogPrompts.size() > 1 ? dialogPrompts.get(1) : null;
            final String btnNegative = null != dialogPrompts && dialogPrompts.size() > 2 ? dialogPrompts.get(2) : null;
            final String btnNatural = null;

            String updatedPositiveButton = btnPositive;
            String updatedNegativeButton = btnNegative;
            // A forced upgrade shows only an OK button and no negative button, whatever the prompt
            // list holds.
            if (appResponse.isForcedUpgrade()) {
                updatedPositiveButton = sContext.getString(android.R.string.ok);
                updatedNegativeButton = null;
            }

            // Held so that startDownloadPackage() or scheduleAlarmForDownload can act on this
            // response later.
            mAppResponse = appResponse;
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_DOWNLOADING_UPDATES);
            AppUtils.showAlertDialog(1, desc, updatedPositiveButton, updatedNegativeButton, btnNatural);
        } else {
            LOGD(TAG, "PreDownloadPrompt is empty. Ignoring SilentUpgrade");
            // There is nothing to show and the upgrade is not forced, so the download starts right
            // away.
            startDownloadPackage(appResponse);
        }
    }

    /**
     * Uses the same prompt layout as the post-download prompt; with no prompts, nothing happens.
     */
    public void showPreRestartConfirmDialog(final UpgradableAppResponse response) {
        List<String> dialogPrompts = response.getPreRestartPrompt();
        if (null != dialogPrompts && dialogPrompts.size() > 0) {
            final String desc = dialogPrompts.get(0);
            final String btnPositive = dialogPrompts.size() > 1 ? dialogPrompts.get(1) : null;
            final String btnNegative = dialogPrompts.size() > 2 ? dialogPrompts.get(2) : null;
            final String btnNatural = null;
            AppUtils.showAlertDialog(3, desc, btnPositive, btnNegative, btnNatural);
        }
    }

    /**
     * Continues the download for the response held by the pre-download prompt.
     */
    public void startDownloadPackage() {
        if (mAppResponse != null) {
            startDownloadPackage(mAppResponse);
        } else {
            LOGD(TAG, "mAppResponse is null");
        }
    }

    public void startPendingDownloadPackage(UpgradableAppResponse appResponse) {
        LOGD(TAG, "startPendingDownloadPackage");
        startDownloadPackage(appResponse);
    }

    private void startDownloadPackage(UpgradableAppResponse appResponse) {
        // The state and the fields downloadApk reads are set before any check, so a download
        // blocked below still leaves appUrl and the response updated.
        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
        appUrl = appResponse.getURL();
        upgradableAppResponse = appResponse;
        LOGD(TAG, "Downloading Package from path: " + appUrl + ", appResponse.getPreferredNetworkType() = " + appResponse.getPreferredNetworkType());

        if (StringUtils.isNotEmpty(appUrl)) {
            Uri uri = Uri.parse(appUrl);
            if (uri != null) {
                // Old copies of this file are cleared before downloading; for example, a URL
                // ending in /x/Foo.apk gives Foo.apk and the cleanup key Foo.
                lastIndexOf = appUrl.lastIndexOf('/');
                if (lastIndexOf != -1) {
                    String fileName = appUrl.substring(lastIndexOf + 1);
                    LOGD(TAG, "Download File Name :" + fileName);
                    AppUtils.cleanUpDownloadedFiles(fileName.replace(".apk", ""));
                }
                // Network type 1 downloads unconditionally, 2 only with Wi-Fi connected, and 3
                // only with mobile data or a CBS network; any other value starts nothing. A
                // blocked download goes idle, and the user is told only when the app is in the
                // foreground.
                if (appResponse.getPreferredNetworkType() == 1) {
                    downloadApk();
                } else if (appResponse.getPreferredNetworkType() == 2) {
                    if (NetworkUtils.isWiFiConnected()) {
                        LOGD(TAG, "Requested NETWORK_TYPE_WIFI for Download.");
                        downloadApk();
                    } else {
                        LOGD(TAG, "WIFI not enabled for Download.");
                        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                        if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground()) {
                            AppUtils.showAlertDialog(0, sContext.getString(R.string.only_wifi), sContext.getString(android.R.string.ok), null, null);
                        }
                    }
                } else if (appResponse.getPreferredNetworkType() == 3) {
                    if (NetworkUtils.isMobileDataConnected() || NetworkUtils.isCBSNetworkAvailable()) {
                        downloadApk();
                    } else {
                        LOGD(TAG, "Internet not enabled for Download.");
                        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                        if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground()) {
                            AppUtils.showAlertDialog(0, sContext.getString(R.string.only_mobile_data), sContext.getString(android.R.string.ok), null, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one install. onPreExecute on the main thread fetches the ScoutAppManager service,
     * doInBackground resolves the APK path and requests the install, and onPostExecute deletes the
     * file and starts the next update.
     */
    public class PackageInstallTask extends AsyncTask<Void, Void, String> {
        private UpgradableAppResponse mAppResponse;
        private long mDownloadReference;
        private SPCCServiceProvider mSpccServiceProvider;
        private ScoutAppManager mSpccScoutAppManager;

        public PackageInstallTask(UpgradableAppResponse appResponse, long downloadreference) {
            mAppResponse = appResponse;
            mDownloadReference = downloadreference;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_INSTALLING_UPDATES);
            mSpccServiceProvider = SPCCServiceProvider.get(AppUpdater.getAppContext());
            // Service id 10 is cast to ScoutAppManager; when it is null, doInBackground skips the
            // details record and the install request.
            mSpccScoutAppManager = (ScoutAppManager) mSpccServiceProvider.getSpccService(10);
        }

        @Override
        protected String doInBackground(Void... voids) {
            // setPackage limits the pre-install broadcast to the package being updated.
            Intent intent = new Intent("com.britetia.sonimupdaterapp.intent.action.UPDATE_PRE_INSTALL");
            intent.setPackage(mAppResponse.getPackageName());
            AppUpdater.getAppContext().sendBroadcast(intent);
            LOGD(TAG, "Broadcast sent ACTION_UPDATE_PRE_INSTALL");

            // When the package being installed is this app itself, a preference records whether
            // the self-update started in the foreground or the background.
            if (mAppResponse.getPackageName().equalsIgnoreCase(sContext.getPackageName())) {
                if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground()) {
                    PreferenceUtils.setSelfUpdateForeground(true);
                    LOGD(TAG, "setSelfUpdateForeground :- true");
                } else {
                    LOGD(TAG, "setSelfUpdateBackground :- true ");
                    PreferenceUtils.setAppSelfUpdateState(true);
                }
            }

            String path = null;
            LOGD(TAG, "Getting Downloaded file path for package");
            final DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mDownloadReference);
            Cursor cursor = mDownloadManager.query(query);
            // The response's own path is the fallback; a DownloadManager row with a local URI
            // replaces it with that file's path.
            path = mAppResponse.getPath();
            if (null != cursor && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String localUri = cursor.getString(columnIndex);
                if (localUri != null) {
                    File file = new File(Uri.parse(localUri).getPath());
                    path = file.getPath();
                }
            }
            if (null != cursor) {
                cursor.close();
            }

            LOGD(TAG, "Downloaded File Path :" + path);
            if (StringUtils.isNotEmpty(path)) {
                // For the literal updater package with a restart requested, the pre-restart prompt
                // is saved as JSON and the restart flag is set before installing.
                if (mAppResponse.getPackageName().equals("com.britetia.sonimupdater") && mAppResponse.shouldRestartAfterUpgrade()) {
                    PreferenceUtils.setAppUdaterRestartInfo(new Gson().toJson(mAppResponse.getPreRestartPrompt()));
                    PreferenceUtils.setAppUdaterRestart(true);
                }
                // Package details are stored before the install call, so the record exists when
                // the install begins.
                if (mSpccScoutAppManager != null) {
                    storeInstallPackageDetails(mAppResponse.getPackageName(), mAppResponse.getDisplayName(), mAppResponse.getVersionCode());
                    mSpccScoutAppManager.installApplication(path);
                }
                try {
                    // Waits up to 2.5 seconds on the task's own monitor before returning, so
                    // onPostExecute does not delete the APK until this pause ends or the thread is
                    // interrupted.
                    synchronized (this) {
                        wait(2500);
                    }
                } catch (InterruptedException e) {
                    LOGE(TAG, "InterruptedException after install while Thread.sleep()", e);
                }
            }
            return path;
        }

        /**
         * Deletion is tried three ways in turn: the path itself, its canonical form, then
         * Context.deleteFile by name, each later attempt running only if the file still exists.
         * Leftover downloads sharing the name without .apk are then cleaned up.
         */
        @SuppressLint("StringFormatInvalid")
        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            if (StringUtils.isNotEmpty(path)) {
                File file = new File(path);
                Log.e(TAG, "delete this file from file path " + file);
                boolean deleted = file.delete();
                Log.e(TAG, "is file deleted " + deleted);

                if (file.exists()) {
                    try {
                        file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (file.exists()) {
                        AppUpdater.getAppContext().deleteFile(file.getName());
                    }
                }

                AppUtils.cleanUpDownloadedFiles(file.getName().replace(".apk", ""));
            }

            LOGD(TAG, "Installation executed OUT");
            LOGD(TAG, "Installation Completed for File at Path: " + path + " with Reference: " + mDownloadReference);
            // With a path, the DownloadManager entry and reference are removed and a restart
            // prompt may follow; with no path, the user sees a failure toast and the download
            // confirmation preference is set.
            if (StringUtils.isNotEmpty(path)) {
                deleteDownloadedPackage(mDownloadReference);
                if (AppUpdater.getApplication() != null && AppUpdater.getApplication().isAppInForeground() && mAppResponse.shouldRestartAfterUpgrade()) {
                    showPreRestartConfirmDialog(mAppResponse);
                }
            } else {
                LOGD(TAG, "Installation unsuccessful as downloaded file does not exist.");
                AppUtils.showToastMessage(sContext.getString(R.string.installation_failed, mAppResponse.getDisplayName()));
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                PreferenceUtils.setDownloadConfirmationDialogValue(true);
            }
            // Runs on both paths, so the idle state set on failure is replaced at once and the
            // manager always moves on to the next update.
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
            AppUpdateManager.getInstance().startNextAppUpdate();
        }
    }
}
