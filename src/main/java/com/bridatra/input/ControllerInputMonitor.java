package com.bridatra.input;

import android.app.Activity;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.MotionEvent;
import android.view.Window;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Watches a window's input from the first install on it until a bridge is ready. It sits under
 * the bridge's window callback and passes every call on unchanged. While waiting, it hands key and
 * generic motion events to LevelUpBridge.acceptBootstrapEvent (the bridge does not take them
 * itself then), and it tracks whether a touchscreen gesture is down. Starting on another window
 * watches that one and waits again.
 */
final class ControllerInputMonitor {
    private static Window watched;
    private static boolean ready;
    private static boolean touching;
    /**
     * Set while an event is handed on or the bridge dispatches its own touch, so events the bridge
     * sends (a joystick's zero move, the virtual finger) are neither handed back nor taken for a
     * native gesture.
     */
    private static boolean handing;

    private ControllerInputMonitor() {}

    static void start(Activity activity) {
        Window window = activity.getWindow();
        if (watched == window) return;
        watched = window;
        ready = false;
        touching = false;
        Window.Callback inner = window.getCallback();
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class }, (value, method, args) -> {
                    String name = method.getName();
                    boolean watching = watched == window;
                    if (watching && !handing && name.equals("dispatchTouchEvent")) track((MotionEvent) args[0]);
                    if (watching && !ready && !handing && (name.equals("dispatchKeyEvent")
                            || name.equals("dispatchGenericMotionEvent"))) {
                        handing = true;
                        try {
                            LevelUpBridge.acceptBootstrapEvent((InputEvent) args[0]);
                        } finally {
                            handing = false;
                        }
                    }
                    try {
                        return method.invoke(inner, args);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                }));
    }

    private static void track(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) return;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) touching = true;
        else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touching = false;
    }

    /**
     * Dispatches one of the bridge's synthetic touches, so only physical touches are tracked.
     */
    static void dispatchOwnTouch(Window.Callback target, MotionEvent event) {
        boolean wasHanding = handing;
        handing = true;
        try {
            target.dispatchTouchEvent(event);
        } finally {
            handing = wasHanding;
        }
    }

    static boolean waitingForBridge() {
        return watched != null && !ready;
    }

    static boolean hasNativeGesture() {
        return touching;
    }

    static void bridgeReady() {
        ready = true;
    }
}
