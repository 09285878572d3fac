/*
 * Registers for push notifications by asking Firebase for the instance ID token asynchronously and
 * passing it to PushManager with the "gcm" type, and deregisters by deleting that instance ID.
 * Every failure path shown, whether a thrown exception or an unsuccessful task, is sent to Sentry
 * at warning level instead of being propagated.
 */
package com.mz.jix;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;

final class FlavorPushNotificationRegistry implements PushNotificationRegistry {
    @Override
    public void enregister(Context context) {
        try {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // An unsuccessful task carries its own exception, which is reported,
                            // and no token is posted.
                            if (!task.isSuccessful()) {
                                sendToSentry(task.getException(), SentryLevel.WARNING);
                                return;
                            }

                            final InstanceIdResult theResult = task.getResult();
                            // Failures while reading the token or posting it happen inside the
                            // callback, after the outer try has returned, so they need their own
                            // catch.
                            try {
                                final String token = theResult.getToken();
                                Core.logd("FCM: Token result: " + token);
                                PushManager.postRegistration(token, "gcm");
                            } catch (Exception e) {
                                sendToSentry(e, SentryLevel.WARNING);
                            }
                        }
                    });
        } catch (Exception e) {
            sendToSentry(e, SentryLevel.WARNING);
        }
    }

    @Override
    public void deregister(Context context) {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
            sendToSentry(e, SentryLevel.WARNING);
        }
    }

    /**
     * Logs the exception locally, then builds a Sentry event from it at the given level.
     */
    private void sendToSentry(Exception exception, SentryLevel level) {
        Core.logd("PushNotificationRegistry exception: " + exception);
        SentryEvent event = new SentryEvent(exception);
        event.setLevel(level);
        Sentry.captureEvent(event);
    }
}
