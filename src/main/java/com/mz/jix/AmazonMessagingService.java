/*
 * Acts as the ADM message handler. Registration results are passed to PushManager under the
 * service name "adm". Push messages that arrive while the app is not visible become a
 * notification, and its text is also added to the hero widget list.
 */
package com.mz.jix;

import android.content.Intent;
import android.net.Uri;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;

// AmazonMessagingService receives push notifications from Amazon ADM
// and forwards them to PushManager.
@SuppressWarnings("unused")
public class AmazonMessagingService extends ADMMessageHandlerBase {
    public AmazonMessagingService() {
        super( AmazonMessagingService.class.getName() );
    }

    public static class Receiver extends ADMMessageReceiver {
        // Registers the message handler on the ADMMessageReceiver.
        public Receiver() {
            super( AmazonMessagingService.class );
        }
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        Core.logd("AmazonMessagingService: REGISTERED, id = " + newRegistrationId);
        // The "adm" tag distinguishes this id from the "gcm" ids that GcmRegistrationIntentService
        // posts.
        PushManager.postRegistration(newRegistrationId, kPushServiceName);
    }

    @Override
    protected void onUnregistered(final String registrationId) {
        Core.logd("AmazonMessagingService: UNREGISTERED, id = " + registrationId);
    }

    @Override
    protected void onRegistrationError(final String error) {
        Core.logd("AmazonMessagingServer: REGISTRATION ERROR: " + error);
        PushManager.registrationFailed(error);
    }

    @Override
    protected void onMessage(final Intent intent) {
        // Only handle push if the App is not in the foreground
        if (!Core.isVisible()) {
            Core.logd("AmazonMessagingService: Generating PushNotification");
            String message = PushManager.instance().generateNotification(intent.getExtras());

            // init returns early once a home manager exists, so calling it on every message is
            // cheap. The message text becomes the primary line, with no secondary text and no
            // icon.
            AmazonHeroWidgetManager.getInstance().init(Core.getApp());
            AmazonHeroWidgetManager.getInstance().addItem(message, "", Uri.EMPTY);
        } else {
            Core.logd("AmazonMessagingService: Ignoring PushNotification request");
        }
    }

    public static final String kPushServiceName = "adm";
}
