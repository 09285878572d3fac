/*
 * Checks LibLoader's native library loading and its fallbacks. load returns false when a library
 * cannot be linked, and the static _loaded flag set to false makes both activities show a bundled
 * bad-install page instead of reaching the engine. Recovery tries a copy at the workaround
 * location, then extraction of the lib/<abi>/ entry from the APK, then the same library directory
 * with the package suffix flipped from -1 to -2. nativeLoadFailure() reports the workaround used,
 * whether load recovered, the chained failures with their codes, and whether the library file
 * existed. The tests change ApplicationInfo and static flags and restore them in finally blocks.
 */
package com.mz.jix.libload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mz.jix.Core;
import com.mz.jix.EngineLog;
import com.mz.jix.MainActivity;
import com.mz.jix.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLoadFailureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String webPage(Activity activity) {
        // The bad-install page is expected to be the first child of the content view and to be a
        // WebView.
        WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(page).getLastLoadedUrl();
    }

    /** The page also takes back, touches, intents and results without reaching the engine. */
    @Test
    public void bothActivitiesShowTheBadInstallPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A library that exists nowhere cannot be loaded, even with every fallback.
        assertFalse(LibLoader.load(app, new String[] {"absent"}));
        // Forced back to true in finally, so later tests in this run still reach the engine.
        EngineLog.setStatic(LibLoader.class, "_loaded", false);
        try {
            String page = "file:///android_asset/badinstall_android.html";
            assertEquals(page, webPage(Robolectric.buildActivity(SplashActivity.class).setup().get()));
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = main.get();
            assertEquals(page, webPage(activity));
            // The log is captured before the back press, touch, new intent, result and permission
            // answer, and must be unchanged after all of them.
            List<String> engineCalls = EngineLog.lines();
            activity.onBackPressed();
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0));
            main.newIntent(new Intent().putExtra("push", "hello"));
            shadowOf(activity).callOnActivityResult(3, Activity.RESULT_OK, null);
            activity.onRequestPermissionsResult(7, new String[] {"android.permission.CAMERA"}, new int[] {0});
            assertEquals(engineCalls, EngineLog.lines());
        } finally {
            EngineLog.setStatic(LibLoader.class, "_loaded", true);
        }
    }

    @Test
    public void recoveryTriesPreviousFixThenApkExtractionThenFlippedPath() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApplicationInfo info = app.getApplicationInfo();
        String sourceDir = info.sourceDir;
        String nativeLibraryDir = info.nativeLibraryDir;
        // A real linkable library from the first java.library.path entry supplies the bytes for
        // every copy below.
        byte[] lib = Files.readAllBytes(Paths.get(System.getProperty("java.library.path").split(":")[0], "libfmod.so"));
        try {
            // A copy left at the workaround location lets load succeed without the other
            // fallbacks.
            Files.write(Util.getWorkaroundLibFile(app, "previous").toPath(), lib);
            assertTrue(LibLoader.load(app, new String[] {"previous"}));

            File apk = tmp.newFile("base.apk");
            // The APK holds a one-byte entry for another ABI and the real library for this ABI;
            // only the latter may be used.
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("lib/other-abi/libextracted.so"));
                zip.write(new byte[] {1});
                zip.putNextEntry(new ZipEntry("lib/" + Core.getCpuAbi() + "/libextracted.so"));
                zip.write(lib);
            }
            info.sourceDir = apk.getPath();
            // Clearing the flag lets extraction run again in this test.
            EngineLog.setStatic(ApkExtractLoader.class, "_libsWereUnpacked", false);
            // A fix copy from an earlier run that no longer links gives way to the extraction.
            Files.write(Util.getWorkaroundLibFile(app, "extracted").toPath(), new byte[] {0});
            assertTrue(LibLoader.load(app, new String[] {"extracted"}));
            // The extraction is reported as the zip workaround, and the load as recovered.
            assertEquals("zip workaround", LibLoader.nativeLoadFailure().hackUsed);
            assertTrue(LibLoader.nativeLoadFailure().recovered);

            File flipped = new File(tmp.getRoot(), "com.mz.jix-2/lib");
            assertTrue(flipped.mkdirs());
            Files.write(new File(flipped, "libflipped.so").toPath(), lib);
            // The library dir points at a -1 path that does not exist, while the library sits
            // under the -2 path.
            info.nativeLibraryDir = new File(tmp.getRoot(), "com.mz.jix-1/lib").getPath();
            assertTrue(LibLoader.load(app, new String[] {"flipped"}));
            assertEquals("flip workaround", LibLoader.nativeLoadFailure().hackUsed);
            // The library found under the flipped path is also left at its workaround location.
            assertTrue(Util.getWorkaroundLibFile(app, "flipped").exists());

            assertFalse(LibLoader.load(app, new String[] {"absent"}));
            Throwable flip = LibLoader.nativeLoadFailure().throwable;
            // With nothing to load, the last failure has code 10, caused by a code 6 failure,
            // caused in turn by the UnsatisfiedLinkError.
            assertEquals(10, ((NatLoadFailure) flip).code);
            assertEquals(6, ((NatLoadFailure) flip.getCause()).code);
            assertTrue(flip.getCause().getCause() instanceof UnsatisfiedLinkError);

            // A one-byte file is present but cannot link, so load fails while reporting that the
            // file exists.
            Files.write(new File(nativeLibraryDir(info), "libbroken.so").toPath(), new byte[] {0});
            assertFalse(LibLoader.load(app, new String[] {"broken"}));
            assertTrue(LibLoader.nativeLoadFailure().libExists);
        } finally {
            info.sourceDir = sourceDir;
            info.nativeLibraryDir = nativeLibraryDir;
        }
    }

    private static File nativeLibraryDir(ApplicationInfo info) {
        // The library dir may have been pointed somewhere new, so it is created if missing before
        // a file is written into it.
        File dir = new File(info.nativeLibraryDir);
        dir.mkdirs();
        return dir;
    }

    @Test
    public void extractionFailsWithCode2WithoutEntriesForThisAbi() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Cleared so extraction is attempted rather than skipped.
        EngineLog.setStatic(ApkExtractLoader.class, "_libsWereUnpacked", false);
        try {
            // The APK in use has no entries for this ABI, so extraction is expected to throw with
            // code 2.
            ApkExtractLoader.load(app, "none");
        } catch (NatLoadFailure e) {
            assertEquals(2, e.code);
            return;
        }
        // Reached only when load returned without throwing.
        throw new AssertionError("no failure");
    }
}
