/*
 * Wraps the Adjust attribution SDK in static calls. initialize builds a production config with a
 * delayed start, attaches listeners that turn each SDK callback into a named note posted through
 * EventManager with a HashMap payload, and forwards activity resume and pause to the SDK. start
 * then adds session callback parameters decoded from a JSON object string and releases the delayed
 * first packages. trackEvent decodes a JSON event description, drops a revenue or currency that
 * lacks its partner, and hands the resulting AdjustEvent to the SDK. The only state kept here is
 * the app token read at initialize and the public deeplink field.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.AdjustThirdPartySharing;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class JixAdjust {
    /**
     * No method in this class reads or writes it; it is plain public static state.
     */
    public static String deeplink;

    /**
     * Note names that setListeners posts through EventManager; observers must match these exact
     * strings.
     */
    static final String kAdjustAttributionDataAvailable = "AdjustAttributionDataAvailable";
    static final String kAdjustEventTrackingFailed = "AdjustEventTrackingFailed";
    static final String kAdjustEventTrackingSucceeded = "AdjustEventTrackingSucceeded";
    static final String kAdjustSessionTrackingFailed = "AdjustSessionTrackingFailed";
    static final String kAdjustSessionTrackingSucceeded = "AdjustSessionTrackingSucceeded";

    /**
     * Set by initialize from the adjust_app_token string resource; getAppToken returns null before
     * that.
     */
    private static String _appToken;

    /**
     * Only resume and pause are forwarded, which the SDK uses to measure sessions; the other
     * callbacks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityResumed(Activity activity) {
           Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
        @Override
        public void onActivityStarted(Activity activity) {}
        @Override
        public void onActivityStopped(Activity activity) {}
        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
        @Override
        public void onActivityDestroyed(Activity activity) {}
    }

    /**
     * Listeners are attached before Adjust.onCreate because the config is handed to the SDK there.
     * Lifecycle callbacks are registered last, so an activity already resumed before this call
     * sends no onResume.
     */
    public static void initialize(Application app) {
        _appToken = app.getString(R.string.adjust_app_token);
        LogLevel log = LogLevel.SUPRESS;
        // The final true allows a suppress log level, which the SUPRESS level set below needs to
        // take effect.
        AdjustConfig config = new AdjustConfig(app, _appToken, AdjustConfig.ENVIRONMENT_PRODUCTION, true);
        // The first packages are held for up to 10 seconds; start or sendFirstPackages releases
        // them earlier.
        config.setDelayStart(10);
        config.setLogLevel(log);
        setListeners(config);
        Adjust.onCreate(config);
        Adjust.trackMeasurementConsent(true);
        app.registerActivityLifecycleCallbacks(new JixAdjust.AdjustLifecycleCallbacks());
    }

    /**
     * sessionData must be JSON object text; {"userId":"42"} adds the session callback parameter
     * userId=42. If parsing fails, the error is logged and no parameters are added. The first
     * packages are still released below.
     */
    public static void start(String sessionData) {
        try {
            JSONObject sessionParameters = new JSONObject(sessionData);

            Iterator<String> keys = sessionParameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    Adjust.addSessionCallbackParameter(key, sessionParameters.getString(key));
                } catch (ClassCastException e) {
                    Core.loge(String.format("Failed casting sessionData value to string: '%s'", e.getMessage()));
                }
            }
        } catch (JSONException e) {
            Core.loge(String.format("Failed to decode sessionData: %s \"%s\"", e.getMessage(), sessionData));
        }
        // Released in every case, so malformed sessionData never leaves the start waiting out the
        // full delay.
        Adjust.sendFirstPackages();
    }

    /**
     * Releases the delayed first packages without adding any session parameters.
     */
    public static void sendFirstPackages() {
        Adjust.sendFirstPackages();
    }

    public static String getAppToken() { return _appToken; }

    /**
     * Returns an empty string while the SDK has no attribution, otherwise the JSON object text
     * built by toJson.
     */
    public static String getAttribution() {
        AdjustAttribution at = Adjust.getAttribution();
        return at == null ? "" : toJson(at);
    }

    public static String getAdid() {
        return Adjust.getAdid();
    }

    public static void setEnabled(boolean isEnabled) {
        Adjust.setEnabled(isEnabled);
    }

    public static void gdprForgetMe() {
        // requireNonNull throws NullPointerException when Core.getActivity() returns null, so this
        // call needs a current activity.
        Adjust.gdprForgetMe(Objects.requireNonNull(Core.getActivity()).getApplicationContext());
    }

    public static void trackThirdPartySharing(boolean isEnabled) {
        Adjust.trackThirdPartySharing(new AdjustThirdPartySharing(isEnabled));
    }

    /**
     * The missing-value defaults drive every check: optString gives "" and optDouble gives NaN
     * when a key is absent. {"eventToken":"t","revenue":1.5,"currency":"EUR"} sets revenue 1.5
     * EUR. {"eventToken":"t","revenue":1.5} logs an error and tracks the event without revenue.
     */
    public static void trackEvent(String eventData) {
        try {
            JSONObject json = new JSONObject(eventData);
            String eventToken = json.optString("eventToken");
            double revenue = json.optDouble("revenue");
            String currency = json.optString("currency");
            String transactionId = json.optString("transactionId");
            String callbackId = json.optString("callbackId");
            JSONObject callbackParameters = json.optJSONObject("callbackParameters");
            JSONObject partnerParameters = json.optJSONObject("partnerParameters");

            // Without a token no AdjustEvent can be built, so nothing is sent.
            if (eventToken.isEmpty()) {
                Core.loge(String.format("sendAdjustEvent json error: missing 'eventToken' -- EVENT IGNORED. %s", eventData));
                return;
            }

            // Order matters: this check clears currency first, so the next check sees revenue as
            // NaN and skips. After both checks, revenue and currency are either both set or both
            // unset.
            if (!currency.isEmpty() && Double.isNaN(revenue)) {
                Core.loge(String.format("sendAdjustEvent json error: 'currency' requires 'revenue' -- currency IGNORED. %s", eventData));
                currency = "";
            }

            if (!Double.isNaN(revenue) && currency.isEmpty()) {
                Core.loge(String.format("sendAdjustEvent json error: 'revenue' requires 'currency' -- revenue IGNORED. %s", eventData));
                revenue = Double.NaN;
            }

            AdjustEvent event = new AdjustEvent(eventToken);

            // Both values are guaranteed present here, so revenue is only ever set as a pair.
            if (!currency.isEmpty() && !Double.isNaN(revenue)) {
                event.setRevenue(revenue, currency);
            }

            if (!transactionId.isEmpty()) {
                event.setOrderId(transactionId);
            }

            if (!callbackId.isEmpty()) {
                event.setCallbackId(callbackId);
            }

            // One try covers both loops. A failure on any value stops the remaining copying,
            // including every partner parameter if it fails in the callback loop. The event is
            // still tracked below.
            try {
                if (callbackParameters != null) {
                    Iterator<String> keys = callbackParameters.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        event.addCallbackParameter(key, callbackParameters.getString(key));
                    }
                }

                if (partnerParameters != null) {
                    Iterator<String> keys = partnerParameters.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        event.addPartnerParameter(key, partnerParameters.getString(key));
                    }
                }
            } catch (ClassCastException e) {
                Core.loge(String.format("sendAdjustEvent json error: Parameter values must be strings. %s \"%s\"", e.getMessage(), eventData));
            }

            // Reached even when parameter copying stopped partway, so such an event is sent with
            // only the parameters added before the failure.
            Adjust.trackEvent(event);
        } catch (JSONException e) {
            Core.loge(String.format("sendAdjustEvent json parse error: %s \"%s\"", e.getMessage(), eventData));
        }
    }

    public static void addSessionCallbackParameter(String key, String value) {
        Adjust.addSessionCallbackParameter(key, value);
    }

    public static void removeSessionCallbackParameter(String key) {
        Adjust.removeSessionCallbackParameter(key);
    }

    public static void resetSessionCallbackParameters() {
        Adjust.resetSessionCallbackParameters();
    }

    public static void addSessionPartnerParameter(String key, String value) {
        Adjust.addSessionPartnerParameter(key, value);
    }

    public static void removeSessionPartnerParameter(String key) {
        Adjust.removeSessionPartnerParameter(key);
    }

    public static void resetSessionPartnerParameters() {
        Adjust.resetSessionPartnerParameters();
    }

    /**
     * org.json drops a key whose put value is null, so null attribution fields are left out of the
     * output. costAmount is written as a string, e.g. 0.25 becomes "0.25". On JSONException, the
     * fields put so far are still returned.
     */
    public static String toJson(AdjustAttribution at) {
        JSONObject json = new JSONObject();

        try {
            json.put("trackerToken", at.trackerToken);
            json.put("trackerName", at.trackerName);
            json.put("network", at.network);
            json.put("campaign", at.campaign);
            json.put("adgroup", at.adgroup);
            json.put("creative", at.creative);
            json.put("clickLabel", at.clickLabel);
            json.put("adid", at.adid);
            json.put("costType", at.costType);
            json.put("costAmount", at.costAmount == null ? null : at.costAmount.toString());
            json.put("costCurrency", at.costCurrency);
        } catch (JSONException e) {
            Core.loge("Adjust SDK Attribution: JSONException: " + e.getMessage());
        }

        return json.toString();
    }

    /**
     * Each listener copies the callback's fields into a new HashMap and posts it under one k name.
     * jsonResponse is passed on as its string form, or null. Failure notes add willRetry. Event
     * notes add eventToken and callbackId, which session notes lack.
     */
    private static void setListeners(AdjustConfig config) {
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("attributionData", toJson(attribution));
                EventManager.instance().postIxNote(kAdjustAttributionDataAvailable, info);
            }
        });

        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess e) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("message", e.message);
                info.put("timestamp", e.timestamp);
                info.put("adid", e.adid);
                info.put("jsonResponse", e.jsonResponse == null ? null : e.jsonResponse.toString());
                info.put("eventToken", e.eventToken);
                info.put("callbackId", e.callbackId);

                EventManager.instance().postIxNote(kAdjustEventTrackingSucceeded, info);
            }
        });

        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure e) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("message", e.message);
                info.put("timestamp", e.timestamp);
                info.put("adid", e.adid);
                info.put("jsonResponse", e.jsonResponse == null ? null : e.jsonResponse.toString());
                info.put("eventToken", e.eventToken);
                info.put("callbackId", e.callbackId);
                info.put("willRetry", e.willRetry);

                EventManager.instance().postIxNote(kAdjustEventTrackingFailed, info);
            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess s) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("message", s.message);
                info.put("timestamp", s.timestamp);
                info.put("adid", s.adid);
                info.put("jsonResponse", s.jsonResponse == null ? null : s.jsonResponse.toString());

                EventManager.instance().postIxNote(kAdjustSessionTrackingSucceeded, info);
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure s) {
                HashMap<String, Object> info = new HashMap<>();
                info.put("message", s.message);
                info.put("timestamp", s.timestamp);
                info.put("adid", s.adid);
                info.put("jsonResponse", s.jsonResponse == null ? null : s.jsonResponse.toString());
                info.put("willRetry", s.willRetry);

                EventManager.instance().postIxNote(kAdjustSessionTrackingFailed, info);
            }
        });
    }
}
