/*
 * Reads device and carrier identity: the IMEI through an SPCC service, the MCC and MNC split from
 * the TelephonyManager network operator string, and whether keyguard restricts input. getDeviceId
 * gets its service through AppUpdater.sContext; the other methods use AppUpdater.getAppContext().
 */
package com.britetia.sonimupdater.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.spcclib.SPCCServiceProvider;
import com.britetia.spcclib.scout.network.ScoutNetworkManager;

public class PhoneUtils {

    private static final String TAG = PhoneUtils.class.getSimpleName();
    private static final int DEFAULT_IMEI_LENGTH = 15;

    public static String getDeviceId() {
        // The SPCC service returned here is cast to ScoutNetworkManager, and getImei is asked for
        // index 0.
        ScoutNetworkManager mScoutNetworkService = (ScoutNetworkManager) SPCCServiceProvider.get(AppUpdater.sContext).getSpccService(14);
        String deviceId = mScoutNetworkService.getImei(0);
        LogUtils.LOGD(TAG, "IMEI fetched from SPCC " + deviceId);
        return deviceId;
    }

    public static String getMCC() {
        TelephonyManager telephonyManager = (TelephonyManager) AppUpdater.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        if (StringUtils.isNotEmpty(networkOperator)) {
            // The operator string is the MCC followed by the MNC, so "123456" gives "123" here and
            // "456" in getMNC. This needs at least three characters; an empty value or the text
            // "null" returns "UNKNOWN".
            return networkOperator.substring(0, 3);
        }
        return "UNKNOWN";
    }

    public static String getMNC() {
        TelephonyManager telephonyManager = (TelephonyManager) AppUpdater.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();
        if (StringUtils.isNotEmpty(networkOperator)) {
            return networkOperator.substring(3);
        }
        return "UNKNOWN";
    }

    public static boolean isInKeyguardRestrictedInputMode() {
        KeyguardManager manager = (KeyguardManager) AppUpdater.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
        return manager.inKeyguardRestrictedInputMode();
    }


}
