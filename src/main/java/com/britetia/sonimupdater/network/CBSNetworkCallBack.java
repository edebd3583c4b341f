/*
 * Binds the whole process to each network that becomes available and shows a short toast when a
 * network is lost.
 */
package com.britetia.sonimupdater.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.widget.Toast;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;

public class CBSNetworkCallBack extends ConnectivityManager.NetworkCallback {


    @Override
    public void onAvailable(Network network) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager cm = (ConnectivityManager) AppUpdater.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // Once bound, new sockets in this process use this network until another bind, so each
            // later onAvailable call replaces the binding.
            cm.bindProcessToNetwork(network); //If this application has wifi and mobile(4G) network, force to use network
        }
        super.onAvailable(network);
    }

    @Override
    public void onLost(Network network) {
        Toast.makeText(AppUpdater.getAppContext(), AppUpdater.getAppContext().getString(R.string.network_disconnected), Toast.LENGTH_SHORT).show();
    }
}
