package com.bridatra.input;

/**
 * Two fingers in the pointer stream, placed level on either side of the cursor and spread apart
 * (positive delta) or closed together (negative delta) at pinchSpeed times the view's shorter side
 * per second. Both stay inside the view. After end, the fingers rest in place for HOLD_MILLIS
 * before lifting, so the last move is not taken as a fling.
 */
final class PinchGesture {
    private static final String FIRST = "pinch:0";
    private static final String SECOND = "pinch:1";
    private static final long HOLD_MILLIS = 50;

    private final PointerStream stream;
    private final float pinchSpeed;
    private boolean active;
    private boolean ending;
    private long endedAt;
    /**
     * Distance between the fingers as a fraction of the view's shorter side.
     */
    private float spread;

    PinchGesture(PointerStream stream, float pinchSpeed) {
        this.stream = stream;
        this.pinchSpeed = pinchSpeed;
    }

    /**
     * Cursor coordinates are in the view, offset is the view's place in the window, and the
     * fingers are sent in window coordinates. The first call puts both fingers down 0.2 of the
     * shorter side apart; later calls change the spread, held to 0.05..1 of it.
     */
    void update(float delta, float frameSeconds, float cursorX, float cursorY, float offsetX, float offsetY,
            float width, float height, long now) {
        if (delta == 0) {
            if (active && ending && now - endedAt >= HOLD_MILLIS) lift(now);
            return;
        }
        ending = false;
        if (active) spread = Math.max(.05f, Math.min(1f, spread + delta * pinchSpeed * frameSeconds));
        else spread = .2f;
        float half = spread * Math.min(width, height) * .5f;
        float y = offsetY + cursorY;
        float left = offsetX + Math.max(0, Math.min(width - 1, cursorX - half));
        float right = offsetX + Math.max(0, Math.min(width - 1, cursorX + half));
        if (!active) {
            active = true;
            stream.down(FIRST, left, y, 1, now);
            stream.down(SECOND, right, y, 1, now);
            return;
        }
        stream.position(FIRST, left, y, 1);
        stream.position(SECOND, right, y, 1);
        stream.move(now);
    }

    void end(long now) {
        if (active && !ending) {
            ending = true;
            endedAt = now;
        }
    }

    void cancel(long now) {
        if (active) lift(now);
    }

    /**
     * True while the fingers are in the stream, including the rest after end.
     */
    boolean isActive() {
        return active;
    }

    /**
     * True while the stick drives the pinch.
     */
    boolean isEngaged() {
        return active && !ending;
    }

    private void lift(long now) {
        active = false;
        ending = false;
        stream.up(SECOND, now);
        stream.up(FIRST, now);
    }
}
