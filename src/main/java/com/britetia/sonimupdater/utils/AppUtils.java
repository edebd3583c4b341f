/*
 * Static helpers for the updater's other classes. They cover WorkManager scheduling of check-in,
 * update and must-update-by work, and conversion between epoch milliseconds and text in the
 * "yyyy-MM-dd HH:mm:ss" pattern. They also cover device, package and version lookups, toasts,
 * dialogs and the notification channel, the current download's response kept as JSON in the app's
 * files folder, and the downloaded-package list held by PreferenceUtils. The check-in path runs
 * makeDefaultCICCall, then scheduleUpdateForNextCIC, then scheduleUpdateWork. Many methods reach
 * Android through AppUpdater.getAppContext(), so they work only after AppUpdater.onCreate has run.
 */
package com.britetia.sonimupdater.utils;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.MustUpdateByWorker;
import com.britetia.sonimupdater.app.UpdateWorker;
import com.britetia.sonimupdater.network.UpgradableApp;
import com.britetia.sonimupdater.network.UpgradableAppResponse;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppUtils {

    private static final String TAG = AppUtils.class.getSimpleName();
    /**
     * Every date this class formats uses this pattern, and strict parsing tries it first.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Used only as the fallback in getDateFromString, for text that holds a day without a time.
     */
    private static final String DAY_PATTERN = "yyyy-MM-dd";
    /**
     * File name inside the app's private files folder; it holds at most one response, since each
     * write replaces it.
     */
    private static final String RESPONSE_FILE = "upgradable_app_response.json";
    /**
     * createChannel registers this id. On Android 8.0 and later, a notification shows only if it
     * names a registered channel.
     */
    public static final String CHANNEL_ID = "Service_Channel";

    /**
     * Replaces any work already queued under uniqueName. type: 0 restart, 1 check-in, 2 manual.
     */
    public static void scheduleUpdateWork(long delayMillis, String uniqueName, int type) {
        LogUtils.LOGD(TAG, "scheduleUpdateWork " + uniqueName + " type " + type + " in " + delayMillis + " ms");
        // The type value travels to UpdateWorker as the int input "type".
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateWorker.class)
                .setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                .setInputData(new Data.Builder().putInt("type", type).build())
                .build();
        // getInstance() without a context depends on the WorkManager.initialize call in
        // AppUpdater.onCreate having run first.
        WorkManager.getInstance().enqueueUniqueWork(uniqueName, ExistingWorkPolicy.REPLACE, request);
    }

    public static void scheduleUpdateForNextCIC(long atMillis) {
        // A time already past is clamped to a delay of 0, so the check-in work runs at once
        // instead of being given a negative delay.
        scheduleUpdateWork(Math.max(0L, atMillis - System.currentTimeMillis()), "cicWorkname", 1);
        // getDate gives "" when atMillis is 0 or less, so such a time is stored as empty text.
        PreferenceUtils.setNextCICDateString(getDate(atMillis));
    }

    /**
     * Schedules the next check-in at last CIC + next CIC; does nothing without a last check-in or
     * with the next one disabled.
     */
    public static void makeDefaultCICCall() {
        long lastCIC = PreferenceUtils.getLastCIC();
        long nextCIC = PreferenceUtils.getNextCIC();
        LogUtils.LOGD(TAG, "makeDefaultCICCall last " + lastCIC + " next " + nextCIC);
        // -1 stands for no check-in yet. For example, last 1,000 and next 86,400,000 (24 hours)
        // schedule the check-in at 86,401,000.
        if (lastCIC != -1 && nextCIC > 0) {
            scheduleUpdateForNextCIC(lastCIC + nextCIC);
        }
    }

    /**
     * The server's NextCIC is a whole number of hours; returns it in milliseconds, or 0 (no
     * scheduling) when it is missing, not a number or not positive.
     */
    public static long getValidCicValue(String nextCIC) {
        if (StringUtils.isEmpty(nextCIC)) {
            return 0L;
        }
        try {
            // Trimming accepts text such as " 24 ", which gives 86,400,000. "0" and "-3" give 0,
            // and "1.5" throws and gives 0. TimeUnit conversion saturates, so a huge hour count
            // yields Long.MAX_VALUE instead of overflowing.
            long hours = Long.parseLong(nextCIC.trim());
            return hours > 0 ? TimeUnit.HOURS.toMillis(hours) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Reminds the user at atMillis that displayName must be updated. "Never" (Long.MAX_VALUE, an
     * app without MustUpdateBy) schedules nothing: WorkManager rejects a delay that large.
     */
    public static void scheduleMustUpdateByWorker(long atMillis, String displayName) {
        if (atMillis == Long.MAX_VALUE) {
            return;
        }
        // Stripping " 00:00:00" shows a midnight deadline as the day alone. The notification id
        // comes from the display name's hash, so reminders for the same display name share one id.
        Data data = new Data.Builder()
                .putString("mustUpdateBy", getDate(atMillis).replace(" 00:00:00", ""))
                .putString("displayName", displayName)
                .putInt("appNotificationId", displayName.hashCode())
                .build();
        // A past deadline gets delay 0 and fires at once. Unlike scheduleUpdateWork, this is a
        // plain enqueue, so each call adds another reminder, all grouped under one tag.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(MustUpdateByWorker.class)
                .setInitialDelay(Math.max(0L, atMillis - System.currentTimeMillis()), TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("tagMustUpdateBy")
                .build();
        WorkManager.getInstance().enqueue(request);
    }

    /**
     * "" for no time (t <= 0).
     */
    public static String getDate(long timeMillis) {
        if (timeMillis <= 0) {
            return "";
        }
        // A new SimpleDateFormat is built per call because the class is not thread-safe and this
        // is called from workers. The default time zone and locale apply.
        return new SimpleDateFormat(DATE_PATTERN, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * A date alone gets " 00:00:00"; empty gives ""; any other text is returned unchanged.
     */
    public static String getDateFromString(String date) {
        if (StringUtils.isEmpty(date)) {
            return "";
        }
        // The full pattern is tried first. Text with only a day then matches the day pattern and
        // comes back formatted with a midnight time, while anything matching neither is returned
        // as given.
        Date parsed = parse(date, DATE_PATTERN);
        if (parsed == null) {
            parsed = parse(date, DAY_PATTERN);
        }
        return parsed == null ? date : getDate(parsed.getTime());
    }

    /**
     * Long.MAX_VALUE ("never") when the text is empty or not in the date pattern.
     */
    public static long getTimeInMillis(String date) {
        // Text holding only a day also yields Long.MAX_VALUE here, because parse demands a full
        // match of the date-and-time pattern.
        Date parsed = parse(date, DATE_PATTERN);
        return parsed == null ? Long.MAX_VALUE : parsed.getTime();
    }

    public static Date getNextCICDateFromString(String date) {
        // Returns null on no match, without the Long.MAX_VALUE sentinel that getTimeInMillis uses.
        return parse(date, DATE_PATTERN);
    }

    /**
     * Null unless the whole text matches the pattern.
     */
    private static Date parse(String text, String pattern) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // Non-lenient parsing rejects out-of-range fields, such as a month of 13, instead of
        // rolling them over.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        // parse(text, position) stops at the first character it cannot use, so text with trailing
        // words leaves the index short of the length and gives null. A failed parse leaves the
        // index at 0.
        return position.getIndex() == text.length() ? date : null;
    }

    private static PackageInfo getOwnPackageInfo() throws PackageManager.NameNotFoundException {
        Context context = AppUpdater.getAppContext();
        // Flags 0 ask only for the basic package fields, which is enough for the version name and
        // code.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getAppVersionName() {
        try {
            return getOwnPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "getAppVersionName", e);
            // Failure is logged and turned into "" so callers can build requests without handling
            // the exception.
            return "";
        }
    }

    public static int getAppVersionCode() {
        try {
            return getOwnPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.LOGE(TAG, "getAppVersionCode", e);
            // Failure gives version code 0 instead of an exception.
            return 0;
        }
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }

    public static String getSkUid() {
        // The second argument is the value returned when the system property is not set.
        return SystemProperties.get("ro.boot.skuid", "");
    }

    public static String getProductName() {
        return SystemProperties.get("ro.product.name", "");
    }

    public static List<UpgradableApp> getInstalledAppList() {
        PackageManager pm = AppUpdater.getAppContext().getPackageManager();
        List<UpgradableApp> apps = new ArrayList<>();
        // Flags 0 list every installed package with basic fields only.
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            // Falls back to the package name as label when a package has no application info.
            String label = info.applicationInfo != null
                    ? info.applicationInfo.loadLabel(pm).toString() : info.packageName;
            // The version code is turned into text to fit UpgradableApp's string version field.
            apps.add(new UpgradableApp(label, info.packageName, String.valueOf(info.versionCode)));
        }
        return apps;
    }

    public static void showToastMessage(final String message) {
        // Posting to the main looper lets workers and callbacks on any thread show a toast, which
        // needs a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppUpdater.getAppContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Without a context the dialog uses the application context and so needs an overlay window.
     */
    public static void showAlertDialog(Context context, String message) {
        AlertDialog dialog = new AlertDialog.Builder(context != null ? context : AppUpdater.getAppContext())
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        if (context == null) {
            // Before Android 8.0 TYPE_SYSTEM_ALERT is used; from 8.0 only TYPE_APPLICATION_OVERLAY
            // is accepted for overlay windows. Without this, showing a dialog from a non-activity
            // context fails for lack of a window token.
            dialog.getWindow().setType(Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                    : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        dialog.show();
    }

    /**
     * Starts DialogActivity; type 0 plain, 1 download, 2 install, 3 reboot.
     */
    public static void showAlertDialog(int type, String message, String positiveButtonText,
                                       String negativeButtonText, String neutralButtonText) {
        Intent intent = new Intent(AppUpdater.getAppContext(), DialogActivity.class);
        intent.putExtra("DIALOG_MESSAGE", message);
        intent.putExtra("DIALOG_POSITIVE_BUTTON_TEXT", positiveButtonText);
        intent.putExtra("DIALOG_NEGATIVE_BUTTON_TEXT", negativeButtonText);
        intent.putExtra("DIALOG_NEUTRAL_BUTTON_TEXT", neutralButtonText);
        intent.putExtra("DIALOG_TYPE", type);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppUpdater.getAppContext().startActivity(intent);
    }

    public static void createChannel(NotificationManager notificationManager) {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                AppUpdater.getAppContext().getString(R.string.app_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        // Creating a channel whose id already exists does not add a second channel, so repeated
        // calls are harmless.
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * -1 no result or unknown error; 400 and 604 an unreadable reply; other codes are HTTP codes.
     */
    public static String getErrorMessage(int code) {
        Context context = AppUpdater.getAppContext();
        // 500 shares the server-error message with 400 and 604. Any other code, such as 404, gives
        // the http_error_code text followed by "404".
        switch (code) {
            case -1:
                return context.getString(R.string.response_for_no_result_or_error);
            case 400:
            case 500:
            case 604:
                return context.getString(R.string.server_response_error);
            default:
                return context.getString(R.string.http_error_code) + code;
        }
    }

    private static File getResponseFile() {
        return new File(AppUpdater.getAppContext().getFilesDir(), RESPONSE_FILE);
    }

    /**
     * Keeps the response of the current download; null deletes it.
     */
    public static void writeUpgradableAppResponseInFile(UpgradableAppResponse response) {
        File file = getResponseFile();
        if (response == null) {
            file.delete();
            return;
        }
        // FileWriter without append replaces any previous response. A write error is only logged.
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(response, writer);
        } catch (IOException e) {
            LogUtils.LOGE(TAG, "writeUpgradableAppResponseInFile", e);
        }
    }

    public static UpgradableAppResponse readUpgradableAppResponseFromFile() {
        File file = getResponseFile();
        // Returns null for no file, and also for a file that cannot be read or parsed, so callers
        // cannot tell these cases apart.
        if (!file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, UpgradableAppResponse.class);
        } catch (IOException | JsonParseException e) {
            LogUtils.LOGE(TAG, "readUpgradableAppResponseFromFile", e);
            return null;
        }
    }

    /**
     * Deletes the files starting with name in the downloads folder and its ".AU" folder, where
     * DownloadService writes. An empty name deletes nothing.
     */
    public static void cleanUpDownloadedFiles(final String name) {
        if (StringUtils.isEmpty(name)) {
            return;
        }
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        for (File dir : new File[]{downloads, new File(downloads, ".AU")}) {
            // listFiles gives null when the folder is missing or unreadable; that folder is
            // skipped.
            File[] files = dir.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                // Only plain files directly in each folder are matched, by prefix. The name
                // "notes" would also delete "notes-2.apk" and "notesbook.apk".
                if (file.isFile() && file.getName().startsWith(name)) {
                    LogUtils.LOGD(TAG, "Deleting " + file.getPath() + ": " + file.delete());
                }
            }
        }
    }

    /**
     * False only when the stored downloaded list already holds this package with the same URL.
     */
    public static boolean isUrlChanged(UpgradableAppResponse response) {
        // A missing stored list counts as empty, so every response then counts as changed.
        ArrayList<UpgradableAppResponse> downloaded = PreferenceUtils.getPackageNameList();
        if (downloaded != null) {
            for (UpgradableAppResponse app : downloaded) {
                // TextUtils.equals treats two null URLs as equal, and a null URL differs from any
                // non-null one.
                if (app.getPackageName().equals(response.getPackageName())
                        && TextUtils.equals(app.getURL(), response.getURL())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void deleteOldPackage(ArrayList<UpgradableAppResponse> packageList, String packageName) {
        for (UpgradableAppResponse app : packageList) {
            // Entries without a path are skipped when deleting files, but
            // removePackageFromPreference still drops them from the list.
            if (app.getPackageName().equals(packageName) && app.getPath() != null) {
                LogUtils.LOGD(TAG, "Deleting old package " + app.getPath() + ": " + new File(app.getPath()).delete());
            }
        }
        removePackageFromPreference(packageList, packageName);
    }

    public static void removePackageFromPreference(ArrayList<UpgradableAppResponse> packageList, String packageName) {
        // Removing through the iterator avoids ConcurrentModificationException. Every entry for
        // the package is removed, duplicates included, before the whole list is stored again.
        for (Iterator<UpgradableAppResponse> it = packageList.iterator(); it.hasNext(); ) {
            if (it.next().getPackageName().equals(packageName)) {
                it.remove();
            }
        }
        PreferenceUtils.setPackageNameList(packageList);
    }

    public static void sendUpdateCompleteBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.britetia.sonimupdater.UPDATE_COMPLETE"));
    }

    /**
     * Ends a manual run: when apps wait to be installed at the next boot, offers a reboot. The
     * pending flag and the count are cleared.
     */
    public static void moreUpdates(int count, boolean pending) {
        LogUtils.LOGD(TAG, "moreUpdates count " + count + " pending " + pending);
        if (pending) {
            Context context = AppUpdater.getAppContext();
            // Dialog type 3 is the reboot dialog, here with no neutral button.
            showAlertDialog(3, context.getString(R.string.updates_after_reboot),
                    context.getString(android.R.string.ok), context.getString(android.R.string.cancel), null);
            PreferenceUtils.setIsAllowForCheckUpdate(false);
        }
        // The count is reset whether or not a reboot was offered.
        PreferenceUtils.setUpgradableAppCount(0);
    }

    /**
     * PowerManager.reboot requires the system REBOOT permission; the null argument gives no reboot
     * reason.
     */
    public static void rebootPhone() {
        ((PowerManager) AppUpdater.getAppContext().getSystemService(Context.POWER_SERVICE)).reboot(null);
    }
}
