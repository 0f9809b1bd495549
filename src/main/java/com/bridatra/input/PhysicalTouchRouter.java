package com.bridatra.input;

import android.view.MotionEvent;

/**
 * A touch whose first finger lands while no bridge touch is down is a native gesture: all its
 * events pass through until its last finger lifts or it is cancelled.
 */
final class PhysicalTouchRouter {
    private boolean nativeGesture;

    boolean passThrough(int action, boolean bridgeTouching) {
        if (action == MotionEvent.ACTION_DOWN) nativeGesture = !bridgeTouching;
        boolean result = nativeGesture;
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) nativeGesture = false;
        return result;
    }

    boolean isNativeGesture() {
        return nativeGesture;
    }
}
