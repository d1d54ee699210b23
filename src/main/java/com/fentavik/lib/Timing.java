/*
 * Measures elapsed milliseconds with SystemClock.elapsedRealtime from the last start(). checkpoint
 * records each lap and restarts the clock, and stop freezes the reading. total and average sum the
 * laps, falling back to the running duration when no lap exists.
 */
package com.fentavik.lib;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Timing {
    private long _startTime;

    private List<Long> mLaps = new ArrayList<Long>();
    /**
     * -1 means running; duration() treats any positive value as a frozen reading.
     */
    private long _stoppedDuration = -1;

    public Timing() {
        start();
    }

    /**
     * Copies the start time and laps, but the copy's frozen duration stays -1.
     */
    public Timing(Timing other) {
        _startTime = other._startTime;
        mLaps.addAll(other.mLaps);
    }

    @Override
    public String toString() {
        // Laps 120 and 80 give "[120, 80] 200 ms"; with no laps it shows the current duration.
        return ""
                + (mLaps.size() > 0
                ? "[" + TextUtils.join(", ", mLaps) + "] " + total() : duration())
                + " ms";
    }

    /**
     * The copy is frozen at this moment's duration, so its toString no longer changes.
     */
    public Object format() {
        Timing t = new Timing(this);
        t._stoppedDuration = duration();
        return t;
    }

    public String toStringSec() {
        return "" + ((float) duration() / 1000f);
    }

    public long average() {
        // With no lap, this returns the running duration.
        if (mLaps.size() < 1)
            return duration();

        long value = 0;
        for (long lap : mLaps)
            value += lap;
        // Integer division truncates: laps 10 and 15 average to 12.
        return value / mLaps.size();
    }

    public long total() {
        if (mLaps.size() < 1)
            return duration();

        long value = 0;
        for (long lap : mLaps)
            value += lap;
        return value;
    }

    public void start() {
        _stoppedDuration = -1;
        _startTime = SystemClock.elapsedRealtime();
    }

    public void startOver() {
        mLaps.clear();
        start();
    }

    public long duration() {
        return _stoppedDuration > 0
                ? _stoppedDuration
                : (SystemClock.elapsedRealtime() - _startTime);
    }

    /**
     * Measures from the last start even if stopped; 250 ms after start it records 250 and
     * restarts.
     */
    public long checkpoint() {
        long time = (SystemClock.elapsedRealtime() - _startTime);
        mLaps.add(time);
        start();
        return time;
    }

    public void stop() {
        _stoppedDuration = duration();
    }

    public boolean hasPassed(long milliseconds) {
        return duration() > milliseconds;
    }
}
