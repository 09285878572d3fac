/*
 * Registers and deregisters the app with Amazon Device Messaging when its classes are present, and
 * otherwise only logs. The constructor decides availability once. Both registry methods check that
 * flag before they touch the ADM object, and registration ids reach PushManager through
 * AmazonMessagingService.onRegistered.
 */
package com.mz.jix;

import android.content.Context;

import com.amazon.device.messaging.ADM;

public final class AdmRegistry implements PushNotificationRegistry {
    private ADM _adm = null;
    private boolean _admAvailable = false;

    public AdmRegistry() {
        try {
            // Probing by name lets the app run on devices without the ADM library; there _adm
            // stays null and _admAvailable stays false.
            Class.forName("com.amazon.device.messaging.ADM");
            _admAvailable = true;
        } catch( ClassNotFoundException e ) {
            Core.loge("ADM: Class not found exception");
        }

        // ADM class is available, lets initialize the ADM runtime system. This
        // can only be safely done after checking the existence of this class
        // by the call to Class.forName above.
        if (_admAvailable) {
            Core.logr("ADM: Initializing ADM");
            _adm = new ADM( Core.getApp() );
        }
    }

    @Override
    public void enregister(Context context) {
        Core.logr("ADM: Registering for Push.");
        if (!_admAvailable)
            Core.loge("ADM: registerForPush, ADM UNAVAILABLE");
        else {
            String regId = _adm.getRegistrationId();
            Core.logr("ADM: registerForPush existing regId = " + regId);
            // A null id means no registration exists yet, so one is started and its outcome
            // arrives later through the message handler. An existing id is forwarded directly
            // through the same onRegistered path, so PushManager receives it either way.
            if (regId == null) {
                Core.logr("ADM: registerForPush requesting startRegister()");
                _adm.startRegister();
            } else {
                Core.logr("ADM: registerForPush already registered");
                AmazonMessagingService ams = new AmazonMessagingService();
                ams.onRegistered(regId);
            }
        }
    }

    @Override
    public void deregister(Context context) {
        if (!_admAvailable)
            Core.loge("ADM: unregisterForPush, ADM UNAVAILABLE");
        else {
            Core.logr("ADM: unregisterForPush requesting startUnregister()");
            _adm.startUnregister();
        }
    }
}
