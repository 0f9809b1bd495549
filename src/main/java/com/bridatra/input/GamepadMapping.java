package com.bridatra.input;

import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Which raw key codes and axes a controller sends for its buttons and right stick. STANDARD is
 * Android's gamepad layout. A PS5 pad (Sony, vendor 0x054C, DualSense 0x0CE6 or Edge 0x0DF2)
 * before Android 12 has no key layout of its own, so its buttons arrive in HID order as generic
 * gamepad buttons (square A, cross B, circle C, triangle X, L1 Y, R1 Z, L2 L1, R2 R1, create L2,
 * options R2, L3 SELECT, R3 START, touchpad THUMBL, mute THUMBR) and its right stick Y as RZ,
 * with R2 on RY.
 */
enum GamepadMapping {
    STANDARD,
    PS5_GENERIC;

    /**
     * Raw and Android key code pairs of the PS5 generic layout.
     */
    private static final int[] PS5_KEYS = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_A,
            KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_L1,
            KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_R1,
            KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L2,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_SELECT,
            KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_THUMBL,
            KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_THUMBR,
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_UNKNOWN,
            KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_UNKNOWN,
    };

    /**
     * Touch binding bits, by Android key code: A 0, B 1, X 2, Y 3, R1 4.
     */
    private static final int[] TOUCH_KEYS = {
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X,
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_R1,
    };

    /**
     * For a PS5 pad, mode 1 forces the generic layout, mode 2 turns it off, and any other mode
     * picks it before Android 12. Other controllers always get STANDARD.
     */
    static GamepadMapping select(int vendorId, int productId, int sdkInt, int ps5MappingMode) {
        boolean ps5 = vendorId == 0x054C && (productId == 0x0CE6 || productId == 0x0DF2);
        if (!ps5 || ps5MappingMode == 2) return STANDARD;
        return ps5MappingMode == 1 || sdkInt < Build.VERSION_CODES.S ? PS5_GENERIC : STANDARD;
    }

    int keyCode(int raw) {
        if (this == STANDARD) return raw;
        for (int index = 0; index < PS5_KEYS.length; index += 2) {
            if (PS5_KEYS[index] == raw) return PS5_KEYS[index + 1];
        }
        return raw;
    }

    /**
     * The touch binding bit of a raw key, or -1.
     */
    int touchButton(int raw) {
        int key = keyCode(raw);
        for (int bit = 0; bit < TOUCH_KEYS.length; bit++) if (TOUCH_KEYS[bit] == key) return bit;
        return -1;
    }

    /**
     * The axis that carries the right stick's Y, or -1. STANDARD reads RZ and falls back to RY;
     * the PS5 generic layout reads only RZ, since its RY is R2.
     */
    int rightStickYAxis(boolean hasRz, boolean hasRy) {
        if (hasRz) return MotionEvent.AXIS_RZ;
        return this == STANDARD && hasRy ? MotionEvent.AXIS_RY : -1;
    }
}
