package com.mz.jix.report;

import com.mz.jix.Core;

import io.sentry.core.Sentry;
import io.sentry.core.SentryEvent;
import io.sentry.core.SentryLevel;

/**
 * Java-side crash report, sent through Sentry when the engine is not loaded or its reporter
 * failed.
 */
public class JavaReporter {
    private static final long kBlockingFlushMillis = 5000;
    private static final JavaReporter _instance = new JavaReporter();

    private Throwable _crashed;

    public static JavaReporter instance() {
        return _instance;
    }

    public void setCrashedInfo(Throwable crashed) {
        _crashed = crashed;
    }

    /**
     * Sends the crash set last; with mustBlock the call waits until Sentry has sent it, as the
     * process may end right after.
     */
    public void send(boolean mustBlock) {
        if (_crashed == null) {
            Core.logw("jreporter: nothing to send");
            return;
        }
        SentryEvent event = new SentryEvent(_crashed);
        event.setLevel(SentryLevel.FATAL);
        Sentry.captureEvent(event);
        _crashed = null;
        if (mustBlock) {
            Sentry.flush(kBlockingFlushMillis);
        }
    }
}
