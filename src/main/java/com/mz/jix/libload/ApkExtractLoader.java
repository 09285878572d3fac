/*
 * Recovers a native library that the system loader could not find by copying this CPU's library
 * entries out of the installed APK into a workaround directory and loading the copy by absolute
 * path. load calls unpackLibsFromSourceOnce, which empties the directory, opens the APK named by
 * ApplicationInfo.sourceDir and writes each entry from Util.getCpuLibsInApk through extract; load
 * then System.load's the mapped file name from that directory. The static flag _libsWereUnpacked
 * is shared by all calls, so only the first call in a process unpacks and later calls only load.
 * Failures surface as NatLoadFailure with a numeric code, and each step leaves a Sentry
 * breadcrumb.
 */
package com.mz.jix.libload;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.mz.jix.Core;
import com.mz.jix.TimeCheck;

import io.sentry.core.Sentry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loader that unpacks libs from apk then load
 */
class ApkExtractLoader {
    /**
     * Set before unpacking starts, not after it succeeds, so an unpack that throws is not retried
     * in this process; a later load then only sees whatever files that attempt left and fails with
     * code 6 if the target is absent.
     */
    private static boolean _libsWereUnpacked = false;

    /**
     * Prepares libraries then loads
     *
     * @param libName mapped name eg lib{libName}.so
     * @return true only if loads successfully
     * @throws NatLoadFailure if fails to load
     */
    static boolean load(Context context, String libName) throws NatLoadFailure {
        Core.logr("libload: try extract apk to load " + libName);
        Sentry.addBreadcrumb(String.format(Core.getCurrentLocale(), "try extracting '%s' ", libName));
        File unpackDirLoc = Util.getWorkaroundLibDir(context);
        // wasUnpacked is always true when this returns, because a failed unpack throws
        // NatLoadFailure out of load instead of returning false.
        boolean wasUnpacked = unpackLibsFromSourceOnce(context, unpackDirLoc);
        // The unpacked file is looked up under the mapped name (base foo becomes libfoo.so on
        // Android), so it is found only if Util.fileName of some APK entry produced exactly that
        // name.
        File unpacked = new File(unpackDirLoc, System.mapLibraryName(libName));
        Core.logd("libload: will try lib file:" + unpacked.getAbsolutePath());
        Sentry.addBreadcrumb(String.format(Core.getCurrentLocale(), "unpacked? %s lib file %s exists? %s; ",
                String.valueOf(wasUnpacked), unpacked.getAbsolutePath(), String.valueOf(unpacked.exists())));
        if (unpacked.exists()) {
            try {
                Core.logd("libload: try sys load path on unpacked " + unpacked.getAbsolutePath());
                // Loading by absolute path bypasses the library search path that failed; any
                // Throwable, including UnsatisfiedLinkError, becomes NatLoadFailure code 5 with
                // the original as cause.
                System.load(unpacked.getAbsolutePath());
                Sentry.addBreadcrumb("success: sys path loaded: " + unpacked.getAbsolutePath());
                Core.logr("libload: sys load success for " + unpacked.getAbsolutePath());
                return true;
            } catch (Throwable systemLoadEx) {
                systemLoadEx.printStackTrace();
                Core.loge("libload: sys load failed for " + unpacked.getAbsolutePath());
                Sentry.addBreadcrumb(String.format(Core.getCurrentLocale(), "sys load path failed for %s", unpacked.getAbsolutePath()));
                throw new NatLoadFailure(5, String.format(Core.getCurrentLocale(), "sys path load failed with %s for %s",
                        systemLoadEx.getClass().getName(), unpacked.getAbsolutePath()), systemLoadEx);
            }
        } else {
            Sentry.addBreadcrumb(String.format(Core.getCurrentLocale(), "unpack failed: recovered lib file doesn't exist: %s", unpacked.getAbsolutePath()));
            Core.loge("libload: unpack failed: recovered lib doesnt exist, lib file: " + unpacked.getAbsolutePath());
            // Code 6: the unpack ran, now or earlier in the process, but no extracted entry has
            // the requested file name.
            throw new NatLoadFailure(6, "Unpacked target " + unpacked.getAbsolutePath() + " doesn't exist");
        }
    }

