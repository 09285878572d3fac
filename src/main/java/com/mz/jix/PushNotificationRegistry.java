package com.mz.jix;

import android.content.Context;

/**
 * A push service's registration: the token or id it issues reaches PushManager.postRegistration.
 */
interface PushNotificationRegistry {
    void enregister(Context context);

    void deregister(Context context);
}
