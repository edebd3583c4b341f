/*
 * Connects an app to the system service "spccsystemservice" through one process-wide instance and
 * hands out wrapper objects built on that service interface. On creation it looks the binder up,
 * registers the app's package name with a Binder token, and registers a receiver for the
 * connection-state broadcast. A broadcast that reports connected triggers a fresh lookup. Each
 * broadcast, and each get call with a non-null listener, passes the state to the current listener.
 * The connected flag is static and shared by all callers, and getSpccService returns null until an
 * interface has been obtained.
 */
package com.britetia.spcclib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.ServiceManager;
import android.util.Log;

import spcc.system.service.aidl.ISpccSystemService;

import com.britetia.spcclib.control.ControlManager;
import com.britetia.spcclib.control.ControlSettings;
import com.britetia.spcclib.network.NetworkStateMonitor;
import com.britetia.spcclib.network.NetworkSettings;
import com.britetia.spcclib.network.NetworkController;
import com.britetia.spcclib.profile.ProfileCache;
import com.britetia.spcclib.profile.ProfileController;
import com.britetia.spcclib.notify.NotificationController;
import com.britetia.spcclib.scout.app.ScoutAppManager;
import com.britetia.spcclib.scout.sim.ScoutSimManager;
import com.britetia.spcclib.scout.wifi.ScoutWifiManager;
import com.britetia.spcclib.scout.power.ScoutPowerManager;
import com.britetia.spcclib.scout.network.ScoutNetworkManager;
import com.britetia.spcclib.scout.device.ScoutDeviceManager;
import com.britetia.spcclib.scout.system.ScoutSystemManager;
import com.britetia.spcclib.security.SecurityController;
import com.britetia.spcclib.settings.SettingsController;
import com.britetia.spcclib.system.SystemController;

public class SPCCServiceProvider {

    private static final String SPCC_SERVICE = "spccsystemservice";
    private static final String TAG = "SPCC_LIB";

    /**
     * Set by the constructor and replaced by any get overload called with a non-null listener. It
     * is called from the receiver and also from the background thread started by notifyListener.
     */
    private ISPCCServiceConnectionListener listener = null;
    /**
     * Created by the first get call; later calls return it and ignore their context argument, so
     * the first context is the one kept.
     */
    private static SPCCServiceProvider me;
    /**
     * Static, so every accessor reads the same flag.
     */
    private static boolean isSvrConnected;

    /**
     * Overwritten by each lookup; it keeps its old value if the lookup throws before the
     * assignment.
     */
    private ISpccSystemService mServiceInterface;
    private final Context mContext;
    /**
     * The same token is sent with the package name on every registerClient call, including
     * re-registrations after a broadcast.
     */
    private final Binder mBinder = new Binder();
    private final String SPCC_SERVICE_V3_PKG_NAME = "com.britetia.spcc";

