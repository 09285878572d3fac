/*
 * Application subclass that holds a static instance and the current FragmentActivity, and sets up
 * process-wide services when the app is created. onCreate hooks the push register and unregister
 * notes to PushManager, prepares the default push channel, records whether the manifest asks for
 * fine location, schedules the gadid fetch and loads the native libraries. Native create and the
 * locale and connectivity listeners run only when that load succeeds. The memory and terminate
 * hooks check LibLoader.loaded() before calling their native counterparts, and onTerminate
 * unregisters whichever connectivity listener was set.
 */
package com.mz.jix;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.Device;

public class JixApplication extends Application {
    static final String kOpenUrlNote = "OpenUrlNote";
    static final String kRegisterPush = "RegisterPush";
    static final String kUnregisterPush = "UnregisterPush";

    private static boolean _gpsAccuracyDesired = false;
    private static final String TAG = "[jix]";
    private FragmentActivity _activity = null;

    /**
     * Returns null until onCreate has run.
     */
    public static JixApplication getInstance() { return _instance; }
    public FragmentActivity getActivity() { return _activity; }

    /**
     * Also pushes the activity's current configuration to Device; the activity must be non-null
     * because its resources are read.
     */
    public void setActivity(FragmentActivity activity) {
        _activity = activity;
        Device.setConfiguration(activity.getResources().getConfiguration());
    }

    @Override
    public void onCreate() {
        // Set first, so code called later in onCreate can already reach getInstance.
        _instance = this;

        Core.logd("BuildConfig.STRICT_MODE: false");

        super.onCreate();

        // String resources are looked up by name at runtime. ixVersionName and nameSuffix become
        // part of the native library name loaded below.
        final String applicationId = getString(Core.resId(this, "applicationId", "string"));
        final String versionName = getString(Core.resId(this, "versionName", "string"));
        final String nameSuffix = getString(Core.resId(this, "lib_name_suffix", "string"));
        final String ixVersionName = getString(Core.resId(this, "ixVersionName", "string"));

        String msg = String.format("lifecycle: app on create -> applicationId = %s versionName = %s nameSuffix = %s", applicationId, versionName, nameSuffix);

        Core.logr(msg);

        Core.registerExitObserver();
        // These observers only relay each note to PushManager with this application as context;
        // the note's data is ignored.
        EventManager.instance().registerObserver(kRegisterPush, new EventObserver() {
            @Override
            public void onIxEvent(String ixEventId, Object eventData) {
                PushManager.instance().registerForPush(JixApplication.this);
            }
        });
        EventManager.instance().registerObserver(kUnregisterPush, new EventObserver() {
            @Override
            public void onIxEvent(String ixEventId, Object eventData) {
                PushManager.instance().unregisterForPush(JixApplication.this);
            }
        });
        Core.updateGooglePlayServicesAvailability(this);
        // @note Initialize the default push notification channel
        PushChannelManager.instance().initializeDefaultChannel(getApplicationContext());

        // @note: check whether the manifest requests fine location
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest requests none. In that case, as on
            // lookup failure, the flag stays false.
            if (packageInfo.requestedPermissions != null) {
                for (String p : packageInfo.requestedPermissions) {
                    if (android.Manifest.permission.ACCESS_FINE_LOCATION.equals(p)) {
                        _gpsAccuracyDesired = true;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Core.loge("Unable to check for permissions in the manifest");
        }

        Core.scheduleGadidFetch(this);

        // For ixVersionName "1.2" and nameSuffix "arm", the second library name is
        // "ix.ixengine.1.2.arm".
        LibLoader.load(this, new String[] {"fmod", String.format("ix.%s.%s.%s", "ixengine", ixVersionName, nameSuffix)});
        // Gates every native call and receiver registration, so a failed load leaves the app
        // running without the native side.
        if (LibLoader.loaded()) {
            nativeOnCreate();

            // @note register for locale changes
            final IntentFilter filter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
            registerReceiver(_localeChangedReceiver, filter);

            // API 26 and above use the default network callback, older versions the connectivity
            // broadcast, so only one of the two fields is ever non-null.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                _connectivityCallback = new ConnectivityCallback();
                ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
                connectivityManager.registerDefaultNetworkCallback(_connectivityCallback);
            } else {
                _connectivityReceiver = new ConnectivityReceiver();
                // registerReceiver returns a sticky intent when a matching broadcast was already
                // sent, which is only logged here.
                final Intent intent = registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                Core.logd("_connectivityReceiver has been registered" + (intent != null ? " with sticky intent(s) available" : ""));
            }

            final boolean hasEdge = SamsungEdgeDetect.isSamsungEdgeEnabled();
            Core.logd("hasSamsungEdge: EDGE? " + ((hasEdge) ? "Yah" : "Nah"));

            Core.logd("lifecycle: app: on create done");
        } else {
            Core.logw("skipping native create due to native load failure");
        }
    }

    @Override
    public void onLowMemory() {
        Core.logr(TAG + " low mem");
        super.onLowMemory();
        Core.logw("lifecycle: app: on low memory");

        if (!LibLoader.loaded()) {
            return;
        }

        nativeOnLowMemory();
    }

    @Override
    public void onTrimMemory(final int level) {
        // The level is formatted with the current locale before being passed to native code.
        Core.logr(String.format(Core.getCurrentLocale(), "%s on trim mem %d", TAG, level));
        super.onTrimMemory(level);
        Core.logw("lifecycle: app: on trim memory");

        if (!LibLoader.loaded()) {
            return;
        }

        nativeOnTrimMemory(level);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        Core.logr("lifecycle: app: on terminate");

        // Each listener is null-checked and cleared after unregistering, because onCreate set at
        // most one of them.
        if (_connectivityCallback != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connectivityManager.unregisterNetworkCallback(_connectivityCallback);
            }

            Core.logd("_connectivityCallback has been unregistered");
            _connectivityCallback = null;
        }

        if (_connectivityReceiver != null) {
            unregisterReceiver(_connectivityReceiver);
            Core.logd("_connectivityReceiver has been unregistered");
            _connectivityReceiver = null;
        }

        // The locale receiver was registered only after a successful load, so returning here keeps
        // it from being unregistered without registration.
        if (!LibLoader.loaded()) {
            return;
        }

        // @note unregister locale change receiver; it is registered only after a successful load
        unregisterReceiver(_localeChangedReceiver);

        nativeOnTerminate();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration config) {
        Core.logd("lifecycle: onConfigurationChanged: " + config.toString());
        super.onConfigurationChanged(config);
    }

    /**
     * True only when the manifest requests ACCESS_FINE_LOCATION, as checked in onCreate.
     */
    static boolean gpsAccuracyDesired() { return _gpsAccuracyDesired; }

    /*
	 * native methods
	 */
    private native void nativeOnCreate();
    private native void nativeOnLowMemory();
    private native void nativeOnTrimMemory(final int level);
    private native void nativeOnTerminate();

    /**
     * Created when the class is initialized and registered in onCreate only after a successful
     * native load.
     */
    private static LocaleChangedReceiver _localeChangedReceiver = new LocaleChangedReceiver();
    private static ConnectivityCallback _connectivityCallback = null;
    private static ConnectivityReceiver _connectivityReceiver = null;

    private static JixApplication _instance = null;
}
