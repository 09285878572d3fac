/* Stand-in for Amazon Device Messaging (stubs/, see README): called members only; sends nothing. */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * The app's handler of ADM intents: each message intent goes to onMessage.
 */
public abstract class ADMMessageHandlerBase extends IntentService {
    protected ADMMessageHandlerBase(String name) {
        super(name);
    }

    protected abstract void onMessage(Intent intent);

    protected abstract void onRegistrationError(String error);

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        onMessage(intent);
    }
}
