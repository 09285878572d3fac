/*
 * Loads each named native library in order through System.loadLibrary and, on an
 * UnsatisfiedLinkError, tries recoveries before giving up. If the file is present in
 * nativeLibraryDir, the failure is reported as unresolved symbols and loading stops; otherwise a
 * copy in the workaround location is tried, then ApkExtractLoader, then FlipPathLoader. The
 * outcome is kept in static state: _loaded, and _natLoadFailure, read through nativeLoadFailure().
 * load returns false at the first library that cannot be loaded, leaving later names unattempted.
 */
package com.mz.jix.libload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.mz.jix.Core;
import com.mz.jix.TimeCheck;

import io.sentry.core.Sentry;

import java.io.File;

public class LibLoader {
    /**
     * Becomes true once every library loads, and also as soon as a workaround succeeds for one
     * library, so it can stay true even when a later library then fails.
     */
    private static boolean _loaded = false;
    public static boolean loaded() {
        return _loaded;
    }

    /**
     * Holds the last failed or recovered load. recovered and hackUsed are set only by a
     * workaround, and libExists means the file was present but did not link.
     */
    public static class NativeLoadFailure {
        public Throwable throwable;
        boolean recovered = false;
        boolean libExists = false;
        String hackUsed = null;
    }

    /**
     * Not reset at the start of load, so after a fully successful call it may hold this call's
     * recovered failure or one left from an earlier call.
     */
    private static NativeLoadFailure _natLoadFailure = null;

    public static NativeLoadFailure nativeLoadFailure() {
        return _natLoadFailure;
    }

    /**
     * Each name is reduced by Util.libBasename and mapped with System.mapLibraryName; the mapped
     * file name is what every recovery looks for. Returns true only when every library loaded or
     * was recovered.
     */
    public static boolean load(Context context, final String[] libNames) {
        for (String libName : libNames) {
            String libMappedBaseName = Util.libBasename(libName);
            String libMappedFileName = System.mapLibraryName(libMappedBaseName);
            Core.logr(String.format("libload: loading %s: %s -> %s", libName, libMappedBaseName, libMappedFileName));
            try {
                System.loadLibrary(libMappedBaseName);
                Sentry.addBreadcrumb("ok: sys loaded " + libMappedFileName);
            } catch (UnsatisfiedLinkError linkError) {
                _natLoadFailure = new NativeLoadFailure();
                _natLoadFailure.throwable = linkError;
                Core.loge("Native load failed:\n" + Log.getStackTraceString(linkError));
                Sentry.addBreadcrumb("sys loadlib '" + libMappedBaseName + "' failed: link");

                String originalLibLoc = context.getApplicationInfo().nativeLibraryDir;
                boolean libExists = new File(originalLibLoc, libMappedFileName).exists();
                // A file that is present but did not link cannot be helped by another copy, so no
                // workaround runs; the error goes to Sentry and load stops with false.
                if (libExists) {
                    Sentry.addBreadcrumb("original lib exists: missing def");
                    _natLoadFailure = new NativeLoadFailure();
                    _natLoadFailure.libExists = true;
                    _natLoadFailure.throwable = linkError;
                    Util.showToast(context, "Native load failed: unresolved symbol");
                    Sentry.captureException(linkError);
                    return false;
                }

                // Check fix dir for this
                File previousFix = Util.getWorkaroundLibFile(context, libMappedBaseName);
                Sentry.addBreadcrumb(String.format("lib fix name %s exists? %s ", previousFix.getAbsoluteFile(), String.valueOf(previousFix.exists())));
                // This is a copy left by an earlier flip recovery; loading it skips extraction
                // entirely. A copy that no longer links falls through to the other recoveries.
                if (previousFix.exists()) {
                    try {
                        System.load(previousFix.getAbsolutePath());
                        Sentry.addBreadcrumb("ok: loaded previous fix " + previousFix);
                        Core.logr(String.format("libload: %s recovered from previous fix", previousFix.getName()));
                        continue; //load next
                    } catch (UnsatisfiedLinkError staleFix) {
                        // The extraction below empties the fix dir and unpacks a fresh copy.
                    }
                }

                Util.showToast(context, "Bad installation detected. Recovery applied.");
                // Directory listings are recorded before extraction empties and refills the
                // workaround directory.
                addLibPathsReport(context);

                // Lib doesn't exist in the original loc
                // Proceed to recover
                try {
                    String recoveryAttempt = "zip workaround";
                    _natLoadFailure.hackUsed = recoveryAttempt;
                    // ApkExtractLoader.load returns true or throws, so passing this check means
                    // the extracted copy is linked.
                    if (!ApkExtractLoader.load(context, libMappedBaseName)) {
                        // Shouldn't happen, however:
                        throw new NatLoadFailure(0, recoveryAttempt, linkError);
                    }
                    _natLoadFailure.recovered = true;
                    _loaded = true;
                } catch (Exception ex1) {
                    // Chains the original link error under the extraction failure when that
                    // exception has no cause yet.
                    if (ex1.getCause() == null)
                        ex1.initCause(linkError);
                    _natLoadFailure.throwable = ex1;

                    String msg0 = String.format("%s failed: %s. Attemping %s ", _natLoadFailure.hackUsed, ex1.getClass().getName(), "flip workaround");
                    Sentry.addBreadcrumb(msg0);
                    String flipAttempt = "flip workaround";
                    _natLoadFailure.hackUsed = flipAttempt;
                    try {
                        // Try flip path
                        if (!FlipPathLoader.load(context, libMappedBaseName)) {
                            throw new NatLoadFailure(0, flipAttempt);
                        }
                        _natLoadFailure.recovered = true;
                        _loaded = true;
                    } catch (Throwable ex2) {
                        // Chained so the captured exception leads from the flip failure to the
                        // extraction failure and, where it was attached, the link error.
                        if (ex2.getCause() == null)
                            ex2.initCause(ex1);
                        // The fresh record drops hackUsed and recovered, so the reported failure
                        // names the tried workarounds only through its cause chain.
                        _natLoadFailure = new NativeLoadFailure();
                        _natLoadFailure.throwable = ex2;
                        Sentry.addBreadcrumb("unknown failure on sys loadlib for " + libMappedBaseName);
                        Sentry.captureException(_natLoadFailure.throwable);
                        return false;
                    }
                }
            } catch (Exception ex) {
                Core.loge("Load failed:\n" + Log.getStackTraceString(ex));
                _natLoadFailure = new NativeLoadFailure();
                _natLoadFailure.throwable = ex;
                Sentry.addBreadcrumb("unknown failure on sys loadlib for " + libMappedBaseName);
                Sentry.captureException(_natLoadFailure.throwable);
                return false;
            }
        }

        NativeLoadFailure fail = _natLoadFailure;
        Core.logr("libload: ok, all loaded");
        _loaded = true;
        return true;
    }

