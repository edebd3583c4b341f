package stubs;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;

/**
 * Stand-in for the part of the phone's job scheduler that Robolectric leaves out: Robolectric keeps
 * an enqueued job but never runs it. Here the work enqueued for a JobIntentService (the app's
 * DownloadService) is handed to a started instance of that service on the main looper, as the
 * phone's scheduler would. Registered for all runs in robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobSchedulerHost extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    @Override
    @Implementation(minSdk = 26)
    public int enqueue(JobInfo job, JobWorkItem work) {
        final Intent intent = work.getIntent();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Class<? extends Service> type =
                        Class.forName(job.getService().getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(type, intent).create().get();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                // Runs the work on the main thread, where JobIntentService runs it on a worker
                // thread.
                onHandleWork.invoke(service, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return super.enqueue(job, work);
    }
}
