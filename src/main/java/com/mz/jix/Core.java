/*
 * Static helpers connect a native engine to Android services. They cover thread-tagged logging,
 * package and resource lookups, window and power flags, thermal status forwarded to a native
 * callback, and locale-aware formatting. They also cover device queries for ABIs, memory, storage
 * and network, asset listing read straight from the APK zip, and a background fetch of the
 * advertising id. Most calls reach the current activity through the JixApplication singleton and
 * return early or fall back to defaults when there is none. Process-wide state lives in static
 * fields: visibility, Play Services availability, the number formatter, and the advertising-id
 * results in GadIdInfo. setNumberFormatterLocale must run before localizeNumber, and
 * updateGooglePlayServicesAvailability before a fetch so an empty id is explained correctly.
 */
package com.mz.jix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.mz.jix.web.WebView;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Every member is static, so its fields act as state shared by all callers in the process.
 */
public class Core {

    /**
     * Event name that registerExitObserver listens on; whoever posts the exit request through
     * EventManager must use this same string.
     */
    private static final String kExitRequest = "CoreExitRequest";
    private static final String kGadIdFetchNote = "AndroidAdId";
    /**
     * Stored in place of the advertising id when the fetch fails, so getAdId returns something
     * like "Error_IOException" instead of an id.
     */
    private static final String GADID_ERROR_PREFIX = "Error_";

    /**
     * Compared with equals against Build.MANUFACTURER, so the match is exact and case-sensitive.
     */
    private static final String MANUFACTURER_AMAZON = "Amazon";

    public static final String TAG = "jix";

    /**
     * Holds only the loader reference; the fetched id and tracking flag are static fields of
     * GadIdInfo, and deliverResult swaps this object for the loader's result.
     */
    private static GadIdInfo _gadIdInfo = new GadIdInfo();

    

    /**
     * Set true by resumed and false by paused, and read back by isVisible.
     */
    private static boolean _visible;

    /**
     * Stays null until setNumberFormatterLocale runs, and localizeNumber dereferences it without a
     * check.
     */
    private static NumberFormat _numberFormatter = null;

    /**
     * Only stored and reported here, through setIxMainThreadLoaded and isIxMainThreadLoaded.
     */
    private static boolean _loadedIxThread = false;

    /**
     * Starts as SERVICE_MISSING, so an id fetch that ends empty before
     * updateGooglePlayServicesAvailability has run reports Play Services as missing.
     */
    private static int _googlePlayServicesAvailability = ConnectionResult.SERVICE_MISSING;

    /**
     * Created once on first use on API 29+ and reused, so removeThermalStatusListener gets the
     * same instance that was added.
     */
    private static ThermalListener _thermalListener;

    /**
     * @param eventId thermal event id passed on to native code
     */
    public static void fireThermalEventCallbacks(int eventId) {
        // Hands the id to the native implementation, which must already be linked in the process
        // or the call throws UnsatisfiedLinkError.
        Core.nativeFireThermalEventCallbacks(eventId);
    }

    /**
     * The body is empty, so every logd call in this class emits nothing, though callers still
     * build their message strings.
     */
    public static void logd(String message) {
        // Debug logging is disabled
    }

    public static void logr(String message) {
        // The thread suffix lets interleaved log lines from different threads be told apart.
        Log.i(TAG, message + threadLogInfo());
    }

    public static void loge(String message) {
        Log.e(TAG, "Error: " + message + threadLogInfo());
    }

    public static void logw(String message) {
        Log.w(TAG, "Warning: " + message + threadLogInfo());
    }

    public static void forceLogging(String tag, String message) {
        // Uses the caller's tag and the kernel thread id from Process.myTid, unlike the other
        // helpers, which use TAG and the Java thread id.
        String decoratedMessage = "SUBM_DEBUG: " + message + "[tid=" + android.os.Process.myTid() + "]";
        Log.i(tag, decoratedMessage);
    }

    static boolean expectsGooglePlayServices() {
        // Any manufacturer other than exactly "Amazon" is assumed to ship Play Services.
        return !Build.MANUFACTURER.equals(MANUFACTURER_AMAZON);
    }

