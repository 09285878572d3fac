/*
 * Provides string, file and APK-archive helpers: naming libraries, finding the twin install path,
 * copying, listing and clearing files in a private folder, and picking the device's ABI libraries
 * out of the APK. The methods hold no state besides the fixed folder name, and each works only on
 * the context, path, file or zip it is given.
 */
package com.mz.jix.libload;

import android.content.Context;
import android.widget.Toast;

import com.mz.jix.Core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers for the native library recovery paths.
 */
class Util {
    /**
     * Context.getDir creates this folder under the app's private data, with its "app_" prefix,
     * when it is missing.
     */
    private static final String kWorkaroundDirName = "libfix";

    /**
     * Holds a path with its install number flipped: "/data/app/pkg-1/lib" and
     * "/data/app/pkg-2/lib" are each other's flip. Invalid when the path has no install number.
     */
    static class FlipPathInfo {
        String path;
        String flippedPath;
        int n;
        /**
         * When no install number is found, valid stays false and n and flippedPath stay unset.
         */
        boolean valid = false;

        @Override
        public String toString() {
            return String.format(Locale.US, "flip info: valid=%s n=%d path=%s flipped=%s", valid, n, path, flippedPath);
        }
    }

    /**
     * "libfoo.so", "/any/dir/libfoo.so" and "foo" all give "foo".
     */
    static String libBasename(String libName) {
        String name = fileName(libName);
        if (name.startsWith("lib") && name.endsWith(".so")) {
            // "libfoo.so" has length 9, so substring(3, 6) keeps "foo". A name missing either the
            // prefix or the suffix is returned unchanged.
            name = name.substring(3, name.length() - 3);
        }
        return name;
    }

    static String fileName(String path) {
        // lastIndexOf gives -1 when there is no slash; adding 1 makes it 0, so the whole string is
        // returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static File getWorkaroundLibDir(Context context) {
        return context.getDir(kWorkaroundDirName, Context.MODE_PRIVATE);
    }

    static File getWorkaroundLibFile(Context context, String libMappedBaseName) {
        // Only builds the path (on Android, "foo" maps to "libfoo.so"); the file itself is not
        // created.
        return new File(getWorkaroundLibDir(context), System.mapLibraryName(libMappedBaseName));
    }

    static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    static FlipPathInfo getFlip(Context context, String path) {
        if (path == null) {
            // A null path gives null rather than an invalid info, so callers must check for both.
            return null;
        }
        FlipPathInfo info = new FlipPathInfo();
        info.path = path;
        // Matches the quoted package name, so its dots are literal, followed by "-1" or "-2" and
        // then a slash or the end of the path. Only the first match is used. For example,
        // "/data/app/com.x-1/lib" gives n = 1, and 3 - n gives the flipped path
        // "/data/app/com.x-2/lib".
        Matcher m = Pattern.compile("(" + Pattern.quote(context.getPackageName()) + "-)([12])(/|$)").matcher(path);
        if (m.find()) {
            info.n = Integer.parseInt(m.group(2));
            info.flippedPath = path.substring(0, m.start(2)) + (3 - info.n) + path.substring(m.end(2));
            info.valid = true;
        }
        return info;
    }

    static String getFilesStrInDir(File dir) {
        return getFilesStrInDir(dir.getAbsolutePath(), false);
    }

    /**
     * Lists "name(size)" for each file, with the contents of sub folders when recursive.
     */
    static String getFilesStrInDir(String dirPath, boolean recursive) {
        File[] files = new File(dirPath).listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, so this
        // message stands in for the list.
        if (files == null) {
            return dirPath + ": not a dir";
        }
        StringBuilder builder = new StringBuilder(dirPath).append(':');
        for (File f : files) {
            if (f.isDirectory()) {
                // A recursive listing nests each sub folder's own listing in brackets; otherwise
                // the folder shows only as its name with a trailing "/".
                builder.append(' ').append(recursive ? "[" + getFilesStrInDir(f.getAbsolutePath(), true) + "]" : f.getName() + "/");
            } else {
                builder.append(' ').append(f.getName()).append('(').append(f.length()).append(')');
            }
        }
        return builder.toString();
    }

    static void deleteFilesInDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                // Only direct children are removed. File.delete fails on a non-empty sub folder,
                // which is then only logged while the loop goes on.
                if (!f.delete()) {
                    Core.loge("libload: failed to delete " + f.getAbsolutePath());
                }
            }
        }
    }

    static void copy(File from, File to) throws IOException {
        // try-with-resources closes both streams even when the copy fails; FileOutputStream
        // overwrites any existing target.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    static String getAllLibsStrInApk(ZipFile apk) {
        StringBuilder builder = new StringBuilder("libs in " + apk.getName() + ":");
        Enumeration<? extends ZipEntry> entries = apk.entries();
        while (entries.hasMoreElements()) {
            String name = entries.nextElement().getName();
            // Lists every lib/ entry of any ABI, for logging.
            if (name.startsWith("lib/")) {
                builder.append(' ').append(name);
            }
        }
        return builder.toString();
    }

    /**
     * The ".so" entries under lib/ for this device's preferred ABI.
     */
    static ArrayList<ZipEntry> getCpuLibsInApk(ZipFile apk) {
        // For example, with ABI "arm64-v8a", "lib/arm64-v8a/libfoo.so" is kept and
        // "lib/armeabi-v7a/libfoo.so" is skipped.
        String prefix = "lib/" + Core.getCpuAbi() + "/";
        ArrayList<ZipEntry> libs = new ArrayList<>();
        Enumeration<? extends ZipEntry> entries = apk.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // startsWith also accepts ".so" entries in deeper folders under the prefix.
            if (entry.getName().startsWith(prefix) && entry.getName().endsWith(".so")) {
                libs.add(entry);
            }
        }
        return libs;
    }
}
