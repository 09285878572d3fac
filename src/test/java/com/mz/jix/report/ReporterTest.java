/*
 * Checks that CrashReporter passes crash data, appended data, checkpoints and app start and end
 * marks to their native counterparts in the order called, as recorded in EngineLog. It also checks
 * that JavaReporter sends a crash set through setCrashedInfo through Sentry at fatal level only
 * once, however often send is called.
 */
package com.mz.jix.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mz.jix.EngineLog;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReporterTest {
    @Test
    public void crashDataCheckpointsAndMarksReachTheEngine() {
        CrashReporter reporter = CrashReporter.instance();
        reporter.setCrashData("k", "v");
        reporter.appendCrashData("k", "w");
        reporter.checkpoint("Lifecycle", "step");
        reporter.markAppStart();
        reporter.markAppEnd();
        // subList(1, 6) skips the log's first line and takes the five calls in the order they were
        // made.
        assertEquals(List.of("CrashReporter.nativeSetCrashData k v", "CrashReporter.nativeAppendCrashData k w",
                "CrashReporter.nativeCheckpoint Lifecycle step", "CrashReporter.nativeMarkAppStart",
                "CrashReporter.nativeMarkAppEnd"), EngineLog.lines().subList(1, 6));
    }

    @Test
    public void javaReportGoesOutThroughSentryOnce() {
        List<SentryEvent> sent = new ArrayList<>();
        // A local DSN enables the client; beforeSend records each event and returns null, so
        // Sentry drops it instead of sending it.
        Sentry.init(options -> {
            options.setDsn("https://key@localhost/1");
            options.setBeforeSend((event, hint) -> {
                sent.add(event);
                return null;
            });
        });
        try {
            RuntimeException crash = new RuntimeException("boom");
            JavaReporter.instance().setCrashedInfo(crash);
            JavaReporter.instance().send(true);
            // The second send adds nothing, so exactly one fatal event carrying the exception
            // message is captured.
            JavaReporter.instance().send(true);
            assertEquals(1, sent.size());
            assertEquals(SentryLevel.FATAL, sent.get(0).getLevel());
            assertEquals("boom", sent.get(0).getExceptions().get(0).getValue());
        } finally {
            // Closing Sentry keeps this configuration from reaching other tests.
            Sentry.close();
        }
    }
}
