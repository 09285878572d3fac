package com.mz.jix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tells the engine the new locale when the user changes it.
 */
class LocaleChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String languageTag = Core.getCurrentLocale().toLanguageTag();
        Core.logr("locale changed: " + languageTag);
        nativeOnLocaleChanged(languageTag);
    }

    private static native void nativeOnLocaleChanged(String languageTag);
}
