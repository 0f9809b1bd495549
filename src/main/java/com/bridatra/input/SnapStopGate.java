package com.bridatra.input;

/**
 * Decides when to ask for a snap target after the cursor stops: once per stop that follows
 * unblocked movement, after the delay. Anything that blocks snapping drops a pending stop and the
 * movement before it.
 */
final class SnapStopGate {
    private boolean moved;
    private boolean pending;
    private long stoppedAt;

    void observe(boolean moving, boolean blocked, long now) {
        if (blocked) {
            reset();
        } else if (moving) {
            moved = true;
            pending = false;
        } else if (moved) {
            moved = false;
            pending = true;
            stoppedAt = now;
        }
    }

    /**
     * True once, when a stop has lasted delay milliseconds.
     */
    boolean poll(long now, long delay) {
        if (!pending || now - stoppedAt < delay) return false;
        pending = false;
        return true;
    }

    void reset() {
        moved = false;
        pending = false;
    }
}
