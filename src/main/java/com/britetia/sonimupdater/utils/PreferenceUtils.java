/*
 * Wraps one SharedPreferences file with typed getters and setters for update-check flags, network
 * preferences, server settings and stored download data. Every method goes through
 * getSharedPreferences or getSharedPreferenceEditor. Each of those calls verify first and then
 * opens the same private file from AppUpdater.getApplication(). Most writes use apply, which
 * returns before the disk write, while some use commit, which writes synchronously. Getters return
 * a fixed default when a key is absent, and several setters skip or remove a value rather than
 * store it.
 */
package com.britetia.sonimupdater.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.network.UpgradableAppResponse;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes app settings in the single private file
 * "com.britetia.sonimupdater_preference". Every access throws NullPointerException if the
 * AppUpdater context is not yet set.
 */
public class PreferenceUtils {

    private static final String TAG = PreferenceUtils.class.getSimpleName();

    public static boolean shouldCheckUpdatesWithRAN() {
        return getSharedPreferences().getBoolean("PREF_CHECK_UPDATES_OVER_RAN", false);
    }

    /**
     * Not cached: each read reopens the file by name through the Application.
     */
    private static SharedPreferences getSharedPreferences() {
        verify();
        return AppUpdater.getApplication().getSharedPreferences(
                "com.britetia.sonimupdater_preference", Context.MODE_PRIVATE);
    }

    /**
     * Unlike the other check flags, boot checks default to on when the key has never been written.
     */
    public static boolean shouldCheckUpdatesOnBoot() {
        return getSharedPreferences().getBoolean("PREF_CHECK_UPDATES_ON_BOOT", true);
    }

    public static boolean shouldCheckUpdatesOnNetworkRestore() {
        return getSharedPreferences().getBoolean("PREF_CHECK_UPDATES_ON_NETWORK_RESTORE", false);
    }

