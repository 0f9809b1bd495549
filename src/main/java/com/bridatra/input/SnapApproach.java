package com.bridatra.input;

/**
 * Direction rules of directional snapping, on a travel direction and an offset to the target.
 */
final class SnapApproach {
    private SnapApproach() {}

    /**
     * The target lies ahead: within 60° of the direction. For example, moving right (1, 0), a
     * target at (10, 5) is ahead and one at (5, 10) is not.
     */
    static boolean towards(float directionX, float directionY, float offsetX, float offsetY) {
        float dot = directionX * offsetX + directionY * offsetY;
        return dot > 0 && dot * dot >= .25f * (directionX * directionX + directionY * directionY)
                * (offsetX * offsetX + offsetY * offsetY);
    }

    /**
     * An animation goes on while the stick is neutral, the target is reached, or the push still
     * has a component towards the remaining offset.
     */
    static boolean continueAnimation(float directionX, float directionY, float remainingX, float remainingY) {
        return (directionX == 0 && directionY == 0) || (remainingX == 0 && remainingY == 0)
                || directionX * remainingX + directionY * remainingY > 0;
    }
}
