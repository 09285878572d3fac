/* Stand-in for the AppLovin ad SDK (stubs/, see README): called members only; shows no ad and sends nothing. */
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk _instance;

    public static AppLovinSdk getInstance(Context context) {
        if (_instance == null) {
            _instance = new AppLovinSdk();
        }
        return _instance;
    }

    public void setMediationProvider(String mediationProvider) { }

    public static void initializeSdk(Context context, SdkInitializationListener listener) {
        listener.onSdkInitialized(new AppLovinSdkConfiguration());
    }
}
