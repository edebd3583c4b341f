package com.britetia.sonimupdater.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

/**
 * Reacts to any broadcast with a non-null action. A check is started only when the updater state
 * is idle, so repeated broadcasts while a check runs start nothing.
 */
public class SetupCompleteReceiver extends BroadcastReceiver {

    private final String TAG = SetupCompleteReceiver.class.getSimpleName();

    private void initiateUpdates() {
        LogUtils.LOGD(TAG,
                "Starting service with action :com.britetia.sonimupdaterapp.intent.action.CHECK_FOR_UPDATES");
        // type 2 = manual update check
        AppUtils.scheduleUpdateWork(0L, "com.britetia.sonimupdater", 2);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent && null != intent.getAction()) {
            LogUtils.LOGD(TAG, " onReceive : action : " + intent.getAction());
            if (UpdaterStateChangeNotifier.Instance.getState() == UpdaterStateChangeNotifier.STATE_IDLE) {
                // The flag and the checking state are set before the work is queued, so a second
                // broadcast arriving meanwhile sees a non-idle state.
                PreferenceUtils.setIsAppUpdateFromScout(true);
                UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_CHECKING_FOR_UPDATES);
                initiateUpdates();
            }
        }
    }
}
