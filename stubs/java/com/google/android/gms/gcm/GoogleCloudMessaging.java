/* Stand-in for Google Cloud Messaging (stubs/, see README): called members only; sends nothing. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    private static final GoogleCloudMessaging _instance = new GoogleCloudMessaging();

    public static GoogleCloudMessaging getInstance(Context context) {
        return _instance;
    }

    /**
     * The intent's "message_type" extra; a plain message has none and is "gcm".
     */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? "gcm" : type;
    }
}
