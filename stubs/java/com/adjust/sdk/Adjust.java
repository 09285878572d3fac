/* Stand-in for the Adjust SDK class of this name (stubs/, see README): called members only; sends nothing. */
package com.adjust.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps what the app hands it, so that it can be read back; no attribution or adid is ever received. */
public class Adjust {
    public static AdjustConfig config;
    public static boolean resumed;
    public static boolean enabled = true;
    public static boolean measurementConsent;
    public static boolean firstPackagesSent;
    public static boolean forgotten;
    public static AdjustThirdPartySharing thirdPartySharing;
    public static final Map<String, String> sessionCallbackParameters = new LinkedHashMap<>();
    public static final Map<String, String> sessionPartnerParameters = new LinkedHashMap<>();
    public static final List<AdjustEvent> trackedEvents = new ArrayList<>();

    public static void onCreate(AdjustConfig adjustConfig) { config = adjustConfig; }
    public static void onResume() { resumed = true; }
    public static void onPause() { resumed = false; }
    public static void trackMeasurementConsent(boolean consent) { measurementConsent = consent; }
    public static void sendFirstPackages() { firstPackagesSent = true; }
    /**
     * Always null in this stub, unlike the Adjust SDK, which returns the attribution once its
     * backend has sent one.
     */
    public static AdjustAttribution getAttribution() { return null; }
    public static String getAdid() { return null; }
    public static void setEnabled(boolean isEnabled) { enabled = isEnabled; }
    /**
     * This only sets the flag, so trackEvent still records events afterwards, whereas the Adjust
     * SDK stops tracking once the user is forgotten.
     */
    public static void gdprForgetMe(Context context) { forgotten = true; }
    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) { thirdPartySharing = sharing; }

    public static void trackEvent(AdjustEvent event) {
        if (enabled) {
            trackedEvents.add(event);
        }
    }

    public static void addSessionCallbackParameter(String key, String value) { sessionCallbackParameters.put(key, value); }
    public static void removeSessionCallbackParameter(String key) { sessionCallbackParameters.remove(key); }
    public static void resetSessionCallbackParameters() { sessionCallbackParameters.clear(); }
    public static void addSessionPartnerParameter(String key, String value) { sessionPartnerParameters.put(key, value); }
    public static void removeSessionPartnerParameter(String key) { sessionPartnerParameters.remove(key); }
    public static void resetSessionPartnerParameters() { sessionPartnerParameters.clear(); }
}
