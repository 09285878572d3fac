/* Stand-in for Amazon Device Messaging (stubs/, see README): called members only; sends nothing. */
package com.amazon.device.messaging;

import android.content.Context;

import java.util.UUID;

/**
 * Issues a registration id for this app instance and keeps it until unregistered.
 */
public class ADM {
    private static String _registrationId;

    public ADM(Context context) {
    }

    public String getRegistrationId() {
        return _registrationId;
    }

    public void startRegister() {
        _registrationId = "adm:" + UUID.randomUUID();
    }

    public void startUnregister() {
        _registrationId = null;
    }
}
