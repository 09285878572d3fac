/*
 * Every public call passes through one check of the engine's load state. When the engine is
 * loaded, the matching native function gets the arguments; otherwise a warning naming the call is
 * logged and the data is lost. A single shared instance serves all callers.
 */
package com.mz.jix.report;

import com.mz.jix.Core;
import com.mz.jix.libload.LibLoader;

/**
 * Hands crash data, checkpoints and the app's start and end marks to the engine's crash
 * reporter, which writes them into its crash dump. Without the engine they are only logged.
 */
public class CrashReporter {
    private static final CrashReporter _instance = new CrashReporter();

    public static CrashReporter instance() {
        return _instance;
    }

    public void setCrashData(String key, String value) {
        if (engineLoaded("set " + key)) {
            nativeSetCrashData(key, value);
        }
    }

    public void appendCrashData(String key, String value) {
        if (engineLoaded("append " + key)) {
            nativeAppendCrashData(key, value);
        }
    }

    public void checkpoint(String category, String message) {
        if (engineLoaded("checkpoint " + category)) {
            nativeCheckpoint(category, message);
        }
    }

    public void markAppStart() {
        if (engineLoaded("app start")) {
            nativeMarkAppStart();
        }
    }

    public void markAppEnd() {
        if (engineLoaded("app end")) {
            nativeMarkAppEnd();
        }
    }

    /**
     * The label names the dropped call in the warning, for example "set version". The load state
     * is read twice, once for the log and once for the result, so each call made while the library
     * is not loaded returns false.
     */
    private static boolean engineLoaded(String what) {
        if (!LibLoader.loaded()) {
            Core.logw("crash reporter: " + what + " dropped due to so load failure");
        }
        return LibLoader.loaded();
    }

    private static native void nativeSetCrashData(String key, String value);
    private static native void nativeAppendCrashData(String key, String value);
    private static native void nativeCheckpoint(String category, String message);
    private static native void nativeMarkAppStart();
    private static native void nativeMarkAppEnd();
}