    private final IntentFilter intentFilter = new IntentFilter(
            "spcc_system_service_connection_state");
    private final BroadcastReceiver svrConnectioReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }

            // A missing "state" extra defaults to true, so such a broadcast counts as connected
            // and triggers a new lookup.
            isSvrConnected = intent.getBooleanExtra("state", true);
            if (isSvrConnected) {
                initSPCCService();
            }
            // The listener is told about disconnection too, receiving false.
            if (listener != null) {
                listener.onServiceConnectionResult(isSvrConnected);
            }
        }
    };

    /**
     * The lookup path depends on the SDK level. registerClient runs only when the interface is
     * non-null, and the flag is then set from whether an interface was obtained. Any exception is
     * printed and leaves the flag unchanged. For example, if registerClient throws,
     * mServiceInterface is already non-null but isSvrConnected keeps its previous value.
     */
    private void initSPCCService() {
        try {
            Log.d(TAG, "Build.VERSION.SDK_INT is " + Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                mServiceInterface = ISpccSystemService.Stub.asInterface(ServiceManager.getService(SPCC_SERVICE));
            } else {
                // If getSystemService returns an object that is not an IBinder, the cast throws,
                // and the catch below swallows it.
                mServiceInterface = ISpccSystemService.Stub.asInterface((IBinder) mContext.getSystemService(SPCC_SERVICE));
            }
            if (mServiceInterface != null) {
                mServiceInterface.registerClient(mBinder, mContext.getPackageName());
            }
            isSvrConnected = mServiceInterface != null;
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * True when the package manager knows the package, false on NameNotFoundException; flag 0 asks
     * for no extra package details.
     */
    private boolean isSPCCV3IsInstalled() {

        try {
            mContext.getPackageManager().getPackageInfo(SPCC_SERVICE_V3_PKG_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The callback runs on a new thread, so get returns before the listener is called; the thread
     * reads the listener field when it runs, not when it is started.
     */
    private void notifyListener(final boolean isConnected) {
        new Thread(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onServiceConnectionResult(isConnected);
                }
            }
        }).start();
    }

    // Maps a numeric service id to the client wrapper for that service.
    public Object getSpccService(int service) {
        // Whatever the id, the result is null before any successful lookup. Only the interface is
        // checked, not isSvrConnected, so after a disconnected broadcast wrappers are still built
        // on the last interface obtained.
        if (mServiceInterface == null) {
            return null;
        }

        // Every call builds a new wrapper. Ids 1 to 18 are mapped and any other id gives null; for
        // example, id 7 returns a fresh ProfileCache.
        switch (service) {
            case 1:
                return new NetworkStateMonitor(mServiceInterface);
            case 2:
                return new ControlSettings(mServiceInterface,
                        mContext);
            case 3:
                return new SettingsController(mServiceInterface, mContext);
            case 4:
                return new ControlManager(mServiceInterface, mContext);
            case 5:
                return new NetworkSettings(mServiceInterface);
            case 6:
                return new NetworkController(mServiceInterface, mContext);
            case 7:
                return new ProfileCache(mServiceInterface, mContext);
            case 8:
                return new SystemController(mServiceInterface);
            case 9:
                return new SecurityController(mServiceInterface, mContext);
            case 10:
                return new ScoutAppManager(mServiceInterface, mContext);
            case 11:
                return new ScoutSimManager(mServiceInterface, mContext);
            case 12:
                return new ScoutWifiManager(mServiceInterface, mContext);
            case 13:
                return new ScoutDeviceManager(mServiceInterface, mContext);
            case 14:
                return new ScoutNetworkManager(mServiceInterface, mContext);
            case 15:
                return new ScoutPowerManager(mServiceInterface, mContext);
            case 16:
                return new ScoutSystemManager(mServiceInterface,
                        mContext);
            case 17:
                return new NotificationController(mServiceInterface, mContext);
            case 18:
                return new ProfileController(mServiceInterface, mContext);
            default:
                return null;
        }
    }

    public boolean isServiceConnected() {
        return isSvrConnected;
    }

    /**
     * A second call makes unregisterReceiver throw IllegalArgumentException, which is only logged.
     * The static instance is not cleared, so a later get returns this instance without its
     * receiver.
     */
    public void close() {
        try {
            mContext.unregisterReceiver(svrConnectioReceiver);
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "close: receiver not registered");
        }
    }

    /**
     * Registers the receiver whether or not the first bind succeeded, so a service that comes up
     * later is bound when it announces itself.
     */
    private SPCCServiceProvider(Context mContext, ISPCCServiceConnectionListener mListener) {
        super();
        this.mContext = mContext;
        // The constructor never calls the listener; it is notified only by a broadcast or by a get
        // overload.
        this.listener = mListener;
        Log.v("SPCC_Lib", "Loaded SPCC Lib. VersionName:" + VersionInfo.version);
        initSPCCService();
        this.mContext.registerReceiver(this.svrConnectioReceiver, this.intentFilter);
    }

    /**
     * This overload never notifies anyone and leaves an existing listener in place.
     */
    public static SPCCServiceProvider get(Context context) {
        if (me == null) {
            me = new SPCCServiceProvider(context, null);
        }
        return me;
    }

    public static SPCCServiceProvider get(Context context,
                                          ISPCCServiceConnectionListener listener) {
        // When the instance already exists, the context argument is ignored.
        if (me == null) {
            me = new SPCCServiceProvider(context, listener);
        }
        // Replaces any earlier listener and reports the actual connection state.
        if (listener != null) {
            me.listener = listener;
            me.notifyListener(isSvrConnected);
        }
        return me;
    }

    /**
     * The varargs form exists only to tell this constructor apart; like the other one, it
     * registers the receiver even when the first bind failed.
     */
    private SPCCServiceProvider(Context mContext,
                                ISPCCServiceConnectionListener mListener, boolean... isDefaultRoleActive) {
        super();
        this.mContext = mContext;
        this.listener = mListener;
        Log.v("SPCC_Lib", "Loaded SPCC Lib. VersionName:" + VersionInfo.version);
        initSPCCService();
        this.mContext.registerReceiver(this.svrConnectioReceiver, this.intentFilter);
    }

    public static SPCCServiceProvider get(Context context,
                                          ISPCCServiceConnectionListener listener,
                                          boolean... isDefaultRoleActive) {
        if (me == null) {
            // The caller's isDefaultRoleActive values are not passed on; null is passed as the
            // array, which picks the varargs constructor, and that constructor never reads it.
            me = new SPCCServiceProvider(context, listener, null);
        }
        if (listener != null) {
            me.listener = listener;
            // Like the two-argument get, this reports the actual connection flag.
            me.notifyListener(isSvrConnected);
        }
        return me;
    }

}
