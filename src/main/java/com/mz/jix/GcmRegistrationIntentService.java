/*
 * Performs GCM token registration and removal on an IntentService worker thread, so the blocking
 * token calls stay off the caller's thread. The static enregister and deregister methods pack the
 * app id and a direction flag into an intent and start the service. onHandleIntent reads them back
 * and either posts the new token to PushManager under "gcm" or deletes it.
 */
package com.mz.jix;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public final class GcmRegistrationIntentService extends IntentService {
    private static final String kEnregisterTag = "enregister";
    private static final String kGcmAppIdTag = "gcm_app_id";
    private static final String kPushServiceName = "gcm";

    public static void enregister(Context context, String app_id) {
        Register(context, app_id, true);
    }

    public static void deregister(Context context, String app_id) {
        Register(context, app_id, false);
    }

    private static void Register(Context context, String app_id, boolean enregister) {
        Intent intent = new Intent(context, GcmRegistrationIntentService.class);
        intent.putExtra(kGcmAppIdTag, app_id);
        intent.putExtra(kEnregisterTag, enregister);
        // startService queues the intent, and the service handles queued requests one at a time in
        // arrival order.
        context.startService(intent);
    }

    public GcmRegistrationIntentService() {
        super(GcmRegistrationIntentService.class.getName());
    }

    @Override protected void onHandleIntent(Intent intent) {
        // Both extras are required; an intent lacking either is logged and dropped, so the false
        // default below never stands in for a missing flag.
        if (!intent.hasExtra(kEnregisterTag) || !intent.hasExtra(kGcmAppIdTag)) {
            Core.loge("GCM: " + GcmRegistrationIntentService.class.getName() + " encountered an illegal intent: " + intent.toString());
            return;
        }

        if (intent.getBooleanExtra(kEnregisterTag, false)) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(intent.getStringExtra(kGcmAppIdTag), "GCM");
                // An I/O failure goes to PushManager.registrationFailed; a refusal is only logged.
                PushManager.postRegistration(token, kPushServiceName);
            } catch (IOException e) {
                Core.loge("GCM: Unable to register: " + e);
                PushManager.registrationFailed(e.getMessage());
            } catch (SecurityException e) {
                Core.loge("GCM: Forbidden from enregistering: " + e);
            }
        } else {
            // Deregistration failures are only logged, and PushManager is not told of either
            // outcome.
            try {
                InstanceID instanceID = InstanceID.getInstance(this);
                instanceID.deleteToken(intent.getStringExtra(kGcmAppIdTag), "GCM");
            } catch (IOException e) {
                Core.loge("GCM: Unable to deregister: " + e);
            } catch (SecurityException e) {
                Core.loge("GCM: Forbidden from deregistering: " + e);
            }
        }
    }
}
