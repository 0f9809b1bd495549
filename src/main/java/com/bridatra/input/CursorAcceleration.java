package com.bridatra.input;

/**
 * Cursor speed multiplier. In linear mode it is always linearMultiplier. In acceleration mode it
 * starts at linearMultiplier and rises to acceleratedMultiplier over RAMP_SECONDS of a near-full
 * push (length 0.9 or more); a lighter push or a reset starts the ramp again.
 */
final class CursorAcceleration {
    private static final float RAMP_SECONDS = .6f;

    private final float acceleratedMultiplier;
    private final float linearMultiplier;
    private boolean enabled;
    private boolean toggleHeld;
    private float held;

    CursorAcceleration(float acceleratedMultiplier, float linearMultiplier, boolean enabled) {
        this.acceleratedMultiplier = acceleratedMultiplier;
        this.linearMultiplier = linearMultiplier;
        this.enabled = enabled;
    }

    float multiplier(float dx, float dy, float frameSeconds) {
        if (!enabled) return linearMultiplier;
        if (dx * dx + dy * dy < .81f) held = 0;
        else held += frameSeconds;
        float progress = Math.min(1f, held / RAMP_SECONDS);
        return linearMultiplier + (acceleratedMultiplier - linearMultiplier) * progress;
    }

    /**
     * The mode flips on the first down of a press. Repeats, a second down without an up, and
     * ups change nothing. Returns true when the mode changed.
     */
    boolean toggleKey(boolean down, int repeatCount) {
        if (!down) {
            toggleHeld = false;
            return false;
        }
        if (repeatCount != 0 || toggleHeld) return false;
        toggleHeld = true;
        enabled = !enabled;
        reset();
        return true;
    }

    boolean isEnabled() {
        return enabled;
    }

    void reset() {
        held = 0;
    }

    /**
     * Forgets a held toggle key as well as the ramp.
     */
    void resetControls() {
        toggleHeld = false;
        reset();
    }
}
