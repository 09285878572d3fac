package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Before API 26: tells the engine the active connection type on each connectivity broadcast.
 */
class ConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        connectivityChanged(Core.getActiveConnectivityType());
    }

    static void connectivityChanged(String connectionType) {
        Core.logd("connectivity changed: " + connectionType);
        nativeOnConnectivityChanged(connectionType);
    }

    private static native void nativeOnConnectivityChanged(String connectionType);
}
