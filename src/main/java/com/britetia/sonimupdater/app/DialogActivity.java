/*
 * Shows one AlertDialog, built from the launching intent's extras, that cannot be cancelled, and
 * finishes the activity when a button is pressed. The DIALOG_TYPE extra selects the button
 * actions. On the positive button, type 1 starts a download, type 2 installs the package and type
 * 3 reboots the phone. A button whose text extra is null or empty is not added. The handlers drive
 * PackageDownloader, UpdaterStateChangeNotifier and AppUpdateManager, so refusing an install (type
 * 2) also advances the update queue. onResume and onPause keep the application's activity count
 * balanced.
 */
package com.britetia.sonimupdater.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PhoneUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.britetia.sonimupdater.utils.StringUtils;

public class DialogActivity extends Activity {

    private AlertDialog mDialog;
    private static final String TAG = DialogActivity.class.getSimpleName();

    /**
     * Runs again for each new intent; any dialog already shown is dismissed before mDialog is
     * replaced, so only one is visible.
     */
    private void createDialog(Context context, final int dialogType, String title,
                              String message, String positiveButtonText, String negativeButtonText, String neutralButtonText) {
        // A null context falls back to the application context, and the overlay window type set
        // below then lets the dialog appear without an activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(context != null ? context : AppUpdater.getAppContext());
        builder.setTitle(title);
        builder.setMessage(message);
        LogUtils.LOGD(TAG, ": dialogType " + dialogType + " message " + message + " positiveButtonText " + positiveButtonText + " : negativeButtonText : " + negativeButtonText + " neutralButtonText " + neutralButtonText);
        if (StringUtils.isNotEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // For type 2, the handler sets the next-update state right after asking for
                    // the install but does not call startNextAppUpdate itself.
                    if (1 == dialogType) {
                        PackageDownloader.INSTANCE.startDownloadPackage();
                    } else if (2 == dialogType) {
                        PackageDownloader.INSTANCE.installPackage();
                        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
                    } else if (3 == dialogType) {
                        AppUtils.rebootPhone();
                    }
                    finish();
                }
            });
        }

        if (StringUtils.isNotEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Refusing a download (type 1) records the declined confirmation, which
                    // AppUpdateManager reads when its queue empties, and schedules a download
                    // alarm.
                    if (1 == dialogType) {
                        PreferenceUtils.setDownloadConfirmationDialogValue(true);
                        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
                        PackageDownloader.INSTANCE.scheduleAlarmForDownload();
                    } else if (2 == dialogType) {
                        PackageDownloader.INSTANCE.clearAppResponse();
                        PackageDownloader.INSTANCE.installationCanceled();
                        PreferenceUtils.setDownloadConfirmationDialogValue(true);
                        UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
                        AppUpdateManager.getInstance().startNextAppUpdate();
                    } else if (3 == dialogType) {
                        PackageDownloader.INSTANCE.clearAppResponse();
                    }
                    finish();
                }
            });
        }

        if (StringUtils.isNotEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only type 1 acts here, skipping this app by advancing the queue; for every
                    // other type the button just closes the activity.
                    if (1 == dialogType) {
                        AppUpdateManager.getInstance().startNextAppUpdate();
                    }
                    finish();
                }
            });
        }

        // Back presses and outside taps cannot close it, so a button press is the only way the
        // dialog itself ends the activity.
        builder.setCancelable(false);
        if (mDialog != null) {
            mDialog.dismiss();
        }
        mDialog = builder.create();

        if (context == null) {
            // Before Android 8.0 a system alert window is used; from 8.0 on, apps must use
            // TYPE_APPLICATION_OVERLAY instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            } else {
                mDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            }
        }
        mDialog.show();
        // Assumes that context is non-null; once the dialog is shown, getButton returns each button,
        // also one that was not set, which stays hidden.
        mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
        mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    private void handleIntent(Intent intent) {
        // A missing DIALOG_TYPE gives -1, which matches no branch, so every button then only
        // finishes the activity; the title is always the app name.
        if (intent == null) {
            finish();
            return;
        }

        int dialogType = intent.getIntExtra("DIALOG_TYPE", -1);
        String title = this.getString(R.string.app_name);
        String message = intent.getStringExtra("DIALOG_MESSAGE");
        String positiveButtonText = intent.getStringExtra("DIALOG_POSITIVE_BUTTON_TEXT");
        String negativeButtonText = intent.getStringExtra("DIALOG_NEGATIVE_BUTTON_TEXT");
        String neutralButtonText = intent.getStringExtra("DIALOG_NEUTRAL_BUTTON_TEXT");

        createDialog(this, dialogType, title, message, positiveButtonText, negativeButtonText, neutralButtonText);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.LOGD(TAG, "onCreate()");
        Intent intent = getIntent();
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtils.LOGD(TAG, "onDestroy()");
        // Dismissing here keeps the dialog window from outliving the activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When a running instance receives a new intent, the shown dialog is replaced by one built
        // from the new extras.
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        // Mirrors the increment in onResume, so each resumed period of this activity adds one to
        // the count and removes it again.
        if (AppUpdater.getApplication() != null) {
            AppUpdater.getApplication().decrementActivityCount();
        }
        super.onPause();
        LogUtils.LOGD(TAG, "onPause()");
    }

    @Override
    protected void onResume() {
        if (AppUpdater.getApplication() != null) {
            AppUpdater.getApplication().incrementActivityCount();
        }
        super.onResume();
        LogUtils.LOGD(TAG, "onResume()");
        LogUtils.LOGD(TAG, "Keygaurd is " + (PhoneUtils.isInKeyguardRestrictedInputMode() ? "Enabled." : "Disabled."));
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.LOGD(TAG, "onStop()");
    }
}