    public static void checkUpdatesOnNetworkRestore(boolean updatesOnNetworkRestore) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after sees the new value.
        getSharedPreferenceEditor().putBoolean("PREF_CHECK_UPDATES_ON_NETWORK_RESTORE", updatesOnNetworkRestore).apply();
    }

    public static boolean shouldShowNetWorkConnection() {
        return getSharedPreferences().getBoolean("PREF_SHOW_SETTINGS_NETWORK_CONNECTION", false);
    }

    public static boolean isFileLoggingEnabled() {
        return getSharedPreferences().getBoolean("PREF_ENABLE_FILE_LOGGING", false);
    }

    public static void setFileLoggingEnabled(boolean enableFileLogging) {
        getSharedPreferenceEditor().putBoolean("PREF_ENABLE_FILE_LOGGING", enableFileLogging).apply();
    }

    public static boolean shouldShowDebugSettings() {
        return getSharedPreferences().getBoolean("PREF_SHOW_DEBUG_SETTINGS", false);
    }

    /**
     * showDebugSettings and hideDebugSettings both write the key that shouldShowDebugSettings
     * reads.
     */
    public static void showDebugSettings() {
        getSharedPreferenceEditor().putBoolean("PREF_SHOW_DEBUG_SETTINGS", true).apply();
    }

    public static void hideDebugSettings() {
        getSharedPreferenceEditor().putBoolean("PREF_SHOW_DEBUG_SETTINGS", false).apply();
    }

    public static void setAppSelfUpdateState(boolean state) {
        getSharedPreferenceEditor().putBoolean("appUpdateState", state).apply();
    }

    public static boolean getAppSelfUpdateState() {
        return getSharedPreferences().getBoolean("appUpdateState", false);
    }
    public static void setAppUdaterRestart(Boolean state) {
        getSharedPreferenceEditor().putBoolean("appupdaterPreRestart", state).apply();
    }

    public static boolean getAppUdaterRestart() {
        return getSharedPreferences().getBoolean("appupdaterPreRestart", false);
    }
    public static void setAppUdaterRestartInfo(String restartInfo) {
        getSharedPreferenceEditor().putString("appupadterPreRestartInfo", restartInfo).apply();
    }

    public static String getAppUdaterRestartInfo() {
        // Returns null when no restart info has been stored.
        return getSharedPreferences().getString("appupadterPreRestartInfo", null);
    }
    public static boolean getDownloadConfirmationDialogValue() {
        return getSharedPreferences().getBoolean("check_manual_update", false);
    }
    public static void setDownloadConfirmationDialogValue(boolean change) {
        // Written with commit, so the value is on disk when the call returns; the boolean result
        // is ignored.
        getSharedPreferenceEditor().putBoolean("check_manual_update", change).commit();
    }

    /**
     * Each call returns a new editor, so every setter here applies or commits its own single
     * change.
     */
    private static SharedPreferences.Editor getSharedPreferenceEditor() {
        verify();
        return AppUpdater.getApplication().getSharedPreferences(
                "com.britetia.sonimupdater_preference", Context.MODE_PRIVATE).edit();
    }

    public static void setShouldUseHttps(boolean useHttps) {
        getSharedPreferenceEditor().putBoolean("PREF_USE_HTTPS", useHttps).apply();
    }

    public static boolean shouldUseHttps() {
        // HTTPS defaults to on until setShouldUseHttps(false) is stored.
        return getSharedPreferences().getBoolean("PREF_USE_HTTPS", true);
    }

    public static void setShouldCheckUpdatesOnBoot(Boolean checkUpdatesOnBoot) {
        getSharedPreferenceEditor().putBoolean("PREF_CHECK_UPDATES_ON_BOOT", checkUpdatesOnBoot).apply();
    }

    public static long getNextCIC() {
        // Defaults to 168 when no value is stored, including after setNextCIC(-1) has removed the
        // key.
        return getSharedPreferences().getLong("PREF_NEXT_CIC_KEY", 168L);
    }

    public static void setNextCIC(long nextCIC) {
        // -1 removes the key instead of storing it, so getNextCIC falls back to 168; any other
        // value, including 0, is stored as given.
        if (nextCIC == -1) {
            getSharedPreferenceEditor().remove("PREF_NEXT_CIC_KEY").apply();
        } else {
            getSharedPreferenceEditor().putLong("PREF_NEXT_CIC_KEY", nextCIC).apply();
        }
    }

    public static long getLastCIC() {
        return getSharedPreferences().getLong("PREF_LAST_CIC_KEY", -1);
    }

    public static void setLastCIC(long lastCIC) {
        // Removing on -1 matches getLastCIC's default of -1, so setLastCIC(-1) followed by
        // getLastCIC returns -1.
        if (lastCIC == -1) {
            getSharedPreferenceEditor().remove("PREF_LAST_CIC_KEY").apply();
        } else {
            getSharedPreferenceEditor().putLong("PREF_LAST_CIC_KEY", lastCIC).apply();
        }
    }

    public static void setNextCICDateString(String nextCICDateString) {
        getSharedPreferenceEditor().putString("PREF_NEXT_CIC_DATE", nextCICDateString).apply();
    }

    public static void clearAppResponse() {
        getSharedPreferenceEditor().remove("appResponse").commit();
    }

    /**
     * Appends to the stored response with ";" as separator: stored "a" plus "b" becomes "a;b", and
     * a first value is stored as it is. An empty argument is ignored, and a null argument throws
     * at isEmpty.
     */
    public static void setAppResponse(String appResponse) {
        if (!appResponse.isEmpty()) {
            if (PreferenceUtils.getAppResponse() == null) {
                getSharedPreferenceEditor().putString("appResponse", appResponse).commit();
            } else
                getSharedPreferenceEditor().putString("appResponse", PreferenceUtils.getAppResponse().concat(";" + appResponse)).commit();
        }
    }

    public static String getAppResponse() {
        return getSharedPreferences().getString("appResponse", null);
    }

    public static String getBaseURL() {
        // Falls back to Constants.BASE_URL until a URL has been saved.
        return getSharedPreferences().getString("PREF_BASE_URL", Constants.BASE_URL);
    }

    public static void saveBaseURL(String baseURL) {
        // Null, empty and the text "null" in any letter case are not saved, so the previous URL or
        // the default stays in effect.
        if (StringUtils.isNotEmpty(baseURL)) {
            getSharedPreferenceEditor().putString("PREF_BASE_URL", baseURL).apply();
        }
    }

    public static String getPackageDetails() {
        // Returns an empty string, not null, when nothing is stored.
        return getSharedPreferences().getString("PREF_STORE_PACKAGE_DETAILS", "");
    }

    public static void storePackageDetails(String packageDetails) {
        if (StringUtils.isNotEmpty(packageDetails)) {
            getSharedPreferenceEditor().putString("PREF_STORE_PACKAGE_DETAILS", packageDetails).apply();
        }
    }

    public static void saveJSONObject(JSONObject jsonObject) {
        LogUtils.LOGD(TAG, "saveJSONObject");
        // Stored as JSON text, which loadJSONObject parses back.
        getSharedPreferenceEditor().putString("PREF_PENDING_DOWNLOAD_DATA", jsonObject.toString()).apply();
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON; the
     * parse error is only logged.
     */
    public static JSONObject loadJSONObject() {
        LogUtils.LOGD(TAG, "loadJSONObject");
        JSONObject jsonObject = null;
        try {
            String jsonStr = getSharedPreferences().getString("PREF_PENDING_DOWNLOAD_DATA", null);
            if (jsonStr != null) {
                jsonObject = new JSONObject(jsonStr);
            }
        } catch (JSONException jexe) {
            LogUtils.LOGE(TAG, "loadJSONObject :" + jexe);
        }
        return jsonObject;
    }

    public static void removeJSONObject() {
        LogUtils.LOGD(TAG, "removeJSONObject");
        // Skips the write when the key is absent.
        if (getSharedPreferences().contains("PREF_PENDING_DOWNLOAD_DATA")) {
            getSharedPreferenceEditor().remove("PREF_PENDING_DOWNLOAD_DATA").apply();
        }
    }


    /**
     * Called from both getSharedPreferences and getSharedPreferenceEditor, so no read or write
     * reaches the file without this check.
     */
    private static void verify() {
        if (AppUpdater.getAppContext() == null) {
            throw new NullPointerException("Context is NULL, PreferenceUtils.initialize(context) should be called first.");
        }
    }


    public static void setPreferredNetworkType(String networkTypeId) {
        // Stored as a string id and parsed back to an int by getPreferredNetworkType.
        getSharedPreferenceEditor().putString("PREF_PREFERRED_NETWORK_TYPE", networkTypeId).apply();
    }

    public static int getPreferredNetworkType() {

        // Defaults to "2". A stored value that is not an integer makes Integer.parseInt throw
        // NumberFormatException, which also reaches isDataNetworkAllowed, isWiFiNetworkAllowed and
        // getPreferredNetworkTypeMessage.
        return Integer.parseInt(getSharedPreferences().getString("PREF_PREFERRED_NETWORK_TYPE", "2"));
    }

    public static boolean isDataNetworkAllowed() {
        // Type 2 maps to the Wi-Fi-only message, so data is refused only for 2; with the default
        // of 2, data stays refused until another type is saved.
        return (getPreferredNetworkType() != 2);
    }

    public static boolean isWiFiNetworkAllowed() {
        // Type 3 maps to the RAN-only message, so Wi-Fi is refused only for 3; types 1 and 2 and
        // any unknown number allow it.
        return (getPreferredNetworkType() != 3);
    }

    /**
     * Maps 1, 2 and 3 to their localized strings and returns null for any other number.
     */
    public static String getPreferredNetworkTypeMessage() {
        int preferredNetworkType = getPreferredNetworkType();
        if (preferredNetworkType == 1) {
            return AppUpdater.getAppContext().getString(R.string.Over_WiFi_Or_RAN);
        } else if (preferredNetworkType == 2) {
            return AppUpdater.getAppContext().getString(R.string.Over_WiFi_Only);
        } else if (preferredNetworkType == 3) {
            return AppUpdater.getAppContext().getString(R.string.Over_RAN_Only);
        } else {
            return null;
        }
    }

    public static int getOldVersionCode() {
        // Get old version code based on the shared preference value
        return getSharedPreferences().getInt("OldVersionCode", 0);
    }

    public static void setOldVersionCode(int version) {
        // Set Old version code in shared preference
        getSharedPreferenceEditor().putInt("OldVersionCode", version).apply();
    }

    public static void setIsAllowForCheckUpdate(boolean value) {
        // Written with commit, like the remaining flags and counts below, so the value is on disk
        // when the call returns.
        getSharedPreferenceEditor().putBoolean("one_more_update", value).commit();
    }

    public static boolean getIsAllowForCheckUpdate() {
        return getSharedPreferences().getBoolean("one_more_update", false);
    }

    public static void setPackageNameList(ArrayList<UpgradableAppResponse> packageList) {
        LogUtils.LOGD(TAG, "AU List size in SharedPref " + packageList.size());
        Gson convertor = new Gson();
        // Gson turns the list into a JSON array string; getPackageNameList reads it back with the
        // matching generic type.
        String json = convertor.toJson(packageList);
        getSharedPreferenceEditor().putString("PREF_DOWNLOADED_PACKAGE_NAME_LIST", json).apply();
    }

    public static ArrayList<UpgradableAppResponse> getPackageNameList() {
        Gson convertor = new Gson();
        // Gson returns null for the null default, so callers get null, not an empty list, when
        // nothing was stored. The anonymous TypeToken subclass keeps the
        // ArrayList<UpgradableAppResponse> element type, which erasure would otherwise drop.
        return convertor.fromJson(getSharedPreferences().getString("PREF_DOWNLOADED_PACKAGE_NAME_LIST", null), new TypeToken<ArrayList<UpgradableAppResponse>>() {
        }.getType());
    }

    public static boolean getIsAppUpdateFromScout( ) {
        return getSharedPreferences().getBoolean("is_app_update_from_scout", false);
    }

    public static void setIsAppUpdateFromScout(boolean appUpdate) {
        getSharedPreferenceEditor().putBoolean("is_app_update_from_scout", appUpdate).commit();
    }
    public static int getUpgradableAppsCount() {
        return getSharedPreferences().getInt("upgradable_app_count", 0);
    }
    public static void setUpgradableAppCount(int count) {
        getSharedPreferenceEditor().putInt("upgradable_app_count", count).commit();
    }
    public static void setSelfUpdateForeground(boolean force) {
        getSharedPreferenceEditor().putBoolean("PREF_SELF_UPDATE_FOREGROUND", force).commit();
    }
    public static boolean getSelfUpdateForeground() {
        return getSharedPreferences().getBoolean("PREF_SELF_UPDATE_FOREGROUND", false);
    }
}