    /**
     * Diagnostic only: resolves the alternate path Util.getFlip derives from loc and, if a file
     * exists there, opens it as a zip and logs its library entries. An IOException is logged and
     * recorded as a breadcrumb rather than propagated.
     */
    void addSourceApkReport(Context context, File loc) {
        try {
            Util.FlipPathInfo fli = Util.getFlip(context, loc.getAbsolutePath());
            File fff = new File(fli.flippedPath);
            Core.logd("libload: checking other: " + fli.flippedPath);
            if (fff.exists()) {
                try (ZipFile apk = new ZipFile(fff, ZipFile.OPEN_READ)) {
                    Core.logd("libload: libs: " + Util.getAllLibsStrInApk(apk));
                }
            } else {
                Core.logd("libload: flipped doesn't exist");
                Sentry.addBreadcrumb("other src doesn't exist: " + fli.flippedPath);
            }
        } catch (IOException ex) {
            Core.loge("collect info exception: " + ex.toString());
            Sentry.addBreadcrumb("collect apk info ex: " + ex.getMessage());
        }
    }

    /**
     * Returns true at once on every call after the first. The first call lists and deletes the
     * contents of unpackLoc, creates it if needed and extracts the CPU's library entries; failures
     * are rethrown as NatLoadFailure, code 1 for directory creation or unexpected exceptions, 2
     * for no entries, 4 for IO.
     */
    private static boolean unpackLibsFromSourceOnce(final Context context, final File unpackLoc) throws NatLoadFailure {
        if (_libsWereUnpacked) {
            Core.logw("libload: apk libs were unpacked before");
            return true;
        }
        _libsWereUnpacked = true;
        final TimeCheck tc = new TimeCheck("unpack libs from source apk");
        Core.logr("libload: unpack libs once: to location: " + unpackLoc.getAbsolutePath());
        Sentry.addBreadcrumb("unpack apk libs to " + unpackLoc.getAbsolutePath());
        // Taken before the delete so the breadcrumb and log show what an earlier run left in the
        // directory.
        String beforeStr = Util.getFilesStrInDir(unpackLoc);

        Sentry.addBreadcrumb("prev files: " + beforeStr);
        // Clearing first is required because extract refuses to overwrite: createNewFile returns
        // false for an existing file and extract then throws IOException.
        Util.deleteFilesInDir(unpackLoc);
        if (!unpackLoc.exists()) {
            if (!unpackLoc.mkdirs()) {
                // Failed to create the directory.
                throw new NatLoadFailure(1, "failed to create unpack directory: " + unpackLoc.getAbsolutePath());
            }
        }

        Core.logd("libload: previous files in unpack location:\n " + beforeStr);
        try {
            ApplicationInfo app = context.getApplicationInfo();
            File apkLoc = new File(app.sourceDir);
            ZipFile apk2 = new ZipFile(apkLoc, ZipFile.OPEN_READ);
            Core.logd("libload: extracting source: " + app.sourceDir);
            String otherContentStr = Util.getAllLibsStrInApk(apk2);
            Sentry.addBreadcrumb(otherContentStr);
            Core.logd("libload: apk libs: " + otherContentStr);
            // cpuAbi is not passed to Util.getCpuLibsInApk; it only labels the zero-entries
            // failure. SUPPORTED_ABIS[0] is the preferred ABI from API 21 on, CPU_ABI before that.
            String cpuAbi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    ? Build.SUPPORTED_ABIS[0]
                    : Build.CPU_ABI;

            ArrayList<ZipEntry> rr = Util.getCpuLibsInApk(apk2);
            // The zip is closed here because both checks below throw without closing it.
            if (rr == null || rr.size() == 0)
                apk2.close();
            if (rr == null)
                throw new NatLoadFailure(2, "Null zip entries for " + apk2.getName(), new NullPointerException());
            if (rr.size() == 0)
                throw new NatLoadFailure(2, "Zero lib entries in " + apk2.getName() + " for cpuAbi " + cpuAbi);

            // Entries are written side by side in unpackLoc under the names Util.fileName gives
            // them; if two entries map to one name, the second createNewFile fails and the whole
            // unpack stops with code 4.
            for (ZipEntry e : rr) {
                String ename = Util.fileName(e.getName());
                File me = new File(unpackLoc.getAbsolutePath(), ename);
                try {
                    extract(apk2, e, me);
                } catch (IOException ex) {
                    // A partly written file is removed so no truncated library is left to load,
                    // and the zip is closed before rethrowing as code 4.
                    if (me.exists()) {
                        // Failed. cleanup
                        if (!me.delete()) {
                            // Failed to cleanup.
                            Core.loge("libload: cleanup failed to delete " + me.getAbsolutePath());
                        }
                    }
                    apk2.close();
                    String msg = String.format(Core.getCurrentLocale(), "failed to unzip entry %s to %s", e.getName(), me.getAbsolutePath());
                    throw new NatLoadFailure(4, msg, ex);
                }
            }
            apk2.close();
        } catch (IOException ex) {
            Core.loge("libload: failed to unpack native libraries due to IO: " + ex.toString());
            throw new NatLoadFailure(4, "upack failed", ex);
        } catch (NatLoadFailure ex) {
            Core.loge("libload: unpack failed: " + ex.getMessage());
            throw ex;
        } catch (Exception ex) {
            Core.loge("libload: failed to unpack due to unknown ex: " + ex.toString());
            throw new NatLoadFailure(1, "upack failed", ex);
        }
        tc.print();
        Sentry.addBreadcrumb("ok: unpack done: " + tc.toString());
        return true;
    }


