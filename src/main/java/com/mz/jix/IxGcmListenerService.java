package com.mz.jix;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public final class IxGcmListenerService extends GcmListenerService {
    @Override public void onMessageReceived(String from, Bundle data) {
        // Only handle push if the App is not in the foreground
        if (Core.isVisible()) {
            Core.logd("GCM: Ignoring PushNotification since app is currently active");
        } else {
            PushManager.instance().generateNotification(data);
        }
    }
}
