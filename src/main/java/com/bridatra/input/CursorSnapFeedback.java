package com.bridatra.input;

/**
 * A short wiggle of the cursor after it snaps: the drawing turns up to 12° either way, twice,
 * fading over 240 ms.
 */
final class CursorSnapFeedback {
    private static final long MILLIS = 240;

    private long startTime;
    private boolean active;
    private float angle;

    void start(long now) {
        startTime = now;
        angle = 0;
        active = true;
    }

    /**
     * Updates the angle and returns true when the drawing must be refreshed.
     */
    boolean sample(long now) {
        if (!active) return false;
        float t = Math.min(1f, Math.max(0, (now - startTime) / (float) MILLIS));
        angle = t >= 1 ? 0 : (float) (12 * Math.sin(t * 4 * Math.PI) * (1 - t));
        if (t >= 1) active = false;
        return true;
    }

    /**
     * Degrees to turn the cursor drawing.
     */
    float angle() {
        return angle;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Returns true when a wiggle was stopped, so the cursor is redrawn upright.
     */
    boolean cancel() {
        boolean was = active;
        active = false;
        angle = 0;
        return was;
    }
}