    static void updateGooglePlayServicesAvailability(Context context) {
        // Stores a ConnectionResult code such as SUCCESS or SERVICE_MISSING, which retrieveGadid
        // later turns into an error string.
        _googlePlayServicesAvailability =
                GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    static int getGooglePlayServicesAvailability() {
        return _googlePlayServicesAvailability;
    }

    public static void registerExitObserver() {
        logd("Core: registerExitObserver");
        // ExitRequestObserver, on receiving kExitRequest, finishes the activity and then ends the
        // process.
        EventManager.instance().registerObserver(kExitRequest, new ExitRequestObserver());
    }

    public static void setActivity(FragmentActivity activity) {
        logd("Core: set activity: " + activity.getComponentName());
        // Unlike getActivity, this assumes the application instance already exists.
        JixApplication.getInstance().setActivity(activity);
    }

    public static FragmentActivity getActivity() {
        // The application singleton can be null early in startup, so callers of getActivity must
        // handle null.
        if (JixApplication.getInstance() != null) {
            return JixApplication.getInstance().getActivity();
        }
        return null;
    }

    public static Application getApp() {
        return JixApplication.getInstance();
    }

    public static void forceUIThreadException() {
        // Posted to the UI thread so the exception is raised there; if there is no activity,
        // runOnUiThread drops the runnable and nothing is thrown.
        runOnUiThread(() -> {
            // Generate NPE to test
            Integer nullPointer = null;
            nullPointer.hashCode();
        });
    }

    public static void forceUIThreadJavaReporter() {
        runOnUiThread(() -> {
            // Sends a synthetic exception to Sentry from the UI thread without crashing the app.
            Sentry.captureException(new RuntimeException("forceUIThreadJavaReporter()"));
        });
    }

    public static boolean runOnUiThread(Runnable runnable) {
        FragmentActivity activity = JixApplication.getInstance().getActivity();
        // With no activity the runnable is discarded, and only the false return tells the caller
        // the work never ran.
        if (activity == null) {
            String message = "activity is null in runOnUiThread";
            Log.e(TAG, message);
            return false;
        }
        activity.runOnUiThread(runnable);
        return true;
    }

    static void exit() {
        Core.logr("core exit");
        // Ends the process with status 0, so nothing after this call runs.
        System.exit(0);
    }

    /**
     *     Logging threads
     */

    static String threadLogInfo() {
        // Thread.getId is the Java thread id, not the kernel tid that forceLogging prints.
        Thread thread = Thread.currentThread();
        @SuppressLint("DefaultLocale")
        String threadInfo = String.format(getCurrentLocale(), " [thread id = %d]", thread.getId());
        return threadInfo;
    }

    /**
     *     Application information
     */

    public static String appClassName() {
        return getApp().getApplicationInfo().className;
    }

    public static String appPackageName() {
        return getApp().getPackageName();
    }

    static int appResId(String resIdName, String defTypeName) {
        // Looks the name up in the application's own package.
        return resId(getApp(), resIdName, defTypeName, appPackageName());
    }

    @Nullable
    public static String appResString(String resIdName){
        int resId = appResId(resIdName, "string");
        // A result of 0 means not found, either because getIdentifier matched nothing or because
        // the lookup threw, and maps to null.
        if (resId <= 0) return null;
        return getApp().getString(resId);
    }

    static int resId(Context context, String resName, String subjectClass) {
        return resId(context, resName, subjectClass, context.getPackageName());
    }

    private static int resId(Context context, String resName, String resourceType, String pkgName) {
        int resId;

        try {
            // getIdentifier returns 0 when there is no match, and exceptions are also turned into
            // 0, so callers only need to test for 0.
            resId = context.getResources().getIdentifier(resName, resourceType, pkgName);
        } catch (Exception e) {
            loge(
                    "Failed to get res id for name=" + resName + ", res name=" + resourceType +
                            ", in pkg = " + pkgName
            );
            e.printStackTrace();
            resId = 0;
        }
        return resId;
    }

    @Nullable
    public static Drawable appIcon() {
        PackageManager packageManager = getApp().getPackageManager();

        Drawable icon = null;
        try {
            // On failure, such as the package not being found, the error is logged and null is
            // returned.
            icon = packageManager.getApplicationIcon(appPackageName());
        } catch (Exception e) {
            loge("Core: failed to obtain app icon");
            e.printStackTrace();
        }

        return icon;
    }

    public static String appVersion() {
        try {
            PackageManager packageManager = getApp().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appPackageName(), 0);
            String version = packageInfo.versionName;
            return version;
        } catch (Exception e) {
            loge(Log.getStackTraceString(e));
            return "";
        }
    }

