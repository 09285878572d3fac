/*
 * Hosts the full-screen SurfaceView that the native engine draws into, and forwards activity,
 * surface, input and result callbacks to ActivityDelegate. onCreate sets up the SDKs, the view,
 * audio and deeplink state. It stops early if LibLoader reports a native load failure, and most
 * other callbacks then return at once. The first surfaceChanged goes to startDelegate, which posts
 * the app start, start, resume and first surface size to the delegate and then sets the static
 * splashShown flag. Until that flag is set, lifecycle and surface-destroyed calls are not
 * forwarded. Because the flag is static, later activity instances in the same process forward
 * straight away.
 */
package com.mz.jix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.Device;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;

import java.util.HashMap;
import java.util.Iterator;

import org.fmod.FMOD;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements SurfaceHolder.Callback {
    private static final String kDeeplinkUpdateAvailable = "DeeplinkUpdateAvailable";

    /**
     * Landscape is the configuration onCreate treats as unexpected: it is reported and the
     * activity is switched to portrait.
     */
    private static final int kOppositeOrientation = Configuration.ORIENTATION_LANDSCAPE;

    /**
     * Bound to the looper of the thread that constructs the activity, so the startDelegate
     * runnable runs on that thread after the current callback returns; onDestroy clears and nulls
     * it.
     */
    private Handler _handler = new Handler(Looper.myLooper());
    private SurfaceView _surfaceView;
    private FirebaseAnalytics _firebaseAnalytics;
    private static final String kLaunchOptionsURLKey = "launchUrl";
    private static final String kLaunchOptionsArgsKey = "args";
    private static final String kExtrasArgumentsKey = "arguments";
    private static final String kExtrasEnvironmentKey = "environment";
    
    /**
     * Static, so it outlives activity recreation within one process. It gates the lifecycle
     * forwards and surfaceDestroyed, and picks between startDelegate and a direct surface update
     * in surfaceChanged.
     */
    private static Boolean splashShown = false;
    
    /**
     * Called from the first surfaceChanged with the surface's format and size. The work is posted
     * rather than run inline, so the intent is read when the runnable runs.
     */
    protected void startDelegate(
        Surface surface,
        int format,
        int width,
        int height
    ) {
        final MainActivity activity = this;
        _handler.post(
            new Runnable() {
                @Override
                public void run() {
                    Core.logd("lifecycle: main act: starting delegate");
                    
                    // Keys sent to appStart: "launchUrl" holds the intent's data URI, and "args"
                    // holds the "arguments" extra, which defaults to "[]" when extras exist
                    // without it. Each key is absent when its source (data or extras) is missing.
                    HashMap<String, String> launchOptions = new HashMap<String, String>();
            
                    Uri deeplinkUri = getIntent().getData();
                    if (deeplinkUri != null) {
                        String deeplink = deeplinkUri.toString();
                        Core.logr("onStart: Got launch url: " + deeplink);
                        launchOptions.put(kLaunchOptionsURLKey, deeplink);
                    } else {
                        Core.logr("onStart: Unable to get intent data to get launchUrl");
                    }

                    Bundle extras = getIntent().getExtras();
                    if (extras != null) {
                        String arguments = extras.getString(kExtrasArgumentsKey, "[]");
                        Core.logr(
                            String.format("Activity received command line arguments: %s", arguments)
                        );
                        launchOptions.put(kLaunchOptionsArgsKey, arguments);

                        // Only a debuggable build takes environment variables from the intent.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            EnvironmentVariableProcessor envProcessor = new EnvironmentVariableProcessor();
                            envProcessor.processEnvironmentVariables(extras);
                        }
                    }

                    // Device gets the surface size before appStart and the delegate callbacks
                    // below run.
                    Device.setSurfaceSize(width, height);

                    ActivityDelegate.appStart(Core.getApp(), launchOptions);

                    // The delegate gets start and resume here because onStart and onResume skipped
                    // it while splashShown was false; surfaceOnChanged then hands over the surface
                    // that triggered this call.
                    ActivityDelegate.onStart(activity);
                    ActivityDelegate.onResume(activity);

                    ActivityDelegate.surfaceOnChanged(
                            activity,
                            surface,
                            format,
                            width,
                            height
                    );

                    // Set last, so the lifecycle callbacks forward directly only after the
                    // delegate has had start, resume and the surface.
                    splashShown = true;
                }
            }
        );
    }

    /**
     * A code other than SUCCESS gets a system notification only when the user can resolve it.
     * SERVICE_MISSING is ignored when Core says Play services are not expected, and unresolvable
     * codes are ignored too.
     */
    protected void checkGooglePlay() {
        int resultCode = Core.getGooglePlayServicesAvailability();
        if(resultCode != ConnectionResult.SUCCESS) {
            GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
            if (googleApi.isUserResolvableError(resultCode)) {
                if (!Core.expectsGooglePlayServices() && resultCode == ConnectionResult.SERVICE_MISSING) {
                    return;
                }
                try {
                    googleApi.showErrorNotification(this, resultCode);
                }
                catch (Exception e) {
                    SentryEvent event = new SentryEvent(e);
                    event.setLevel(SentryLevel.WARNING);
                    Sentry.captureEvent(event);
                }
            }
        }
    }
    
    /**
     * Runs once per activity instance, guarded by _surfaceView being null; cutouts are prepared
     * before setContentView inflates the layout.
     */
    protected void setupView() {
        if (_surfaceView == null) {
            ActivityDelegate.prepareCutouts(this);
            setContentView(R.layout.splashdialog);

            _surfaceView = (SurfaceView) findViewById(R.id.surface);
            MainActivity.listenAndCacheCutouts(_surfaceView);
            // Registering this activity as the holder callback is what drives the surface
            // callbacks, so they are never reached when onCreate returned early on a native load
            // failure.
            _surfaceView.getHolder().addCallback(this);
            final ViewTreeObserver obs = _surfaceView.getViewTreeObserver();
            // Fullscreen mode is re-applied on every layout pass of the surface, and once right
            // away below.
            obs.addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        HideSystemUI();
                    }
                }
            );

            HideSystemUI();
        }
    }

    /**
     * ensure that we are running in the max available fullscreen mode
     */
    private void HideSystemUI() {
        ActivityDelegate.hideSystemUI(_surfaceView, getWindow());
    }

    /**
     * On API 28 and up, every inset dispatch to the view stores the current display cutout in
     * Device. The insets are returned unchanged so normal handling continues. Below API 28 no
     * listener is set.
     */
    @SuppressLint("NewApi")
    private static void listenAndCacheCutouts(View rootView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            rootView.setOnApplyWindowInsetsListener(
                new View.OnApplyWindowInsetsListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                        Device.setDisplayCutout(windowInsets.getDisplayCutout());

                        return windowInsets;
                    }
                }
            );
        }
    }
    
    /**
     * API 30 and up takes the display from the base context; older versions use the window
     * manager's default display.
     */
    private Display GetDefaultDisplay() {
        Display display;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = getBaseContext().getDisplay();
        } else {
            display = getWindowManager().getDefaultDisplay();
        }
        return display;
    }
    
    /**
     * getRealSize gives the display size without subtracting window decor, which Device stores
     * next to the surface size set in startDelegate.
     */
    private void UpdateDeviceDimensions() {
        Point p = new Point();
        Display display = GetDefaultDisplay();
        display.getRealSize(p);
        Device.setRealDeviceSize(p.x, p.y);
    }

    /**
     * The activity is registered with Core, and the analytics and ad SDKs start, before the
     * native-load check, so they run even in failure mode; everything after the check is skipped
     * then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        AppLovinSdk.getInstance( this ).setMediationProvider( "max" );
        AppLovinSdk.initializeSdk( this, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) { }
        } );
        Core.setActivity(this);
        Core.setDisplaySleepEnabled(false);

        Core.logr(String.format(Core.getCurrentLocale(), "lifecycle: main act: on create"));
        
        // In failure mode Core handles the stored load error with this activity. An exception from
        // that handler goes to Sentry, and onCreate returns before any view or audio setup.
        if (!LibLoader.loaded()) {
            try {
                Core.handleNativeLoadFailure(this, LibLoader.nativeLoadFailure().throwable);
            } catch (Exception e) {
                Sentry.captureException(e);
            }
            return;
        }

        setupView();
        
        FMOD.init(this);

        ActivityDelegate.onCreate(this);
        KeyboardManager.enable(getSupportFragmentManager());

        JixAdjust.initialize(Core.getApp());
        
        // The launch deeplink is stored on JixAdjust; startDelegate reads the same intent data
        // separately for the launch options.
        Uri deeplinkUri = getIntent().getData();
        if (deeplinkUri != null) {
            JixAdjust.deeplink = deeplinkUri.toString();
        }
        
        int orientation = getResources().getConfiguration().orientation;
        // Starting in landscape is wrapped in a thrown and caught exception so it reaches Sentry
        // as a warning event with the actual and requested orientations; the activity is then
        // forced to user portrait.
        if (orientation == kOppositeOrientation) {
            try {
                throw new IllegalStateException(
                    String.format("Opposite Orientation: %d (%d)", orientation, getRequestedOrientation())
                );
            } catch (Exception e) {
                SentryEvent event = new SentryEvent(e);
                event.setLevel(SentryLevel.WARNING);
                Sentry.captureEvent(event);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            }
        }
        
        UpdateDeviceDimensions();

        checkGooglePlay();
    }
    
    /**
     * In failure mode nothing past super runs, matching the setup onCreate skipped. Otherwise
     * pending handler work, including a startDelegate runnable that has not run yet, is dropped.
     * The keyboard manager and FMOD enabled in onCreate are then shut down.
     */
    @Override
    protected void onDestroy() {
        Core.logr("lifecycle: main activity: on destroy");
        super.onDestroy();
        if (!LibLoader.loaded()) return;
        
        if (_handler != null)
        {
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
        KeyboardManager.disable();
        FMOD.close();
    }

    @Override
    public void onBackPressed() {
        ActivityDelegate.onBackPressed();
    }
    
    /**
     * The crash reporter is marked as started here and in onResume, and ended in onPause. The
     * delegate sees onStart here only once splashShown is set; the first one comes from
     * startDelegate.
     */
    @Override
    protected void onStart() {
        Core.logr("lifecycle: main act on start");
        super.onStart();
        
        if (!LibLoader.loaded()) {
            Core.logd("lifecycle: nat load failure mode: started with no native calls");
            return;
        }

        CrashReporter.instance().markAppStart();
        if (splashShown) ActivityDelegate.onStart(this);
    }

    /**
     * The new deeplink replaces JixAdjust.deeplink, and a DeeplinkUpdateAvailable note is posted
     * through EventManager. getIntent keeps returning the earlier intent, since setIntent is not
     * called here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        ActivityDelegate.checkIntentForExtraData(intent);
        Uri deeplinkUri = intent.getData();
        if (deeplinkUri != null) {
            JixAdjust.deeplink = deeplinkUri.toString();
            EventManager.instance().postIxNote(kDeeplinkUpdateAvailable);
        }
    }

    @Override
    protected void onPause() {
        Core.logr("lifecycle: main act on pause");
        super.onPause();
        if(!LibLoader.loaded()) return;
        CrashReporter.instance().markAppEnd();
        if (splashShown) ActivityDelegate.onPause(this);
    }

    /**
     * Only logs the change; nothing is forwarded to the delegate.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        Core.logr("lifecycle: main activity onTopResumedActivityChanged");
        super.onTopResumedActivityChanged(isTopResumedActivity);

        if (!LibLoader.loaded()) return;

        if (isTopResumedActivity) {
            // Activity in this app is in the top resumed state
            Core.logr("Gained the top resumed Activity position");
        } else {
            // This Activity is either no longer in the foreground so paused/stopped,
            // or another Activity in this app has moved on top.
            Core.logr("Lost the top resumed Activity position");
        }
    }

    @Override
    protected void onResume() {
        Core.logr("lifecycle: main activity on resume");
        super.onResume();

        if (!LibLoader.loaded()) {
            Core.logw("splash: not starting main activity due to native load failure");
            return;
        }
        CrashReporter.instance().markAppStart();
        if (splashShown) ActivityDelegate.onResume(this);
    }
    
    /**
     * Forwarded only in a loaded build and only after startDelegate has run; onRestart below
     * follows the same rule.
     */
    @Override
    protected void onStop()
    {
        Core.logr("lifecycle: main act on stop");
        super.onStop();
        if(!LibLoader.loaded()) return;
        if (splashShown) ActivityDelegate.onStop(this);
    }

    @Override
    protected void onRestart()
    {
        Core.logr("lifecycle: main act on restart");
        super.onRestart();
        if(!LibLoader.loaded()) return;
        if (splashShown) ActivityDelegate.onRestart(this);
    }
    
    /**
     * The first call, with splashShown false, starts the delegate; later calls forward the new
     * size and refresh the real display size. The surface is taken from the view's own holder, the
     * one registered in setupView.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Core.logr("lifecycle: surfaceChanged");
        Surface surface = _surfaceView.getHolder().getSurface();

        if (splashShown) {
            ActivityDelegate.surfaceOnChanged(this, surface, format, width, height);
            UpdateDeviceDimensions();
        } else {
            startDelegate(surface, format, width, height);
        }
    }
    
    /**
     * Forwarded even before splashShown is set, so on first launch the delegate gets
     * surfaceOnCreated before the posted appStart runs.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Core.logr("lifecycle: surfaceCreated");
        
        ActivityDelegate.surfaceOnCreated(this, _surfaceView.getHolder().getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Core.logr("lifecycle: surfaceDestroyed");
        
        if (splashShown) ActivityDelegate.surfaceOnDestroyed(this);
    }

    /**
     * Touches go to InputDispatcher, and its return value tells Android whether the event was
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        return InputDispatcher.instance().processTouchEvent(evt);
    }
    
    /**
     * Forwarded to the delegate whatever the state of splashShown or the native load.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Core.logd(
            "lifecycle: MainActivity.onActivityResult(" + requestCode + "," + resultCode + "," + data
        );
        super.onActivityResult(requestCode, resultCode, data);
        ActivityDelegate.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Fullscreen mode is re-applied before the delegate sees the permission result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HideSystemUI();
        
        ActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    
    /**
     * Only gaining focus re-applies fullscreen; losing focus does nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (hasFocus) {
            HideSystemUI();
        }
    }

    /**
     * Reads the "environment" extra as a JSON object and sets each key as a process environment
     * variable through Os.setenv, overwriting any existing value; for example {"A":"1"} sets A to
     * 1. Os.setenv needs API 21, which the caller checks along with the debuggable flag.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public class EnvironmentVariableProcessor {
        private void processEnvironmentVariables(Bundle extras) {

            String environment = extras.getString(kExtrasEnvironmentKey, "{}");
            Core.logr(
                String.format("Activity received environment variables: %s", environment)
            );
            try {
                JSONObject environmentDict = new JSONObject(environment);
                // A failure on one key is logged and the loop goes on with the next; only a parse
                // failure of the whole string skips every variable. A missing extra falls back to
                // "{}", which sets nothing.
                for (Iterator<String> i = environmentDict.keys(); i.hasNext() ; ) {
                    String envKey = i.next();
                    try {
                        Os.setenv(envKey, environmentDict.getString(envKey), true);

                    } catch (ClassCastException e) {
                        Core.loge(
                            String.format("Failed casting environment variable to string: '%s'", e.getMessage())
                        );
                    } catch (ErrnoException e) {
                        Core.loge(
                            String.format("Failed to set environment variable '%s': %s", envKey, e.getMessage())
                        );
                    }
                }
            } catch (JSONException e) {
                Core.loge(
                    String.format("Failed to decode environment variables: %s", e.getMessage())
                );
            }
        }
    }
}
