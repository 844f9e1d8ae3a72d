// Stand-in for com.google.firebase.perf.metrics.Trace of the Firebase Performance SDK, which is not
// served here. A trace records its start and stop times (SystemClock.elapsedRealtime) and nothing else.
package com.google.firebase.perf.metrics;

import android.os.SystemClock;

public class Trace {
    private final String name;
    private long startTime = -1L;
    private long stopTime = -1L;

    public Trace(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void start() {
        // A second start restarts the timing here, whereas the SDK ignores a start on a running
        // trace.
        startTime = SystemClock.elapsedRealtime();
        stopTime = -1L;
    }

    public void stop() {
        if (startTime >= 0L) {
            stopTime = SystemClock.elapsedRealtime();
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public boolean isRunning() {
        return startTime >= 0L && stopTime < 0L;
    }
}
