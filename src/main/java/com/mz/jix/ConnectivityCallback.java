package com.mz.jix;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * From API 26: tells the engine the connection type whenever the default network changes.
 */
class ConnectivityCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        ConnectivityReceiver.connectivityChanged(Core.getActiveConnectivityType());
    }

    @Override
    public void onLost(Network network) {
        ConnectivityReceiver.connectivityChanged("unreachable");
    }
}
