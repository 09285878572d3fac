/*
 * Recovers a native library by loading it from the alternate directory that Util.getFlip derives
 * from the app's native library directory. If the flip info is valid and the mapped library file
 * exists there, it is loaded by absolute path and then copied to Util.getWorkaroundLibFile, the
 * location LibLoader tries first after a later link failure. Invalid flip info or a missing file
 * throws NatLoadFailure code 10.
 */
package com.mz.jix.libload;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mz.jix.Core;

import io.sentry.core.Sentry;

import java.io.File;

public class FlipPathLoader {
    public static boolean load(Context context, String libMappedBaseName) throws NatLoadFailure {
        String libName = System.mapLibraryName(libMappedBaseName);
        Sentry.addBreadcrumb("attempt flip hack for " + libName);
        ApplicationInfo ai = context.getApplicationInfo();
        Util.FlipPathInfo flip = Util.getFlip(context, ai.nativeLibraryDir);
        if (flip == null || !flip.valid) {
            String fmsg = flip == null ? "null" : flip.toString();
            Core.loge("libload: flip: " + fmsg);
            Sentry.addBreadcrumb("flip hack failed: abort due to invalid flip info: " + fmsg);
            throw new NatLoadFailure(10, "invalid flip info: " + fmsg);
        }
        Sentry.addBreadcrumb(flip.toString());
        File flipTarget = new File(flip.flippedPath + '/' + libName);
        Core.logd(String.format(Core.getCurrentLocale(),
                "libload: flip current n=%d: trying: %s\n. Exists? %s ", flip.n, flipTarget.getAbsolutePath(), String.valueOf(flipTarget.exists())));
        if (!flipTarget.exists()) {
            Core.logw("libload: flip: doesn't exist: " + flipTarget.getAbsolutePath());
            Sentry.addBreadcrumb(String.format(Core.getCurrentLocale(), "flip failed: %s doesn't exist: ", flipTarget.getAbsolutePath()));
            Sentry.addBreadcrumb("flip hack failed: flipped lib doesn't exist");
            throw new NatLoadFailure(10, "flipped doesn't exist: " + flipTarget.getAbsolutePath());
        }
        Sentry.addBreadcrumb("loading existing path: " + flipTarget.getAbsolutePath());
        // Not wrapped, so an UnsatisfiedLinkError here reaches the caller and no copy is made.
        System.load(flipTarget.getAbsolutePath());
        Core.logr("libload: flip: success: sys loaded path " + flipTarget.getAbsolutePath());
        Sentry.addBreadcrumb("ok: sys loaded flipped path");

        File copyTarget = Util.getWorkaroundLibFile(context, libMappedBaseName);
        // A failed copy is only logged; the library is already loaded, so the method still returns
        // true.
        try {
            Util.copy(flipTarget, copyTarget);
            Sentry.addBreadcrumb("copied lib to " + copyTarget.getAbsolutePath());
        } catch (Exception copyEx) {
            Sentry.addBreadcrumb("flip: failed to copy lib: " + copyEx.getClass().getName());
            Core.loge("flip: failed to copy " + copyEx.toString());
        }

        return true;
    }
}
