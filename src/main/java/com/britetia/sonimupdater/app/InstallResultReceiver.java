/*
 * Handles the status broadcast sent back by a PackageInstaller session. A successful install is
 * only logged. A storage failure or any other status sets the updater idle, records the
 * confirmation flag and calls sendAcknowledgement. That shows a toast and reports code 1002 for
 * storage failures and 1004 for the rest.
 */
package com.britetia.sonimupdater.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.network.RestProcessor;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PackageDetailsModel;
import com.britetia.sonimupdater.utils.PreferenceUtils;

public class InstallResultReceiver extends BroadcastReceiver {
    private static final String TAG = "InstallResultReceiver";

    /**
     * The package named in the toast and the server report comes from the JSON saved in
     * preferences, not from the broadcast.
     */
    private void sendAcknowledgement(Context context, int messageResId, int status) {
        try {
            PackageDetailsModel packageDetails = new Gson().fromJson(PreferenceUtils.getPackageDetails(), PackageDetailsModel.class);

            // The display name fills the placeholder in the installation_failed string.
            String message = context.getString(messageResId,packageDetails.getDisplayName());
            AppUtils.showToastMessage(message);
            RestProcessor.Instance.AckAppUpdateToServer(packageDetails.getPackageName(), packageDetails.getVersionCode(), status, "");
        } catch (JsonParseException e) {
            LogUtils.LOGE(TAG, " : sendAcknowledgement : " + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.LOGD(TAG, "Receive installation feedback broadcast received: ");

        if (intent == null) {
            return;
        }

        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        LogUtils.LOGD(TAG, " : Status : " + status);
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS: {
                LogUtils.LOGD(TAG, "Install Success status_message" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
            }
            case PackageInstaller.STATUS_FAILURE_STORAGE: {
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                // Setting this flag makes AppUpdateManager, once its queue is empty, reset the
                // flag and broadcast completion instead of calling moreUpdates.
                PreferenceUtils.setDownloadConfirmationDialogValue(true);

                sendAcknowledgement(context, R.string.installation_failed, 1002);
                LogUtils.LOGD(TAG, "Invalid path storage: " + status);
                break;
            }
            default: {
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
                PreferenceUtils.setDownloadConfirmationDialogValue(true);

                // 1004 is the same code AppUpdateManager reports for an unmet dependency.
                sendAcknowledgement(context, R.string.installation_failed, 1004);
                LogUtils.LOGD(TAG, "Install FAILURE status_message" + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));

            }
        }
    }

}
