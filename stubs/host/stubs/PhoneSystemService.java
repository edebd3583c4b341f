// Stand-in for the phone's system service "spccsystemservice" (spcc.system.service.aidl.ISpccSystemService),
// which Robolectric does not have. It answers the IMEI it was given and installs APKs into Robolectric's
// package manager the way the phone's installer would.
package stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;

import spcc.system.service.aidl.ISpccSystemService;

public class PhoneSystemService extends ISpccSystemService.Stub {
    public static final String SERVICE_NAME = "spccsystemservice";
    private static final String INSTALL_RESULT_RECEIVER =
            "com.britetia.sonimupdater.app.InstallResultReceiver";

    private final String imei;

    public PhoneSystemService(String imei) {
        this.imei = imei;
    }

    /** Registers a new service with this IMEI in ServiceManager, where the phone puts it. */
    public static PhoneSystemService register(String imei) {
        PhoneSystemService service = new PhoneSystemService(imei);
        ShadowServiceManager.addBinderService(SERVICE_NAME, ISpccSystemService.class, service);
        return service;
    }

    @Override
    public void registerClient(IBinder client, String packageName) {
        // The phone only notes its client; nothing here needs it.
    }

    @Override
    public String getImei(int slotId) {
        return imei;
    }

    @Override
    public void installApplication(String path) {
        // The app keeps its first binding for the whole JVM, so the context is looked up per call.
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        if (path != null && new File(path).isFile()) {
            info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
        }
        if (info == null) {
            Intent result = new Intent();
            result.setComponent(new ComponentName(context.getPackageName(), INSTALL_RESULT_RECEIVER));
            result.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID);
            result.putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Cannot read package " + path);
            context.sendBroadcast(result);
            return;
        }
        ShadowPackageManager shadowPm = Shadows.shadowOf(pm);
        // Activities already in the PackageInfo get no intent filters in Robolectric, so they are
        // added one by one after the package; the first one becomes the launcher activity.
        ActivityInfo[] activities = info.activities;
        info.activities = null;
        shadowPm.installPackage(info);
        if (activities != null && activities.length > 0) {
            for (ActivityInfo activity : activities) {
                shadowPm.addOrUpdateActivity(activity);
            }
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowPm.addIntentFilterForActivity(new ComponentName(info.packageName, activities[0].name), filter);
        }
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + info.packageName));
        context.sendBroadcast(added);
    }
}
