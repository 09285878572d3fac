/* Stand-in for Amazon Device Messaging (stubs/, see README): called members only; sends nothing. */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

/**
 * The app's handler of ADM intents: a registration intent goes to onRegistered, onUnregistered
 * or onRegistrationError, each message intent to onMessage.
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
        if (!ADM.kRegistrationAction.equals(intent.getAction())) {
            onMessage(intent);
        } else if (intent.hasExtra(ADM.kErrorExtra)) {
            onRegistrationError(intent.getStringExtra(ADM.kErrorExtra));
        } else if (intent.hasExtra(ADM.kUnregisteredExtra)) {
            onUnregistered(intent.getStringExtra(ADM.kUnregisteredExtra));
        } else {
            onRegistered(intent.getStringExtra(ADM.kRegistrationIdExtra));
        }
    }
}
