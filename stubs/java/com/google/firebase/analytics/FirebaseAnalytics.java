/* Stand-in for Firebase Analytics (stubs/, see README): called members only; sends nothing. */
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    private static FirebaseAnalytics _instance;

    public static FirebaseAnalytics getInstance(Context context) {
        if (_instance == null) {
            _instance = new FirebaseAnalytics();
        }
        return _instance;
    }
}
