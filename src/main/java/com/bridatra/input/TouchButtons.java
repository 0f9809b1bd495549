package com.bridatra.input;

/**
 * Buttons that press the virtual finger. A binding key is a bit number (see
 * GamepadMapping.touchButton) and the mask picks the bits in use. The first button pressed starts
 * the touch and the last one released ends it, so several buttons act as one finger.
 */
final class TouchButtons {
    private final int mask;
    private int held;

    TouchButtons(int mask) {
        this.mask = mask;
    }

    boolean accepts(int bindingKey) {
        return bindingKey >= 0 && bindingKey < 32 && (mask & 1 << bindingKey) != 0;
    }

    /**
     * Returns 1 when the touch starts, 2 when it ends and 0 otherwise. Repeats, a down for a held
     * button and an up for a button never seen down return 0.
     */
    int update(int bindingKey, boolean down, int repeatCount) {
        int bit = 1 << bindingKey;
        if (down) {
            if (repeatCount != 0 || (held & bit) != 0) return 0;
            held |= bit;
            return held == bit ? 1 : 0;
        }
        if ((held & bit) == 0) return 0;
        held &= ~bit;
        return held == 0 ? 2 : 0;
    }

    boolean isHeld() {
        return held != 0;
    }

    void reset() {
        held = 0;
    }
}
