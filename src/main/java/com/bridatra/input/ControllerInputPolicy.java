package com.bridatra.input;

import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * Which key events count as controller keys. Keys from a gamepad device always do. From any other
 * device, a key counts when its source has the gamepad or joystick class (the device itself may
 * be unknown, as for injected events) or its code is a gamepad button; keyboard arrows and
 * remotes' D-pads do not.
 */
final class ControllerInputPolicy {
    private ControllerInputPolicy() {}

    static boolean isControllerKey(int source, int keyCode, boolean gamepadDevice) {
        return gamepadDevice
                || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || KeyEvent.isGamepadButton(keyCode);
    }
}
