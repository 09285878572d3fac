package com.mz.jix;

/**
 * Measures the time since it was made, for the load reports.
 */
public class TimeCheck {
    private final String _name;
    private final long _start = System.currentTimeMillis();

    public TimeCheck(String name) {
        _name = name;
    }

    public void print() {
        Core.logd("time: " + toString());
    }

    @Override
    public String toString() {
        return _name + ": " + Core.timeReportStr(_start, System.currentTimeMillis());
    }
}
