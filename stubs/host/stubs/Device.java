package stubs;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part in a run under Robolectric, for the start and the tests: the device state a
 * phone gives the app (a battery level, an active Wi-Fi network, a network operator), its system
 * service and key store stand-ins, and the main looper kept going while the app works.
 */
public final class Device {
    public static final String IMEI = "356938035643809";

    private Device() {
    }

    public static void setUp(Context app) {
        // Android's VM name, by which Retrofit hands its callbacks to the main thread as on a phone.
        System.setProperty("java.vm.name", "Dalvik");
        AndroidKeyStoreProvider.install();
        PhoneSystemService.register(IMEI);
        // Battery is fixed at 80 of 100, unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperator("310260");
    }

    /** Runs the main looper, in step with the real clock, until done() or the timeout. */
    public static void runUntil(BooleanSupplier done, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in " + timeoutMillis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
