package com.bridatra.input;

/**
 * Range rule of snapping.
 */
final class SnapBounds {
    private SnapBounds() {}

    /**
     * A target is in range when its point or the nearest edge of its box lies within radius of the
     * origin, so a large target whose centre is beyond the radius still counts when its box reaches
     * into it.
     */
    static boolean withinRange(float originX, float originY, float targetX, float targetY,
            float left, float top, float right, float bottom, float radius) {
        float nearestX = Math.max(left, Math.min(right, originX));
        float nearestY = Math.max(top, Math.min(bottom, originY));
        return Math.hypot(targetX - originX, targetY - originY) <= radius
                || Math.hypot(nearestX - originX, nearestY - originY) <= radius;
    }
}