    /**
     * Records as breadcrumbs the listings of the workaround directory, dataDir, dataDir/lib,
     * nativeLibraryDir and its flipped path, and whether the source APK and its flipped path
     * exist. Any Throwable is caught, so this reporting never ends the recovery.
     */
    private static void addLibPathsReport(Context context) {
        Core.logd("libload: adding lib paths info to report");
        try {
            TimeCheck timeCheck = new TimeCheck("addLibPathsReport");
            ApplicationInfo ai = context.getApplicationInfo();
            Sentry.addBreadcrumb("(fix dir) " + Util.getFilesStrInDir(Util.getWorkaroundLibDir(context)));
            String dataDireStr = Util.getFilesStrInDir(ai.dataDir, true);
            String dataDirLibStr = Util.getFilesStrInDir(ai.dataDir + "/lib", true);
            Sentry.addBreadcrumb("(dataDir) " + dataDireStr);
            Sentry.addBreadcrumb("(dataDir/lib) " + dataDirLibStr);
            String nativeLibDir = ai.nativeLibraryDir;
            Sentry.addBreadcrumb("(nativeLibDir) " + Util.getFilesStrInDir(nativeLibDir, true));
            Util.FlipPathInfo nativeLinLibDir = Util.getFlip(context, nativeLibDir);
            if (nativeLinLibDir == null) {
                Sentry.addBreadcrumb("native lib dir " + nativeLibDir + ": null flip info");
            } else {
                Sentry.addBreadcrumb("(flipped nativeLibDir) " + Util.getFilesStrInDir(nativeLinLibDir.flippedPath, true));
            }
            String src = ai.sourceDir;

            Sentry.addBreadcrumb(String.format("(source apk) %s exists? %s", src, String.valueOf(new File(src).exists())));
            Util.FlipPathInfo flipSrc = Util.getFlip(context, src);
            if (flipSrc == null || !flipSrc.valid) {
                Sentry.addBreadcrumb("(flipped source apk) null/invalid flip info");
            } else {
                src = flipSrc.flippedPath;
                Sentry.addBreadcrumb(String.format("(flipped source apk) %s exists? %s", src, String.valueOf(new File(src).exists())));
            }
            timeCheck.print();
        } catch (Throwable ex) {
            Sentry.addBreadcrumb("throw caught: " + ex.getMessage());
        }
    }
}
