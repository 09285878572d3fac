/*
 * Checks that posting CoreExitRequest finishes the activity and asks the runtime to exit with
 * status 0. ExitCatcher, installed as the security manager around the post, records the exit
 * status and throws so the JVM keeps running.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class ExitRequestTest {
    /** Stops the exit the request asks for, and keeps its status. */
    private static class ExitCatcher extends SecurityManager {
        Integer status;

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing stops System.exit from ending the test run, after the status is kept.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void exitRequestFinishesTheActivityAndEndsTheProcessWithZero() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExitCatcher catcher = new ExitCatcher();
        System.setSecurityManager(catcher);
        try {
            EventManager.instance().post("CoreExitRequest", null);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Removed in finally so later tests run without the catcher even if idling throws.
            System.setSecurityManager(null);
        }
        assertTrue(activity.isFinishing());
        assertEquals(Integer.valueOf(0), catcher.status);
    }
}
