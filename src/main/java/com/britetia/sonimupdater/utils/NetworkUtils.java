/*
 * Answers connectivity questions from the active network that ConnectivityManager reports. On two
 * device models it also keeps a cellular request open for a network with the CBS capability and
 * binds the whole process to that network. isCBSNetworkAvailable calls isConnectedToCBS, which
 * releases any stale callback and calls requestToCBS. That callback sets the static flags when the
 * network becomes available or is lost, and the next isConnectedToCBS call reads them. These flags
 * are shared by every caller in the process; the plain checks return false when the AppUpdater
 * context is absent.
 */
package com.britetia.sonimupdater.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.britetia.sonimupdater.AppUpdater;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Callback registered by requestToCBS. Non-null means a CBS request is still registered, and
     * this is what isConnectedToCBS unregisters before asking again.
     */
    private static ConnectivityManager.NetworkCallback mNetworkCallback = null;
    /**
     * Set true by onAvailable and false by onLost of the CBS callback. Together with
     * mNetworkCallback, it tells isConnectedToCBS that a binding already exists.
     */
    private static boolean isRequestToCBSSuccess = false;
    /**
     * Marks that the CBS network was lost, so the next onAvailable resets this flag instead of
     * logging a fresh connection.
     */
    private static boolean isAfterConnectionLost = false;

    /**
     * Asks for a cellular network with the given capability. When one appears, it binds the whole
     * process to that network and unregisters itself, so each call binds at most once and nothing
     * is undone on loss.
     */
    private static void RequestNetwork(ConnectivityManager connManager, int netcapabilty) {
        LogUtils.LOGD(TAG, "RequestNetwork called ");
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addCapability(netcapabilty);
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        connManager.requestNetwork(requestBuilder.build(), new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                LogUtils.LOGD(TAG, "RequestNetwork called network is availble netcapability is: " + netcapabilty);

                // bindProcessToNetwork exists from API 23; older releases use the static
                // setProcessDefaultNetwork for the same process-wide routing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    connManager.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }
                connManager.unregisterNetworkCallback(this);
            }
        });

    }

    public static boolean isCBSNetworkAvailable() {
        boolean isConnected = false;
        if (AppUpdater.getAppContext() != null) {
            NetworkInfo networkInfo =
                    ((ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // With no active network, the CBS check decides alone. With one, && short-circuits, so
            // the CBS check runs only if that network is neither connected nor connecting; an
            // ordinary live connection yields false without touching the CBS request.
            isConnected = networkInfo == null ? isConnectedToCBS() : !networkInfo.isConnectedOrConnecting() && isConnectedToCBS();

        }
        LogUtils.LOGD(TAG, "isCBSNetworkAvailable returning isConnected :" + isConnected);
        return isConnected;
    }

    private static boolean isConnectedToCBS() {
        // Cleared on every check, so the next onAvailable logs a connection even if a loss came
        // before this check.
        isAfterConnectionLost = false;
        // Only products whose name contains one of these two strings take the CBS path; every
        // other device gets false.
        if (Build.PRODUCT.contains("XP5812") || Build.PRODUCT.contains("XP3812")) {
            // An earlier request succeeded and its callback is still registered, so nothing new is
            // requested.
            if (isRequestToCBSSuccess && mNetworkCallback != null) {
                Log.d(TAG, "isRequestToCBSSuccess : " + isRequestToCBSSuccess);
                return true;
            } else {
                // Releases the old request before requestToCBS makes and stores a new one.
                if (mNetworkCallback != null) {
                    ((ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE))
                            .unregisterNetworkCallback(mNetworkCallback);
                }
                mNetworkCallback = null;
                requestToCBS();
            }
            // Returns true right after the request is issued, before onAvailable has run, so true
            // here means a request is in place, not that a network is bound.
            return true;
        }
        return false;
    }

    public static boolean isMobileDataConnected() {
        boolean isConnected = false;
        if (AppUpdater.getAppContext() != null) {
            NetworkInfo networkInfo =
                    ((ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Any connected active network other than Wi-Fi counts as mobile data here.
            isConnected = networkInfo != null && networkInfo.isConnected() && networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
        }
        return isConnected;
    }

    public static boolean isNetworkAvailable() {
        boolean isConnected = false;
        if (AppUpdater.getAppContext() != null) {
            NetworkInfo networkInfo =
                    ((ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // Unlike the Wi-Fi and mobile checks, a network that is still connecting counts as
            // available.
            isConnected = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnectedOrConnecting();
        }
        return isConnected;
    }

    public static boolean isWiFiConnected() {
        boolean isConnected = false;
        if (AppUpdater.getAppContext() != null) {
            NetworkInfo networkInfo =
                    ((ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            isConnected = networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
        }
        return isConnected;
    }

    public static boolean isWiFiEnabled() {
        // Reports whether the Wi-Fi radio is switched on, whether or not it has a connection.
        return AppUpdater.getAppContext() != null && ((WifiManager) AppUpdater.getAppContext()
                .getApplicationContext().getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
    }

    /**
     * Builds a cellular request that needs NET_CAPABILITY_CBS and stores its callback in
     * mNetworkCallback, so isConnectedToCBS can detect it and later release it. The callback stays
     * registered across losses and reconnections.
     */
    private static void requestToCBS() {
        ConnectivityManager connManager = (ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
        requestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_CBS);
        requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                isRequestToCBSSuccess = true;
                // Binds the process to the CBS network, so its later traffic goes over that
                // network.
                connManager.bindProcessToNetwork(network);
                if (!isAfterConnectionLost) {
                    Log.d("Connected to CBS", String.valueOf(true));
                } else {
                    isAfterConnectionLost = false;
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // Clearing the success flag makes the next isConnectedToCBS unregister this
                // callback and request again.
                isRequestToCBSSuccess = false;
                isAfterConnectionLost = true;
            }
        };
        connManager.requestNetwork(requestBuilder.build(), mNetworkCallback);
    }
}
