/*
 * WorkManager task that posts one notification saying the named app must be updated by the given
 * time, and tapping the notification opens MainActivity. All input comes from the work's input
 * data: mustUpdateBy, displayName and appNotificationId. A missing ID defaults to 0. Posting with
 * an ID that was already used replaces that earlier notification.
 */
package com.britetia.sonimupdater.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.britetia.sonimupdater.MainActivity;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;

public class MustUpdateByWorker extends Worker {

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager = null;
    private static final String TAG = Worker.class.getSimpleName();

    public MustUpdateByWorker(@NonNull Context context,
                              @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String mustUpdateBy = getInputData().getString("mustUpdateBy");
        String displayName = getInputData().getString("displayName");
        int appNotificationId = getInputData().getInt("appNotificationId", 0);

        LogUtils.LOGD(TAG, "Do work for must update by time " + mustUpdateBy +"Display name " + displayName);

        notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0, and the channel is created on each
        // run before the builder uses CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager != null) {
                AppUtils.createChannel(notificationManager);
            }
        }

        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AppUtils.CHANNEL_ID);
        notificationBuilder.setPriority(4);
        notificationBuilder.setContentTitle(getApplicationContext().getString(R.string.app_name));
        notificationBuilder.setContentText(getApplicationContext().getString(R.string.must_update_by, displayName, mustUpdateBy));
        notificationBuilder.setSmallIcon(R.mipmap.ic_app_updater);
        notificationBuilder.setContentIntent(pendingIntent);
        // Auto-cancel removes the notification once it is tapped.
        notificationBuilder.setAutoCancel(true);
        notificationManager.notify(appNotificationId, notificationBuilder.build());

        // Always reports success, so WorkManager does not retry this work.
        return Result.success();
    }
}
