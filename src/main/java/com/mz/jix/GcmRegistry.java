/*
 * Adapts PushNotificationRegistry to GCM by passing the stored GCM app id to
 * GcmRegistrationIntentService, which does the token work asynchronously.
 */
package com.mz.jix;

import android.content.Context;

public final class GcmRegistry implements PushNotificationRegistry {
    private final String _gcmAppId;

    public GcmRegistry(String gcmAppId) {
        _gcmAppId = gcmAppId;
    }

    @Override public void enregister(Context context) {
        GcmRegistrationIntentService.enregister(context, _gcmAppId);
    }

    @Override public void deregister(Context context) {
        GcmRegistrationIntentService.deregister(context, _gcmAppId);
    }
}
