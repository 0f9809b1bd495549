package com.bridatra.input;

/**
 * Moves a point from start to target over a time, easing out (fast first, slowing at the end).
 * A time of 0 or less lands on the target at the first sample.
 */
final class SnapAnimation {
    private float startX;
    private float startY;
    private float targetX;
    private float targetY;
    private long startTime;
    private long millis;
    private float x;
    private float y;
    private boolean active;

    void start(float x0, float y0, float x1, float y1, long now, long millis) {
        startX = x = x0;
        startY = y = y0;
        targetX = x1;
        targetY = y1;
        startTime = now;
        this.millis = millis;
        active = true;
    }

    /**
     * Updates the position and returns true while active; the final sample ends the animation.
     */
    boolean sample(long now) {
        if (!active) return false;
        float t = millis <= 0 ? 1 : Math.max(0, Math.min(1f, (now - startTime) / (float) millis));
        float eased = 1 - (1 - t) * (1 - t) * (1 - t);
        x = startX + (targetX - startX) * eased;
        y = startY + (targetY - startY) * eased;
        if (t >= 1) active = false;
        return true;
    }

    float x() {
        return x;
    }

    float y() {
        return y;
    }

    boolean isActive() {
        return active;
    }

    void cancel() {
        active = false;
    }
}
