/*
 * Handles the broadcasts that drive the updater's lifecycle: this app's own package being
 * replaced, device boot, a DownloadManager completion, and two custom actions that set the
 * boot-check preference and react to a device idle report. Most branches read and clear flags in
 * PreferenceUtils, acknowledge a finished self-update through RestProcessor, and queue update work
 * with AppUtils.scheduleUpdateWork. RestProcessor is initialized with the application context
 * before each acknowledgement. The boot branch shares the UpdaterStateChangeNotifier singleton
 * state with the rest of the app and defers its own update check when that state is not idle.
 */
package com.britetia.sonimupdater.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.MainActivity;
import com.britetia.sonimupdater.network.RestProcessor;
import com.britetia.sonimupdater.network.UpgradableAppResponse;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdaterAppReceiver extends BroadcastReceiver {
    /**
     * Set to true when a boot-time update check is skipped because the updater state was not idle;
     * this receiver only ever sets it and never clears it.
     */
    public static boolean sIsBootCompleteCheckUpdateIsPending =false;
    private static final String TAG = UpdaterAppReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if((intent == null) || (intent.getAction() == null))
            return;

        String action = intent.getAction();
        LogUtils.LOGD(TAG,"Received Action : " + action);

        // The foreground self-update flag takes precedence here; the background self-update state
        // is only looked at when that flag is false.
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            LogUtils.LOGE(TAG, "PreferenceUtils.getSelfUpdateForeground() : " + PreferenceUtils.getSelfUpdateForeground());

            if (PreferenceUtils.getSelfUpdateForeground()) {
                RestProcessor.Instance.initialize(context.getApplicationContext());
                RestProcessor.Instance.AckAppUpdateToServer(AppUpdater.getApplication().
                                getPackageName(), String.valueOf(AppUtils.getAppVersionCode()),
                        1000, AppUtils.getAppVersionName());
                PreferenceUtils.setSelfUpdateForeground(false);
                Intent i = new Intent(context.getApplicationContext(), MainActivity.class);
                // NEW_TASK is required to start an activity from a non-activity context, and
                // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a
                // second one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // After the relaunch, a saved restart prompt is shown if one is pending; otherwise
                // update work is scheduled at once with delay 0 and type 2.
                context.getApplicationContext().startActivity(i);
                //To check if there is any pending tasks for background updates
                if (PreferenceUtils.getAppUdaterRestart()) {
                    if (PreferenceUtils.getAppUdaterRestartInfo() != null) {

                        Gson gson = new Gson();
                        // The saved info is a JSON array of up to three strings: message, positive
                        // button text and negative button text. For example ["Restart now?","OK"]
                        // gives a null negative button. An empty array shows nothing and leaves
                        // both preferences set.
                        List<String> appData = gson.fromJson(PreferenceUtils.getAppUdaterRestartInfo(), new TypeToken<List<String>>() {
                        }.getType());

                        if (appData != null && appData.size() > 0) {
                            String message = appData.get(0);
                            String positiveButtonText = null;
                            if (appData.size() > 1) {
                                positiveButtonText = appData.get(1);
                            }
                            String negativeButtonText = null;
                            if (appData.size() > 2) {
                                negativeButtonText = appData.get(2);

                            }
                            // Both preferences are cleared before the dialog so the prompt is
                            // shown only once.
                            PreferenceUtils.setAppUdaterRestart(false);
                            PreferenceUtils.setAppUdaterRestartInfo(null);
                            AppUtils.showAlertDialog(3,message,positiveButtonText,negativeButtonText,null);
                        }
                    }
                } else
                    AppUtils.scheduleUpdateWork(0l, "com.britetia.sonimupdater",
                            2);
            } else if (PreferenceUtils.getAppSelfUpdateState()) {
                LogUtils.LOGD(TAG, "SelfUpdateInBackground");
                PreferenceUtils.setAppSelfUpdateState(false);
                AppUtils.scheduleUpdateWork(0l, "com.britetia.sonimupdater", 2);
            }
            AppUtils.makeDefaultCICCall();

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

            LogUtils.LOGD(TAG, " : Boot Completed..AU Test..Self Update : " +
                    PreferenceUtils.getAppSelfUpdateState() + " : Check Updated on Boot : " +
                    PreferenceUtils.shouldCheckUpdatesOnBoot()
            );
            Runnable updateApplicationUpdaterAck = null;
            // The flag is cleared before the acknowledgement so a later boot does not acknowledge
            // the same upgrade again.
            if (PreferenceUtils.getAppSelfUpdateState()) {
                LogUtils.LOGD(TAG, "Device is rebooted after the App updater app is upgraded.");
                PreferenceUtils.setAppSelfUpdateState(false);

                updateApplicationUpdaterAck = new Runnable() {
                    @Override
                    public void run() {
                        // Sent only when a stored old version code exists and is below this fixed
                        // code. With an old code of 400 the ack goes out with version "411"; with
                        // 411 or 0 nothing is sent.
                        int selfUpdaterCode = 411;
                        if (PreferenceUtils.getOldVersionCode() != 0) {
                            if (selfUpdaterCode > PreferenceUtils.getOldVersionCode()) {
                                LogUtils.LOGD(TAG, "RestProcessor.Instance.AckAppUpdateToServer");
                                RestProcessor.Instance.AckAppUpdateToServer(AppUpdater.getApplication().
                                                getPackageName(), String.valueOf(selfUpdaterCode),
                                        1000, "SPCC_Library_4.1.1");
                            }
                        }
                    }
                };
                // The Runnable runs directly on the receiver thread right after this call, so
                // RestProcessor is already initialized when it acknowledges.
                RestProcessor.Instance.initialize(context.getApplicationContext());
                updateApplicationUpdaterAck.run();
            }

            ArrayList<UpgradableAppResponse> packageNameList = new ArrayList<>();
            if (PreferenceUtils.getPackageNameList() != null)
                packageNameList = PreferenceUtils.getPackageNameList();
            if (packageNameList != null && packageNameList.size() > 0) {
                // Setting this state also makes the boot check below see a non-idle updater,
                // unless installDownloadedApps has already returned the state to idle. In that
                // case the check is deferred through sIsBootCompleteCheckUpdateIsPending instead
                // of being scheduled.
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_INSTALLING_UPDATES);
                LogUtils.LOGD(TAG, "NUMBER OF FILES PRESENT TO DOWNLOAD AFTER REBOOT...." + packageNameList.size());
                PackageDownloader.INSTANCE.installDownloadedApps();
            }
            if (PreferenceUtils.shouldCheckUpdatesOnBoot()) {
                LogUtils.LOGD(TAG, " : shouldCheckUpdatesOnBoot called:");
                //Check for updates only if the application is in idle state.
                if (UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE) {
                    UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_INSTALLING_UPDATES);
                    AppUtils.scheduleUpdateWork(0, "com.britetia.sonimupdater", 0);
                } else{
                    LogUtils.LOGD(TAG, "sIsBootCompleteCheckUpdateIsPending set to true");
                    sIsBootCompleteCheckUpdateIsPending = true;
                }
            }
            AppUtils.makeDefaultCICCall();

        } else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            LogUtils.LOGD(TAG, "UpdaterAppReceiver:: ACTION_DOWNLOAD_COMPLETE");
            PackageDownloader.INSTANCE.handleActionDownloadComplete(intent);
        }else if("com.britetia.sonimupdater.APPCONFIG".equalsIgnoreCase(action)){
            Bundle extras = intent.getExtras();
            if(extras!=null){
                // The "json" extra must hold an integer BootCheckUpdate. A value of 0 disables the
                // boot-time check and any other number enables it, so {"BootCheckUpdate":2} turns
                // it on. If the key is missing or not numeric, getInt throws, the exception is
                // logged and the preference is left unchanged.
                String json = extras.getString("json");
                if(json!=null){
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        int checkOnBoot = jsonObject.getInt("BootCheckUpdate");
                        if(checkOnBoot == 0){
                            //setting preference for the check update on boot
                            PreferenceUtils.setShouldCheckUpdatesOnBoot(false);
                        }else {
                            PreferenceUtils.setShouldCheckUpdatesOnBoot(true);
                        }
                    } catch (JSONException e) {
                        LogUtils.LOGD(TAG, "onReceive: JSONException"+e.getMessage());
                    }catch (Exception e) {
                        LogUtils.LOGD(TAG, "onReceive: Exception"+e.getMessage());
                    }
                }
            }
        }else if(action.equals("com.britetia.sonimupdater.IDLESTATE")){
            boolean isIdle = intent.getBooleanExtra("isDeviceIdle", false);
            LogUtils.LOGD(TAG, "onReceive: idle state from SPCC " + isIdle);
            // The preference file is read here by its name. A missing next-CIC date gives an empty
            // string and skips the expiry check.
            SharedPreferences pref = context.getSharedPreferences(
                    "com.britetia.sonimupdater_preference", Context.MODE_PRIVATE);
            String nextCicDate = pref.getString("PREF_NEXT_CIC_DATE","");
            if(!(nextCicDate.isEmpty()) && !isIdle) {
                Date nextCICDate = AppUtils.getNextCICDateFromString(nextCicDate);
                if(nextCICDate!=null) {
                    long currentTime = System.currentTimeMillis();
                    LogUtils.LOGD(TAG,"Current date "+AppUtils.getDate(currentTime));
                    LogUtils.LOGD(TAG,"Next CIC date in preference "+nextCicDate);
                    // A missing isDeviceIdle extra counts as not idle. CIC work is forced only
                    // once the current time is past the stored next-CIC time.
                    if (currentTime > nextCICDate.getTime()){
                        try {
                            ListenableFuture<List<WorkInfo>> tasks = WorkManager.getInstance().getWorkInfosForUniqueWork("cicWorkname");
                            if(tasks.get().size()>=0) {
                                LogUtils.LOGD(TAG, "Checking for updates as CIC is expired as Work not scheduled");
                                // Scheduled with zero delay under the unique name "cicWorkname"
                                // and type 1. Because get() blocks this thread, a failed query is
                                // only printed and nothing is scheduled.
                                AppUtils.scheduleUpdateWork(0, "cicWorkname", 1);
                            }
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        }
    }
}
