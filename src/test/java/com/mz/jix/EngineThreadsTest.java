package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class EngineThreadsTest {
    @Test
    public void nativeThreadRunsTheEngineProcAndRefusesANullOne() throws Exception {
        NativeThread thread = new NativeThread("ix-main", 42L, 7L);
        thread.start();
        thread.join();
        assertTrue(EngineLog.lines().contains("NativeThread.nativeThreadProc 42 7"));
        try {
            // A proc of 0 is the null case, and the constructor throws before any thread exists.
            new NativeThread("ix-null", 0L, 7L);
            throw new AssertionError("accepted a null proc");
        } catch (InvalidParameterException expected) {
        }
    }

    @Test
    public void blockingRunOnUiThreadWaitsForTheUiThread() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread[] ranOn = new Thread[1];
        BlockingRunOnUiThread blocking = new BlockingRunOnUiThread(() -> ranOn[0] = Thread.currentThread());
        Thread caller = new Thread(blocking::execute);
        caller.start();
        // The caller blocks until the UI thread has run the task, and the main looper only runs
        // posted work when idled, so the loop pumps it in 10 ms steps until the caller ends.
        while (caller.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            caller.join(10);
        }
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);

        // From the UI thread itself it runs at once; a watchdog ends a wait that would never end.
        Thread uiThread = Thread.currentThread();
        boolean[] hung = new boolean[1];
        // A wait on the UI thread for itself could never end, so after 5 seconds the watchdog
        // flags the hang and interrupts the test thread to break it.
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                hung[0] = true;
                uiThread.interrupt();
            } catch (InterruptedException done) {
            }
        });
        watchdog.start();
        ranOn[0] = null;
        blocking.execute();
        watchdog.interrupt();
        watchdog.join();
        // Clears any interrupt flag the watchdog set so it does not reach later code.
        Thread.interrupted();
        assertFalse("execute on the UI thread waited forever", hung[0]);
        assertSame(uiThread, ranOn[0]);
    }

    @Test
    public void classLoaderWrapperLoadsAppClassesAndWrapsFailures() {
        assertSame(Core.class, ClassLoaderWrapper.LoadClass("com.mz.jix.Core"));
        try {
            ClassLoaderWrapper.LoadClass("com.mz.jix.Missing");
            throw new AssertionError("loaded a missing class");
        } catch (RuntimeException e) {
            assertEquals(ClassNotFoundException.class, e.getCause().getClass());
        }
    }
}