    public static long appVersionCode() {
        PackageInfo packageInfo = getPackageInfo();
        // getPackageInfo returns null after reporting a NameNotFoundException, which maps to
        // version code 0.
        if (packageInfo == null) {
            return 0L;
        }
        // API 28+ reads the 64-bit code; older devices widen the int versionCode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return packageInfo.getLongVersionCode();
        }
        return (long) packageInfo.versionCode;
    }

    private static String appLabel() {
        String appLabel = "";
        try {
            PackageManager packageManager = getApp().getPackageManager();
            // The label comes from the application info of the app's own package; any exception is
            // printed and the empty label is kept.
            appLabel = (String) packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(getApp().getPackageName(), 0)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }

        return appLabel;
    }

    public static boolean isDisplaySleepEnabled() {
        FragmentActivity activity = JixApplication.getInstance().getActivity();
        if (activity == null) {
            // Assume it's enabled if we can't get activity, as it's the default
            return true;
        }
        int flags = JixApplication.getInstance().getActivity().getWindow().getAttributes().flags;
        // Sleep counts as enabled exactly when the keep-screen-on bit is clear in the window
        // flags.
        boolean result = (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        return result;
    }

    static void setDisplaySleepEnabled(boolean enabled) {
        FragmentActivity activity = JixApplication.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        // Window flags must be changed on the UI thread; the activity is fetched again inside the
        // lambda rather than captured.
        runOnUiThread(() -> {
            if (enabled) {
                JixApplication.getInstance().getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                JixApplication.getInstance().getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    static void setSustainedPerformanceMode(boolean enable) {
        FragmentActivity activity = JixApplication.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        runOnUiThread(() -> {
            // Runs on the UI thread after the early null check; the power manager comes from the
            // current activity.
            PowerManager manager = (PowerManager) Core.getActivity().getSystemService(Context.POWER_SERVICE);

            // Toggle sustained performance mode
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Core.logd("Sustained Performance Mode not available ");

            } else if (manager.isSustainedPerformanceModeSupported()) {
                Core.logd("Sustained Performance Mode is available and now " + (enable? "enabled ": "disabled "));
                JixApplication.getInstance().getActivity().getWindow().setSustainedPerformanceMode(enable);
            }
        });
    }

    static void platformThermalEventReg(boolean enable) {
        FragmentActivity activity = JixApplication.getInstance().getActivity();
        if (activity == null) {
            return;
        }

        String logString = null;
        // Thermal status listeners need API 29; status changes then flow through ThermalListener
        // to fireThermalEventCallbacks and on to native code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (_thermalListener == null) {
                _thermalListener = new ThermalListener();
            }
            PowerManager powerManager = (PowerManager) Core.getActivity().getSystemService(Context.POWER_SERVICE);
            if (enable) {
                powerManager.addThermalStatusListener(_thermalListener);
            } else {
                powerManager.removeThermalStatusListener(_thermalListener);
            }
            String enablePhrase = enable ? "en" : "dis";
            logString = "Registration for thermal event notification " + enablePhrase + "abled " +
                    "(API " +  Build.VERSION.SDK_INT +"+)";
        } else {
            logString = "Thermal throttling event notifications not available " +
                            "(API <= " + Build.VERSION.SDK_INT + ")";
        }

        // logd is a no-op, so this registration message is never written out.
        logd(logString);
    }

    /**
     * Set number formatter locale.
     *
     * @param tag IETF BCP 47 language tag
     */
    public static void setNumberFormatterLocale(String tag) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // forLanguageTag keeps the full tag, so "pt-BR" yields a Brazilian Portuguese
            // formatter.
            _numberFormatter = NumberFormat.getInstance(Locale.forLanguageTag(tag));
        } else {
            // Older devices keep only the part before the first hyphen, so "pt-BR" becomes plain
            // "pt" and the region is dropped.
            String[] parts = tag.split("-");
            Locale locale = new Locale(parts[0]);
            _numberFormatter = NumberFormat.getInstance(locale);
        }
    }


    /**
     * Format a number with the locale set by setNumberFormatterLocale.
     *
     * @param value number to format
     */
    public static String localizeNumber(double value) {
        // Requires setNumberFormatterLocale to have run first; otherwise _numberFormatter is null
        // and this throws NullPointerException.
        return _numberFormatter.format(value);
    }

    /**
     * Get the currently selected locale
     * @return Locale, or default if activity is not available.
     */
    public static Locale getCurrentLocale() {
        // The JVM default locale is used when no activity is available.
        Locale currentLocale = Locale.getDefault();
        FragmentActivity activity = Core.getActivity();
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The first entry of the configuration's locale list is the user's primary locale.
                currentLocale = Core.getActivity().getResources().getConfiguration().getLocales().get(0);
            } else {
                //noinspection deprecation
                currentLocale = Core.getActivity().getResources().getConfiguration().locale;
            }
        }
        return currentLocale;
    }

    /**
     * For Android SDK version 21+, use SUPPORTED_ABIS to find preferred CPU ABI.
     *
     * @return most preferred ABI of the CPU
     */
    public static String getCpuAbi() {
        String cpuAbi;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // SUPPORTED_ABIS is ordered by preference, so index 0 is the most preferred ABI.
            cpuAbi = Build.SUPPORTED_ABIS[0];
        } else {
            //noinspection deprecation
            cpuAbi = Build.CPU_ABI;
        }
        return cpuAbi;
    }

    /**
     * For Android SDK version 21+, use SUPPORTED_ABIS.
     *
     * @return Array of supported ABI:s, ordered most preferred first
     */

    public static String[] getCpuAbis() {
        String[] cpuAbis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Returns the Build array itself rather than a copy.
            cpuAbis = Build.SUPPORTED_ABIS;
        } else {
            ArrayList<String> abiList = new ArrayList<>();
            // Before API 21 the list holds at most the two legacy ABI fields, skipping either one
            // when null.
            if (Build.CPU_ABI != null) {
                abiList.add(Build.CPU_ABI);
            }
            if (Build.CPU_ABI2 != null) {
                abiList.add(Build.CPU_ABI2);
            }
            cpuAbis = abiList.toArray(new String[abiList.size()]);
        }
        return cpuAbis;
    }

    static void setIxMainThreadLoaded(boolean loaded) {
        _loadedIxThread = loaded;
    }

    static boolean isIxMainThreadLoaded() {
        return _loadedIxThread;
    }

    static void handleNativeLoadFailure(Activity activity, Throwable t) {
        if (activity == null) {
            String noActivity = "Cannot handle native load failure: activity is null";
            Core.loge(noActivity);
            // With no activity to show an error page, the load failure is rethrown with the
            // original cause attached.
            throw new RuntimeException("Can't handle native load failure: activity is null", t);
        }

        Core.logd("handleNativeLoadFailure on activity " + activity.getComponentName());

        Core.loge(t.toString());
        Core.loge("Application " + appLabel() + " needs clean re-install: uninstall with app manager and install the app again");

        // The activity's whole content is replaced by a WebView that shows the reinstall page.
        WebView webView = new WebView(activity, null);
        activity.setContentView(webView);

        // Load the webpage from resources, with fallback if resource is not found
        String url = Core.appResString("jix_badinstall_url");
        String fallbackUrl = "file:///android_asset/badinstall_android.html";
        // A missing resource (null) or an empty string both fall back to the bundled asset page.
        if (url == null || url.isEmpty()) {
            url = fallbackUrl;
            Core.logd("jix_badinstall_url not found (null), use fallback url: "+url);
        }
        webView.loadUrl(url);
    }

    public static boolean isVisible() {
        return _visible;
    }

    static void resumed() {
        _visible = true;
    }

    static void paused() {
        Core.logr("core: paused");
        _visible = false;
    }

    public static String timeReportStr(long start, long end) {
        // Only the last four digits of each timestamp are shown; for example start 1234567 and end
        // 1234890 give "323 ms (timestamps 4567-4890)".
        return String.format(getCurrentLocale(),
                "%d ms (timestamps %d-%d)",
                end - start,
                start % 10000,
                end % 10000
        );
    }

    /**
     * Get advertising id if fetched, and an error string otherwise.
     */
    public static String getAdId() {
        // Null until a fetch has written it; after a failed fetch it holds the prefixed error text
        // rather than an id.
        return GadIdInfo._gadId;
    }

    /**
     *     Return true if advertising tracking is enabled.
     *
     *     Careful: returns true also when advertising id is empty.
     *     Use in combination with getAdId().
     *
     *     @return true if advertising tracking is enabled.
     */
    public static boolean isAdvertisingTrackingEnabled() {
        // Remains false until a successful fetch sets it from the limit-ad-tracking flag; failed
        // fetches leave it unchanged.
        return GadIdInfo._isAdvertisingTrackingEnabled;
    }

    /**
     *     Return GoogleAdvertisingID.
     *
     *     Blocking! Calls an API that blocks until result is available.
     *
     *     @return GoogleAdvertisingID information.
     */
    private static GadIdInfo retrieveGadid() {
        //
        // Initialization
        // ---------------------------------------------------------------------------

        logd("gadid: retrieving ad info ");
        // The returned instance carries only a null loader field; the results go into GadIdInfo's
        // static fields, where getAdId and isAdvertisingTrackingEnabled read them.
        GadIdInfo gadIdInfo = new GadIdInfo();
        // Marking the fetch done here keeps scheduleGadidFetch from starting another loader.
        GadIdInfo._fetched = true;

        //
        // Use Google API
        // ---------------------------------------------------------------------------

        String errorStr = null;
        try {
            // This call blocks until Play Services answers, which is why it runs from the loader's
            // background thread.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApp());
            logd("gadid: obtained ad info ");
            if (adInfo != null) {
                GadIdInfo._gadId = adInfo.getId();
                // The stored flag is the inverse of the limit flag: limited tracking means
                // tracking is not enabled.
                GadIdInfo._isAdvertisingTrackingEnabled = !adInfo.isLimitAdTrackingEnabled();
            }
        } catch (Exception e) {
            String errorName = e.getClass().getSimpleName();
            errorStr = GADID_ERROR_PREFIX + errorName;
            loge(Log.getStackTraceString(e));
        } catch (NoClassDefFoundError e) {
            loge(Log.getStackTraceString(e));
            errorStr = GADID_ERROR_PREFIX+"NoClassDefFoundError";
        }

        //
        // Error handling
        // ---------------------------------------------------------------------------

        if (GadIdInfo._gadId == null || GadIdInfo._gadId.isEmpty()) {
            int gpsAvailability = getGooglePlayServicesAvailability();
            if (gpsAvailability != ConnectionResult.SUCCESS) {
                errorStr = GoogleApiAvailability.getInstance().getErrorString(gpsAvailability);
                loge("Google Play Services Not available: "+errorStr);
                errorStr = GADID_ERROR_PREFIX + errorStr;
            }
            if (errorStr == null) {
                errorStr = GADID_ERROR_PREFIX + "Unknown";
            }
            loge("gadid: failed: "+errorStr);
            // The error text takes the id's place, so a later scheduleGadidFetch finds a non-null
            // value and does not fetch again.
            GadIdInfo._gadId = errorStr;
        }

        //
        // Finish
        // ---------------------------------------------------------------------------
        logd("gadid: "+ GadIdInfo._gadId+" isAdvertisingTrackingEnabled "+ GadIdInfo._isAdvertisingTrackingEnabled);

        return gadIdInfo;
    }

    /**
     *     Schedule fetching of GoogleAdvertisingID.
     *
     *     Utilizes loader to avoid blocking of main thread.
     *
     *     @see FetchGadidAsyncTaskLoader#loadInBackground()
     *
     *     @param context context for the loader
     */
    static void scheduleGadidFetch(Context context) {
        // Only the first call starts a fetch; retrieveGadid sets the same flag, so later calls
        // just note the cached value.
        if (!GadIdInfo._fetched) {
            GadIdInfo._fetched = true;
            // The loader constructor calls forceLoad, so the fetch starts right away without a
            // LoaderManager.
            Core._gadIdInfo._fetchGadidAsyncTaskLoader = new FetchGadidAsyncTaskLoader(context);
        } else {
            if (GadIdInfo._gadId != null) {
                logd("gadid: already cached: returning '"+GadIdInfo._gadId+"'");
            }
        }
    }

    public static String[] assetList(String path) {
        String[] list;
        ZipFile zipFile = null;
        try {
            // Opens the installed APK at sourceDir as a zip; this needs a current activity.
            ApplicationInfo appInfo = JixApplication.getInstance().getActivity().getApplicationInfo();
            zipFile = new ZipFile(appInfo.sourceDir);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            List<String> matchList = new ArrayList<>();

            // The match is a plain string prefix, so "sfx" also matches "assets/sfx2/a.ogg". Names
            // come back with the prefix removed, so "sfx/" with entry "assets/sfx/a.ogg" yields
            // "a.ogg", and nested entries keep subfolders such as "sub/b.ogg".
            String fullPath = "assets/" + path;
            int pathLen = fullPath.length();
            while(entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                String entryName = zipEntry.getName();
                if (!zipEntry.isDirectory() && entryName.startsWith(fullPath)) {
                    matchList.add(entryName.substring(pathLen));
                }
            }

            list = matchList.toArray(new String[0]);
        } catch (IOException e) {
            loge("Unable to unzip!");
            // A failure to read the APK gives an empty array rather than an exception.
            list = new String[0];
        } finally {
            // The finally block closes the zip on both the success and the failure path.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ioe) {
                    loge("Unable to close zip_file!");
                }
            }
        }
        return list;
    }

    static long getJavaHeapTotal() {
        // maxMemory is the largest heap the VM may grow to, not the memory currently in use.
        return Runtime.getRuntime().maxMemory();
    }

    static long getMemoryTotal() {
        Application app = Core.getApp();
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // totalMem is the device's total RAM in bytes as reported by ActivityManager.
        return memoryInfo.totalMem;
    }

    private static long calcAppStorage(File file) {
        long result = 0;
        // Recursively sums file lengths; directories add nothing themselves, only their contents
        // count.
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                result += calcAppStorage(f);
            }
        } else {
            result += file.length();
        }
        return result;
    }

    static long getStorageAppTotal() {
        // Measures the whole private data directory of the application.
        File dataDir = new File(getApp().getApplicationInfo().dataDir);
        long result = calcAppStorage(dataDir);
        logd("data storage directory path = " + dataDir.toString() + ", size = " + result);
        return result;
    }

    /**
     * Get the type of the active connection.
     * @return "wifi", "mobile", "unknown" or "unreachable"
     */
    public static String getActiveConnectivityType() {
        // A null type means no active network or no connectivity service, which maps to
        // "unreachable" below.
        ConnectionType connectionType = null;
        ConnectivityManager cm = (ConnectivityManager) JixApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            // API 23+ classifies by transport capabilities; older devices match the legacy type
            // name, ignoring case.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    connectionType = getConnectionType(networkCapabilities);
                }
            } else {
                @SuppressWarnings("deprecation")
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    String typeName = activeNetwork.getTypeName();
                    if (typeName.equalsIgnoreCase("WIFI")) {
                        connectionType = ConnectionType.kWiFi;
                    } else if (typeName.equalsIgnoreCase("MOBILE")) {
                        connectionType = ConnectionType.kMobile;
                    } else {
                        connectionType = ConnectionType.kUnknown;
                    }
                }
            }
        }
        String outputString =  "unreachable";
        if (connectionType != null) {
            switch (connectionType) {
                case kWiFi:
                    outputString = "wifi";
                    break;
                case kMobile:
                    outputString = "mobile";
                    break;
                default:
                    outputString = "unknown";
                    break;
            }
        }
        return outputString;
    }

    static ConnectionType getConnectionType(NetworkCapabilities capabilities) {
        // Checks run in priority order: LoWPAN, Wi-Fi or Wi-Fi Aware give kWiFi, then cellular
        // gives kMobile, and anything else, such as ethernet, stays kUnknown; a network with both
        // Wi-Fi and cellular counts as kWiFi.
        ConnectionType connectionType = ConnectionType.kUnknown;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
            connectionType = ConnectionType.kWiFi;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            connectionType = ConnectionType.kWiFi;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE)) {
            connectionType = ConnectionType.kWiFi;
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            connectionType = ConnectionType.kMobile;
        }

        return connectionType;
    }

    /**
     * Get all transport types of the active connection.
     * @return names of the active transport types
     */
    public static String[] getConnectionTypeDetailed() {
        // Uses the activity's context, unlike getActiveConnectivityType, which uses the
        // application.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return new String[0];
        }

        String[] connectionStrings;
        List<String> connectionList = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network activeNetwork = cm.getActiveNetwork();
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps != null) {
                // Each transport is tested on its own, so a VPN over Wi-Fi yields ["wifi", "vpn"]
                // in this fixed order.
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE))) {
                    connectionList.add("wifi");
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    connectionList.add("cellular");
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                    connectionList.add("bluetooth");
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    connectionList.add("ethernet");
                }
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    connectionList.add("vpn");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 &&
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_LOWPAN)) {
                    connectionList.add("lowpan");
                }
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // Before API 23 the list holds at most one name, from the legacy network type.
                connectionList.add(getNetworkTypeName(activeNetwork.getType()));
            }
        }

        connectionStrings = connectionList.toArray(new String[connectionList.size()]);

        return connectionStrings;
    }

    private static String getNetworkTypeName(int typeId) {
        String networkName;
        switch (typeId) {
            // WiMAX is grouped with Wi-Fi, and every legacy mobile subtype maps to "cellular".
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
                networkName = "wifi";
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                networkName = "cellular";
                break;
            case ConnectivityManager.TYPE_BLUETOOTH:
                networkName = "bluetooth";
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                networkName = "ethernet";
                break;
            default:
                networkName = "unknown";
                break;
        }
        return networkName;
    }

    static Uri getSoundUri(String soundName) {
        // Raw resource names carry no extension, so a trailing ".aac" is cut off at its first
        // occurrence: "click.aac" becomes "click".
        if (soundName.endsWith(".aac")) {
            int pos = soundName.indexOf(".aac", 0);
            soundName = soundName.substring(0, pos);
        }

        Uri result = null;
        try {
            Context context = Core.getApp().getApplicationContext();
            int soundRid = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
            if (soundRid != 0) {
                Core.logd("Found sound resource id:" + soundRid + ", for sound name:" + soundName);
                result = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundRid);
            } else {
                Core.logw("Failed to load sound for resource id:" + soundRid + ", sound name:" + soundName);
            }
        } catch (NullPointerException e) {
            // A NullPointerException is logged, sent to Sentry at WARNING level, and the method
            // returns null.
            loge(e.getMessage());
            SentryEvent event = new SentryEvent(e);
            event.setLevel(SentryLevel.WARNING);
            Sentry.captureEvent(event);
        }

        return result;
    }

    private static PackageInfo getPackageInfo() {
        try {
            PackageManager packageManager = getApp().getPackageManager();
            return packageManager.getPackageInfo(appPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            SentryEvent event = new SentryEvent(e);
            event.setLevel(SentryLevel.WARNING);
            Sentry.captureEvent(event);
        }

        return null;
    }

    static Bundle mapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        // Only String, Double, Integer and Float values are copied; values of any other type, and
        // nulls, are left out of the bundle.
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                bundle.putString(entry.getKey(), (String) entry.getValue());
            } else if (entry.getValue() instanceof Double) {
                bundle.putDouble(entry.getKey(), (double) entry.getValue());
            } else if (entry.getValue() instanceof Integer) {
                bundle.putInt(entry.getKey(), (Integer) entry.getValue());
            } else if (entry.getValue() instanceof Float) {
                bundle.putFloat(entry.getKey(), (Float) entry.getValue());
            }
        }
        return bundle;
    }

    static void displayOpenSourceLicenses() {
        FragmentActivity activity = Core.getActivity();
        Intent intent = new Intent(activity, OssLicensesMenuActivity.class);
        // The custom title is passed as the "title" extra to the licenses screen; a current
        // activity is needed to start it.
        String title = Core.getApp().getString(R.string.custom_license_title);
        intent.putExtra("title", title);

        Core.getActivity().startActivity(intent);
    }

    static String getLastApplicationExitInfo() {
        // Exit reasons need API 30, so older devices get an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "";
        ActivityManager manager = (ActivityManager) Core.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        // Null package name selects this app, pid 0 matches any process, and maxNum 1 keeps only
        // the most recent record.
        List<ApplicationExitInfo> exitReasons = manager.getHistoricalProcessExitReasons(null, 0, 1);
        if (exitReasons.size() <= 0) {
            return "";
        }
        ApplicationExitInfo info = exitReasons.get(0);
        return info.toString();
    }

    static String getMainActivityName() {
        return "com.mz.jix.MainActivity";
    }

    /**
     * Implemented in native code, which receives each thermal status value unchanged.
     */
    private static native void nativeFireThermalEventCallbacks(int thermalEvent);

    enum ConnectionType {
        kWiFi,
        kMobile,
        kUnknown
    }

    /**
     * Hands each thermal status change (PowerManager.THERMAL_STATUS_*) to the engine.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private static class ThermalListener implements PowerManager.OnThermalStatusChangedListener {
        @Override
        public void onThermalStatusChanged(int status) {
            // The PowerManager thermal status constant is forwarded as the native event id.
            fireThermalEventCallbacks(status);
        }
    }

    /**
     * The results are static and therefore shared by every instance; only the loader reference
     * belongs to an instance.
     */
    private static class GadIdInfo {
        private static String _gadId;
        private FetchGadidAsyncTaskLoader _fetchGadidAsyncTaskLoader;
        private static boolean _isAdvertisingTrackingEnabled;
        private static boolean _fetched;
    }

    private static class FetchGadidAsyncTaskLoader extends AsyncTaskLoader<GadIdInfo> {
        FetchGadidAsyncTaskLoader(@NonNull Context context) {
            super(context);
            // Starting the load in the constructor means creating the loader is what triggers the
            // fetch.
            forceLoad();
        }

        @Override
        public GadIdInfo loadInBackground() {
            // Runs on the loader's background thread, keeping the blocking advertising-id call off
            // the main thread.
            return Core.retrieveGadid();
        }

        /**
         * Runs on the UI thread
         */
        @Override
        public void deliverResult(GadIdInfo info) {
            // Replaces the holder object; the fetched values were already written to the static
            // fields by retrieveGadid.
            Core._gadIdInfo = info;
        }
    }

    private static class ExitRequestObserver extends EventObserver {
        @Override
        public void onIxEvent(String eventName, Object data) {
            Core.logd("lifecycle: core: ExitRequestObserver.onIxEvent");
            // Finishes the current activity first, then exit ends the process with status 0.
            getActivity().finish();

            Core.exit();
        }
    }
}
