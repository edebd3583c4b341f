/*
 * Downloads one application package per work item and hands it to the update flow. onHandleWork
 * reads the URL, file name and app record from the intent and starts a PackageInstallTask. Its
 * onPreExecute posts a progress notification, doInBackground streams the HTTP body into the public
 * Downloads folder (or its .AU subfolder for install action 2) and returns a result code, and
 * onPostExecute clears the notification and then either records the package for later, broadcasts
 * a download-complete event, or shows an error dialog. Updater state is set back to idle on the
 * main thread once the task finishes or fails to start, and the update manager is asked for the
 * next app after a deferred download or a failure.
 */
package com.britetia.sonimupdater.network;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.app.AppUpdateManager;
import com.britetia.sonimupdater.app.DialogActivity;
import com.britetia.sonimupdater.app.PackageDownloader;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class DownloadService extends JobIntentService {

    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Shared by every service instance for the life of the process: holds the packages downloaded
     * for install action 2, at most one entry per package name, and is saved through
     * PreferenceUtils after each change.
     */
    private static ArrayList<UpgradableAppResponse> mDownLoadPaths = new ArrayList<>();
    /**
     * Keyed by the int form of downloadRef; as that is the constant 2, each successful download
     * replaces the previous entry. Created in onCreate, so it exists before any work is handled.
     */
    private SparseArray<UpgradableAppResponse> mReferenceArray;
    private Runnable stateOfUpdater = new Runnable() {
        @Override
        public void run() {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_INSTALLING_UPDATES);
        }
    };
    /**
     * Posted to the main looper from each failure path and from onPostExecute, so the shared
     * updater state is changed on the main thread.
     */
    private Runnable stateOfIdle = new Runnable() {
        @Override
        public void run() {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);

        }
    };
    private Runnable stateNextUpdate = new Runnable() {
        @Override
        public void run() {
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_NEXT_UPDATE);
        }
    };

    /**
     * Opens DialogActivity on the main thread after a 5 ms delay, passing the message, button
     * labels and type as extras; a null label is passed as a null extra. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from a service context rather than from an activity.
     */
    private void showAlertDialog(final int type, final String message, final String positiveBtnText,
                                 final String negativeBtnText, final String neutralButtonText) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent(getApplicationContext(), DialogActivity.class);
                intent.putExtra("DIALOG_MESSAGE", message);
                intent.putExtra("DIALOG_POSITIVE_BUTTON_TEXT", positiveBtnText);
                intent.putExtra("DIALOG_NEGATIVE_BUTTON_TEXT", negativeBtnText);
                intent.putExtra("DIALOG_NEUTRAL_BUTTON_TEXT", neutralButtonText);
                intent.putExtra("DIALOG_TYPE", type);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }, 5);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mReferenceArray = new SparseArray<>();
    }

    /**
     * Rejects a target that does not resolve inside baseDir. Canonical paths resolve '..' and
     * symbolic links, so a file name such as '../x.apk' under Downloads resolves to the parent
     * folder, fails the prefix test and throws FileNotFoundException, which doInBackground turns
     * into result 3. Appending the separator keeps a sibling folder such as 'Downloads2' from
     * passing as a prefix match.
     */
    private static void checkInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
            throw new FileNotFoundException("Invalid file name: " + file.getPath());
        }
    }

    /**
     * Runs on the JobIntentService worker thread. The task is only started here and the download
     * proceeds asynchronously; any exception while reading the extras or starting the task resets
     * state to idle and is only logged.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        try {
            String url = intent.getStringExtra("url");
            String fileName = intent.getStringExtra("file_name");
            // A missing extra leaves this null; execute calls onPreExecute right away, and the
            // NullPointerException from reading the display name there is caught below.
            UpgradableAppResponse appResponse = (UpgradableAppResponse) intent.getSerializableExtra("appResponse");
            PackageInstallTask mPackageInstallTask = new PackageInstallTask(appResponse, url, fileName);
            mPackageInstallTask.execute();
            PackageDownloader.INSTANCE.registerBroadCast();
        } catch (IllegalStateException isException) {
            new Handler(Looper.getMainLooper()).post(stateOfIdle);
            LogUtils.LOGD(TAG, "Download Error IllegalStateException " + isException.getMessage());
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(stateOfIdle);
            LogUtils.LOGD(TAG, "Download Error Exception" + e.getMessage());
        }
    }


    /**
     * Result codes from doInBackground: 0 success, 1 a non-200 response, -1 unknown content
     * length, 3 any exception. The notification fields are set in onPreExecute and reused by
     * onProgressUpdate and onPostExecute.
     */
    public class PackageInstallTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Fixed id for the download: stored on the app record, used as the mReferenceArray key and
         * sent as EXTRA_DOWNLOAD_ID in the completion broadcast.
         */
        final long downloadRef = 2;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        private String mUrl = null;
        private String mFileName;
        private UpgradableAppResponse mAppResponse;
        /**
         * Serves both as the notification id and as the starting progress value, so the bar begins
         * at 0.
         */
        private int mNotificationId = 0;
        /**
         * Set only when the content length is unknown, so onPostExecute can show the -1 in its
         * dialog.
         */
        private int mlenghtOfFileToBeDownloaded;
        /**
         * Written with the message on the background thread for a non-200 reply, then read by
         * onPostExecute on the main thread to build the dialog.
         */
        private int serverResponseCode;
        private String serverResponseMessage;
        private OutputStream output = null;
        private InputStream input = null;

        public PackageInstallTask(UpgradableAppResponse mAppResponse, String mUrl, String mFileName) {
            this.mAppResponse = mAppResponse;
            this.mUrl = mUrl;
            this.mFileName = mFileName;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from API 26, so the channel is created there before
            // the builder refers to CHANNEL_ID.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                AppUtils.createChannel(notificationManager);
            Intent notificationIntent = new Intent();
            PendingIntent intent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.CHANNEL_ID);
            notificationBuilder.setPriority(4);
            notificationBuilder.setProgress(100, mNotificationId, false);
            notificationBuilder.setContentTitle(getString(R.string.download_apk, mAppResponse.getDisplayName()));
            notificationBuilder.setSmallIcon(R.drawable.download_activity_anim);
            notificationBuilder.setColor(R.color.colorPrimary);
            notificationBuilder.setContentIntent(intent);
            notificationBuilder.setAutoCancel(true);
            // Posts the notification with an empty progress bar before doInBackground starts.
            notificationManager.notify(mNotificationId, notificationBuilder.build());
        }

        @Override
        protected Integer doInBackground(Void... arg) {
            HttpURLConnection connection = null;
            try {
                // Persisted before any network work, so the record is written even if the download
                // then fails.
                AppUtils.writeUpgradableAppResponseInFile(mAppResponse);
                int count;
                URL url = new URL(mUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("connection", "close");
                // Redirects are not followed: a 301 or 302 reply is not 200, so the task ends with
                // result 1, keeping the server's code and message.
                connection.setInstanceFollowRedirects(false);
                connection.setReadTimeout(20000);
                connection.setConnectTimeout(10000);
                connection.connect();
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LogUtils.LOGD(TAG, "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                    serverResponseCode = connection.getResponseCode();
                    serverResponseMessage = connection.getResponseMessage();
                    return 1;//error
                }
                int serverResponseCode = connection.getResponseCode();
                if (serverResponseCode != HttpURLConnection.HTTP_OK) {
                    LogUtils.LOGD(TAG, "http response error code " + serverResponseCode + " for ");
                    this.serverResponseCode = serverResponseCode;
                    return 2;//error
                }
                // getContentLength gives -1 when the server sends no length or the length exceeds
                // int range; without a length no percentage can be computed, so the task stops
                // with -1.
                int lenghtOfFile = connection.getContentLength();
                LogUtils.LOGD(TAG, "Length of file to download: " + lenghtOfFile + " for  id_download ");
                if (lenghtOfFile == -1) {
                    mlenghtOfFileToBeDownloaded = lenghtOfFile;
                    return -1;//error
                }
                // A 1 MB buffer, the same size as the read chunk below.
                input = new BufferedInputStream(connection.getInputStream(), 1024 * 1024);
                String directory_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .getPath();
                File baseDir = new File(directory_path);
                File dir = new File(directory_path + "/" + mFileName);
                // Install on next reboot: keep the package in the hidden ".AU" folder
                if (mAppResponse.getInstallAction() == 2) {
                    File hiddenDir = new File(directory_path + File.separator + ".AU");
                    if (!hiddenDir.exists())
                        hiddenDir.mkdirs();
                    // The check base moves to .AU, so a deferred file must stay inside that
                    // folder.
                    baseDir = hiddenDir;
                    dir = new File(directory_path + "/.AU/" + mFileName);
                    LogUtils.LOGD(TAG, "Creating the folder AU.. Path " + dir.getPath());
                }
                checkInsideFolder(baseDir, dir);
                output = new FileOutputStream(dir);
                byte data[] = new byte[1024 * 1024];
                long total = 0;
                // Same object that onPostExecute later adds to mDownLoadPaths, so the path is
                // already set there.
                mAppResponse.setPath(dir.getAbsolutePath());
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Percent of bytes read so far: 512 KB of a 2 MB file gives 524288*100/2097152
                    // = 25. total is a long, so total*100 stays in long range for large files; the
                    // zero check avoids dividing by zero.
                    if (lenghtOfFile == 0)
                        publishProgress(0);
                    else
                        publishProgress((int) (total * 100 / lenghtOfFile));
                    output.write(data, 0, count);
                }
                LogUtils.LOGD(TAG, "downloadedS SucessFully..");
                mAppResponse.setDownloadRefId(downloadRef);
                mAppResponse.setPath(dir.getAbsolutePath());
                LogUtils.LOGD(TAG, "updating the Apps");
                LogUtils.LOGD(TAG, "updating the Apps" + ".. Path " + dir.getAbsolutePath());
                mReferenceArray.put((int) downloadRef, mAppResponse);
                return 0;
            } catch (FileNotFoundException e) {
                new Handler(Looper.getMainLooper()).post(stateOfIdle);
                LogUtils.LOGD(TAG, "error while downloading " + e.getMessage());
                return 3;//error
            } catch (ProtocolException e) {
                new Handler(Looper.getMainLooper()).post(stateOfIdle);
                LogUtils.LOGD(TAG, "error while downloading " + e.getMessage());
                return 3;//error
            } catch (MalformedURLException e) {
                new Handler(Looper.getMainLooper()).post(stateOfIdle);
                LogUtils.LOGD(TAG, "error while downloading " + e.getMessage());
                return 3;//error
            } catch (IOException e) {
                new Handler(Looper.getMainLooper()).post(stateOfIdle);
                LogUtils.LOGD(TAG, "error while downloading " + e.getMessage());
                return 3;//error
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(stateOfIdle);
                LogUtils.LOGD(TAG, "error while downloading " + e.getMessage());
                return 3;//error
            } finally {
                try {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.flush();
                        output.close();
                    }
                } catch (IOException e) {
                    LogUtils.LOGD(TAG, "doInBackground: IOException" + e.getMessage());
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @SuppressLint("StringFormatInvalid")
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // The state goes to idle before any outcome is handled, whatever the result.
                new Handler(Looper.getMainLooper()).post(stateOfIdle);
                if (result == 0) {
                    notificationBuilder.setContentText(getString(R.string.download_completed));
                    notificationManager.notify(mNotificationId, notificationBuilder.build());
                    notificationManager.cancel(mNotificationId);
                    DownloadService.this.stopForeground(true);
                    LogUtils.LOGD(TAG, "Installation Delayed Value " + mAppResponse.getInstallAction());
                    // Install action 2 defers installation: the package is recorded and the update
                    // manager moves to the next app, and no completion broadcast is sent.
                    if (mAppResponse.getInstallAction() == 2) {

                        if (mDownLoadPaths != null) {
                            String packageValue = mAppResponse.getPackageName();

                            // Drops any earlier entry for the same package, so a re-download
                            // replaces it and the list keeps one record per package name.
                            // Iterator.remove avoids a ConcurrentModificationException from
                            // removing inside the loop.
                            for (Iterator<UpgradableAppResponse> it = mDownLoadPaths.iterator(); it.hasNext(); ) {
                                UpgradableAppResponse downloadedPackage = it.next();
                                if (packageValue.equals(downloadedPackage.getPackageName())) {
                                    it.remove();
                                }
                            }

                            mDownLoadPaths.add(mAppResponse);
                            // The whole list is saved, so the stored copy matches memory after
                            // each add.
                            PreferenceUtils.setPackageNameList(mDownLoadPaths);
                            LogUtils.LOGD(TAG, "Added Path & Package Name into list" + "::Path " + mAppResponse.getPath() + "Package Name .." + mAppResponse.getPackageName() + "Size of list.." + mDownLoadPaths.size());
                        }
                        LogUtils.LOGD(TAG, "Path where the" + " AU POC apk downloaded..." + mAppResponse.getPath());

                        new Handler(Looper.getMainLooper()).post(stateOfIdle);

                        AppUpdateManager.getInstance().startNextAppUpdate();
                        LogUtils.LOGD(TAG, "CHECKING FOR NEXT UPDATES AFTER DOWNLOAD....");

                        return;
                    }
                    // Raises the same action as a DownloadManager completion, carrying downloadRef
                    // (2) as the id, so a receiver for that action can match it to the record
                    // stored under that id. This path does not call startNextAppUpdate here.
                    Intent intent = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadRef);
                    AppUpdater.getApplication().sendBroadcast(intent);
                } else {
                    notificationBuilder.setContentText(getString(R.string.download_failed));
                    notificationManager.notify(mNotificationId, notificationBuilder.build());
                    notificationManager.cancel(mNotificationId);
                    DownloadService.this.stopForeground(true);
                    // Codes 1, 2 and -1 each get their own dialog; 3 shows none, and every failure
                    // then moves on to the next app update.
                    if (result == 1) {
                        LogUtils.LOGD(TAG, "Server returned HTTP " + serverResponseCode + " " + serverResponseMessage);
                        showAlertDialog(0, getString(R.string.server_returning_http) + serverResponseCode + " " + serverResponseMessage,
                                getString(R.string.alertbox_ok), null, null);
                    } else if (result == 2) {
                        LogUtils.LOGD(TAG, "http response error code " + serverResponseCode + " for ");
                        showAlertDialog(0, getString(R.string.http_error_code) + serverResponseCode,
                                getString(R.string.alertbox_ok), null, null);
                    } else if (result == -1) {
                        showAlertDialog(0, getString(R.string.file_length) + mlenghtOfFileToBeDownloaded
                                        + " " + getString(R.string.s_for) + "  id_download ",
                                getString(R.string.alertbox_ok), null, null);
                    }
                    AppUpdateManager.getInstance().startNextAppUpdate();
                }
            } catch (IllegalArgumentException e) {
                LogUtils.LOGD(TAG, "IllegalArgumentException error in DonwloadService" + e.getMessage());
            } catch (Exception e) {
                LogUtils.LOGD(TAG, "error in DonwloadService" + e.getMessage());
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread for each publishProgress call; the same value fills both the
            // text and the bar of notification 0.
            notificationBuilder.setContentText(values[0] + "%");
            notificationBuilder.setProgress(100, values[0], false);
            notificationManager.notify(mNotificationId, notificationBuilder.build());
        }
    }
}
