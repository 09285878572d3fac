/*
 * Static application lifecycle hooks that set up Core, crash reporting and native code, then
 * forward later lifecycle events to native methods. onCreate must run first. It records the
 * Application in Core, installs a process-wide crash handler, checks class loading, initializes
 * the Facebook SDK, starts the advertising-id fetch and loads the native libraries. The later
 * native forwards are skipped when LibLoader reports the libraries unloaded, so the Java side
 * keeps running without them. The two observer classes turn events into PushManager registration
 * calls.
 */
package com.mz.jix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.facebook.FacebookSdk;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.JavaReporter;

import java.util.HashMap;

public class AppDelegate {
	public static final String kOpenUrlNote = "OpenUrlNote";
	public static final String kRegisterPush = "RegisterPush";
	public static final String kUnregisterPush = "UnregisterPush";

	public static void onCreate(Application app, String applicationId, String abiFlavorName, String versionName) {
		Core.logr("lifecycle: app: onCreate");
		// Recorded before anything else, so code reached from the following steps can get the
		// Application from Core.
		Core.set(app);

		Core.logd("setting uncaught ex handler");
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override public void uncaughtException(Thread t, Throwable ex) {
				Core.loge("unhandled exception handler");
				Core.loge(t.toString());
				ex.printStackTrace();

				// The native reporter is only used once the native libraries are loaded; otherwise
				// the Java reporter sends the report itself.
				if (LibLoader.loaded()) {
					try {
						CrashReporter reporter = CrashReporter.instance();
						reporter.dumpThrowableAndCrash(ex, "Java Exception");
					} catch (Throwable reporterException) {
						// Fallback in case the native crash handler is broken.
						JavaReporter jreporter = JavaReporter.instance();
						jreporter.set("NativeReporter", "Failed. Fallback on jreporter. " + reporterException.getMessage());
						jreporter.setCrashedInfo(ex);
						// Sending blocks, so the report is out before System.exit below ends the
						// process.
						jreporter.send(true /* must block */);
					}
				} else {
					JavaReporter jreporter = JavaReporter.instance();

					// Native lib is not loaded - send error report from here.
					jreporter.setCrashedInfo(ex);
					jreporter.send(true /* must block */);
				}

				Core.loge("exiting");
				System.exit(1);
			}});

		// attempt to load ClassLoaderWrapper as a sanity check before loading native code
		try {
			app.getClassLoader().loadClass(ClassLoaderWrapper.class.getName());
		}
		catch( Exception ex ) {
			Core.loge("Exception caught while attempting to load ClassLoaderWrapper.");
			JavaReporter jreporter = JavaReporter.instance();
			jreporter.setCrashedInfo(ex);
			jreporter.send(false /* not must block */);
			// The report is sent without blocking and the exception is rethrown, so onCreate stops
			// before any native code is loaded.
			throw new RuntimeException(ex);
		}

		// manually initialize FB sdk
		FacebookSdk.sdkInitialize(app.getApplicationContext());

		// Kick off fetching the GAdID
		Core.scheduleGadidFetch(app);

		// Start loading native code
		String version = String.format("ix.%s.%s.%s", applicationId, abiFlavorName, versionName);
		// For applicationId "com.example.app", flavor "arm" and version "1.2", the version string
		// is "ix.com.example.app.arm.1.2".
		String[] libs = new String[] { "fmod", version };
		boolean gotLibs = LibLoader.load(app, libs);
		// nativeOnCreate runs only when loading succeeded; otherwise the app continues with its
		// native callbacks disabled.
		if (LibLoader.loaded()) {
			assert(gotLibs);
			nativeOnCreate(app, Core.appVersion());
			Core.logd("lifecycle: app: on create done");
		}
		else {
			Core.logw("skipping native create due to native load failure");
		}
	}

	public static void onTerminate(Application app) {
		Core.logr("lifecycle: app: on terminate");
		if (LibLoader.loaded()) {
			nativeOnTerminate(app);
		}
	}

	public static void onLowMemory(Application app) {
		Core.logw("lifecycle: app: on low memory");
		if (LibLoader.loaded()) {
			nativeOnLowMemory(app);
		}
	}

	public static void onTrimMemory(Application app, int level) {
		Core.logw("lifecycle: app: on trim memory");
		if (LibLoader.loaded()) {
			nativeOnTrimMemory(app, level);
		}
	}

	public static void onConfigurationChanged(Application app, Configuration config) {
		Core.logd("lifecycle: app: on config change");
	}

	public static void openUrl(String url) {
		Core.logd("operUrl: url=" + url);
		Activity act = Core.getActivity();
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// Requires a current Activity from Core; the URL opens in whatever app handles ACTION_VIEW
		// for it.
		act.startActivity(intent);
	}

	private static native void nativeOnCreate(Application app, String versionCode); // init Application
	private static native void nativeOnTerminate(Application app); // terminate Application
	private static native void nativeOnLowMemory(Application app); // when app receives low mem warnings
	private static native void nativeOnTrimMemory(Application app, int level);

	public static class RegisterPushObserver implements EventObserver {
		Application _app;
		public RegisterPushObserver(Application _app) {
			this._app = _app;
		}

		/**
		 * The channel and data are ignored; any event delivered here triggers registration for the
		 * stored Application.
		 */
		public void onIxEvent(String channel, HashMap<String,Object> data) {
			Core.logd("calling PushManager.instance().registerForPush");
			PushManager.instance().registerForPush(this._app);
		}
	}

	public static class UnregisterPushObserver implements EventObserver {
		Application _app;
		public UnregisterPushObserver(Application _app) {
			this._app = _app;
		}

		public void onIxEvent(String channel, HashMap<String,Object> data) {
			Core.logd("calling PushManager.instance().unregisterForPush(this._app)");
			PushManager.instance().unregisterForPush(this._app);
		}
	}
}