    /**
     * Creates dest as a new file, copies the entry through a 16 KiB buffer, then makes it readable
     * and executable by everyone and writable by the owner. Throws IOException if dest already
     * exists, so callers must clear the target first. Permission results only change the
     * breadcrumb text; the method returns true whenever it does not throw.
     */
    public static boolean extract(ZipFile src, ZipEntry entry, File dest) throws IOException {
        InputStream in = null;
        FileOutputStream out = null;
        TimeCheck tca = new TimeCheck("unzip " + entry.getName());
        Core.logr("libload: extracting " + entry.getName() + " to: " + dest.getAbsolutePath());
        Sentry.addBreadcrumb("extracting " + entry.getName());
        boolean allset = false;
        if (dest.createNewFile()) {
            try {
                in = src.getInputStream(entry);
                out = new FileOutputStream(dest);
                byte[] buffer = new byte[16 * 1024];
                int bread;
                // read returns -1 at end of stream, so the loop stops on any count not above zero.
                while ((bread = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bread);
                }
            } finally {
                // The nested finally still closes out when closing in throws.
                try {
                    if (in != null)
                        in.close();
                } finally {
                    if (out != null)
                        out.close();
                }
            }
            allset = dest.setReadable(true, false);
            // Short-circuit: after the first permission call that fails, the later ones are
            // skipped and allset stays false.
            allset = allset && dest.setExecutable(true, false);
            allset = allset && dest.setWritable(true);
        } else {
            Core.loge("target file already exists: " + dest.getAbsolutePath());
            throw new IOException("Already exists: " + dest.getAbsolutePath());
        }
        String miniYapa = tca.toString();
        Core.logd("libload: " + miniYapa);
        Sentry.addBreadcrumb(miniYapa);
        Sentry.addBreadcrumb("ok: unzipped " + dest.getAbsolutePath() + (allset ? " permissions set okay!" : " permissions not set okay!"));
        return true;
    }

    /**
     * Deletes every entry of dir whose file name is not in keeps. Returns false if any delete
     * fails, if listFiles yields null (dir is not a directory or cannot be read), or if anything
     * throws. File.delete does not recurse, so a non-empty subdirectory counts as a failed delete.
     * Example: entries liba.so and libb.so with keeps {liba.so} keep liba.so, delete libb.so and
     * return true.
     */
    static boolean cleanFiles(File dir, String[] keeps) {
        Core.logd("libload: removing " + dir.getAbsolutePath());
        Sentry.addBreadcrumb("cleaning fix dir");
        boolean success = true;
        ArrayList<String> kept = new ArrayList<>(keeps.length);
        ArrayList<String> deleted = new ArrayList<>(keeps.length);
        try {
            File[] entries = dir.listFiles();
            if (entries == null) {
                Sentry.addBreadcrumb("err: cleaning fix dir: not a dir: " + dir.getName());
                return false;
            }
            for (File ee : entries) {
                String fname = Util.fileName(ee.getName());
                if (Arrays.asList(keeps).contains(fname)) {
                    kept.add(fname);
                    continue;
                }
                if (!ee.delete()) {
                    Core.loge("libload: failed to remove " + fname);
                    Sentry.addBreadcrumb("failed to remove " + fname);
                    success = false;
                } else
                    deleted.add(fname);
            }
        } catch (Throwable ex) {
            Core.loge("libload: failed to remove old libs: " + ex);
            Sentry.addBreadcrumb("remove ex: " + ex);
            return false;
        }
        String msg = String.format(Core.getCurrentLocale(), "Ok: Removed success. Kept %d files. Deleted %d files.",
                kept.size(), deleted.size());
        Sentry.addBreadcrumb(msg);
        return success;
    }
}
