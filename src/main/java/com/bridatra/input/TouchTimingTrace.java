package com.bridatra.input;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Logs the timing of each dispatched touch frame: its action, pointers, time since the gesture's
 * down, gap since the previous frame of the gesture, and how late it is dispatched.
 */
final class TouchTimingTrace {
    private long previous;

    void observe(PointerStream.Frame frame) {
        boolean first = frame.action == MotionEvent.ACTION_DOWN;
        Log.i("LevelUpTiming", MotionEvent.actionToString(frame.action)
                + " index=" + frame.actionIndex + " pointers=" + frame.points.size()
                + " sinceDown=" + (frame.eventTime - frame.downTime)
                + " gap=" + (first ? 0 : frame.eventTime - previous)
                + " late=" + (SystemClock.uptimeMillis() - frame.eventTime));
        previous = frame.eventTime;
    }
}
