/* Stand-in for Amazon Device Messaging (stubs/, see README): called members only; sends nothing. */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Issues a registration id for this app instance and keeps it until unregistered. Each result
 * reaches the app's receiver as a REGISTRATION intent, as the device's ADM service sends it.
 */
public class ADM {
    static final String kRegistrationAction = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String kRegistrationIdExtra = "registration_id";
    static final String kUnregisteredExtra = "unregistered";
    static final String kErrorExtra = "error";

    private static String _registrationId;
    private final Context _context;

    public ADM(Context context) {
        _context = context;
    }

    public String getRegistrationId() {
        return _registrationId;
    }

    public void startRegister() {
        _registrationId = "adm:" + UUID.randomUUID();
        send(kRegistrationIdExtra, _registrationId);
    }

    public void startUnregister() {
        send(kUnregisteredExtra, _registrationId);
        _registrationId = null;
    }

    private void send(String extra, String registrationId) {
        String app = _context.getPackageName();
        _context.sendBroadcast(new Intent(kRegistrationAction).addCategory(app).setPackage(app)
                .putExtra(extra, registrationId));
    }
}
