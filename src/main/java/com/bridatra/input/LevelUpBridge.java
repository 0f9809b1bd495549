/*
 * Turns gamepad input into synthetic touchscreen input for one Android activity by replacing its
 * Window.Callback with a dynamic proxy and laying a full-size cursor view over its content. Stick,
 * hat and d-pad input moves the cursor on each Choreographer frame, and during a drag also from an
 * 8 ms sampler. Mapped buttons press and release a "virtual" pointer in a PointerStream, whose
 * frames become MotionEvents handed to the original callback, and the right stick drives a
 * PinchGesture. Real touchscreen and stylus touches join the same stream unless the
 * PhysicalTouchRouter passes them through. An optional snap provider answers queries
 * asynchronously by token, and accepted answers animate the cursor onto a target.
 */
package com.bridatra.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements FrameCallback so the cursor, pinch and snap animation advance once per display frame,
 * and InputDeviceListener so per-device state is dropped when a controller is removed or changed.
 */
@SuppressWarnings("SameParameterValue")
public final class LevelUpBridge implements Choreographer.FrameCallback, InputManager.InputDeviceListener {
    private static final String TAG = "LevelUp";
    /**
     * The static setters post through this handler, so the instance fields they change are written
     * on the main thread, the same thread the window callback and frame callback run on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Sentinel for controllerId meaning that no device has claimed the cursor yet.
     */
    private static final int NO_CONTROLLER = Integer.MIN_VALUE;
    /**
     * The single live bridge. install replaces it, and uninstall or a completed retirement clears
     * it.
     */
    private static LevelUpBridge instance;
    /**
     * This counter is static and pre-incremented, so tokens start at 1 and are not reused across
     * installs in the same process. That lets 0 mean "no request outstanding".
     */
    private static long nextSnapToken;
    /**
     * Volatile because getStatus reads it from any thread without posting, while only main-thread
     * code writes it.
     */
    private static volatile String status = "Not installed";
    /**
     * Holds the acceleration mode that was active when uninstallWhenIdle ran, so the next install
     * keeps it. Null means the next install uses its own argument. Both install and uninstall
     * clear it.
     */
    private static Boolean reconnectAcceleration;
    /**
     * Swapped on the main thread. dispatch copies it into a local before use.
     */
    private static TouchTimingTrace touchTimingTrace;

    /**
     * The provider receives the cursor position normalized to 0..1 over the chosen surface, the
     * radius divided by the surface's shorter side, and the direction divided per axis by width
     * and height. It answers through completeSnap with the same token.
     */
    public interface SnapListener {
        void onSnapRequested(long token, float x, float y, float radius, float directionX, float directionY,
                boolean directional);
    }

    public static void setTouchTimingTraceEnabled(boolean enabled) {
        // Enabling always starts a fresh trace, and disabling drops the current one.
        MAIN.post(() -> touchTimingTrace = enabled ? new TouchTimingTrace() : null);
    }

    private final Activity activity;
    private final Window window;
    /**
     * The activity's own callback. Every call the proxy does not consume is forwarded here, and it
     * is restored on dispose.
     */
    private final Window.Callback original;
    private final Window.Callback proxy;
    private final InputManager inputManager;
    private final CursorView cursor;
    /**
     * Decides per touch whether real touches go straight to the app or are merged into the stream.
     * Its native-gesture flag also blocks virtual presses and snapping.
     */
    private final PhysicalTouchRouter physicalRouter = new PhysicalTouchRouter();
    /**
     * Holds every pointer currently down, the "virtual" one and "physical:" ones, and emits each
     * change as a Frame to dispatch.
     */
    private final PointerStream stream;
    private final PinchGesture pinch;
    private final CursorAcceleration acceleration;
    private final TouchButtons touchButtons;
    private final float speed;
    private final float deadZone;
    private final float idleSeconds;
    private final boolean zoomEnabled;
    private final boolean allowModeToggle;
    private final int ps5MappingMode;
    private final boolean logControllerButtons;
    /**
     * Caches the chosen mapping per device id. Entries are dropped when a device is changed or
     * removed, so a changed device gets its mapping selected again.
     */
    private final Map<Integer, GamepadMapping> mappings = new HashMap<>();
    /**
     * Device ids that have already had one zeroed ACTION_MOVE forwarded to the original callback.
     * reset clears the set, so the next event from each device repeats it.
     */
    private final Set<Integer> synchronizedJoysticks = new HashSet<>();
    private Toast modeToast;
    private boolean dragSampling;
    /**
     * While the virtual pointer is down and the cursor is moving, this advances the cursor every 8
     * ms on top of the frame callback, so drag moves are emitted more often than once per frame.
     * When any condition fails it stops itself.
     */
    private final Runnable dragSampler = new Runnable() {
        @Override public void run() {
            if (active() && !retiring && stream.contains("virtual") && cursorMoving()) {
                advanceCursorMotion(System.nanoTime());
                // It reposts only while dragSampling is still set. stopDragSampling clears the
                // flag and removes any pending post.
                if (dragSampling) MAIN.postDelayed(this, 8);
                return;
            }
            stopDragSampling();
        }
    };
    private SnapListener snapListener;
    private float snapRadiusDp;
    private long snapDelay;
    private long snapAnimationMillis = 120;
    private boolean snapCursorFeedback = true;
    /**
     * Nonzero while a query is outstanding. applySnap accepts only an answer carrying exactly this
     * value.
     */
    private long snapToken;
    /**
     * Answers and directional requests older than 500 ms from this time are discarded.
     */
    private long snapRequestedAt;
    /**
     * The surface captured at query time. An answer is rejected if that surface has since changed
     * size or position in the window.
     */
    private View snapSurface;
    /**
     * Cursor position in window coordinates at query time. It is the range origin for
     * non-directional snaps.
     */
    private float snapStartX;
    private float snapStartY;
    private int snapLeft;
    private int snapTop;
    private int snapWidth;
    private int snapHeight;
    /**
     * Snap radius converted from dp to pixels with the display density.
     */
    private float snapRadiusPixels;
    /**
     * The target in cursor-view coordinates, used to check that directional input still points at
     * the remaining distance while animating.
     */
    private float snapTargetX;
    private float snapTargetY;
    /**
     * The direction at query time. A directional request is dropped once the current direction's
     * dot product with it is zero or negative.
     */
    private float snapDirectionX;
    private float snapDirectionY;
    private boolean directionalSnap;
    /**
     * Rate-limits queries to one every 33 ms. The limit is set even when the query then finds no
     * usable surface.
     */
    private long nextSnapQueryAt;
    /**
     * A scratch array reused by every getLocationInWindow call. Each result is read immediately
     * because the next call overwrites it.
     */
    private final int[] offset = new int[2];
    /**
     * While set, the proxy forwards key and joystick events to the original callback instead of
     * consuming them. finishInputInitialization clears it.
     */
    private boolean bootstrapPending;
    /**
     * Non-directional mode only: it notes when the cursor comes to rest unblocked, and poll
     * reports when the configured delay has passed.
     */
    private final SnapStopGate snapGate = new SnapStopGate();
    private final SnapAnimation snapAnimation = new SnapAnimation();
    private View snapAnimationSurface;
    private final CursorSnapFeedback cursorFeedback = new CursorSnapFeedback();

    private boolean installed = true;
    private boolean enabled = true;
    private boolean focused;
    private boolean paused;
    private boolean retiring;
    /**
     * When false, pressing a touch button does not start a virtual touch. It is cleared when a
     * press lands during a native gesture and set again on release, reset, or a cancel with no
     * button held.
     */
    private boolean armed = true;
    /**
     * Mapped key codes of the d-pad keys currently held. Touch buttons are tracked by
     * touchButtons, not here.
     */
    private final Set<Integer> keys = new HashSet<>();
    private int controllerId = NO_CONTROLLER;
    private float stickX;
    private float stickY;
    private float hatX;
    private float hatY;
    private float rightY;
    /**
     * Set when the right stick is already deflected as another touch begins. It stops that
     * deflection from starting a pinch until the stick returns to zero.
     */
    private boolean pinchBlockedUntilNeutral;
    /**
     * Uptime of the last cursor activity. doFrame hides the cursor after idleSeconds without
     * activity unless a drag or pinch is running.
     */
    private long lastActivity;
    private boolean frameScheduled;
    /**
     * Frame time of the previous doFrame. 0 makes the next elapsed time 0 so that a pause causes
     * no jump.
     */
    private long lastFrame;
    /**
     * Same role as lastFrame, for advanceCursorMotion, which is called from both the frame
     * callback and the drag sampler.
     */
    private long lastCursorSample;

    /**
     * Builds the cursor view and the proxy and only then swaps the window callback. If the
     * activity has no content view it throws before touching the callback, and install catches
     * that.
     */
    private LevelUpBridge(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled, float pinchSpeed,
            float acceleratedMultiplier, float linearMultiplier, boolean accelerationEnabled, boolean allowModeToggle, int touchButtons, int cursorShape,
            byte[] cursorImage, float cursorImageX, float cursorImageY, byte[] pressedCursorImage, float pressedCursorImageX,
            float pressedCursorImageY, int ps5MappingMode, boolean logControllerButtons) {
        this.activity = activity;
        // Read before the proxy exists, so no event can be consumed before the monitor has handed
        // over.
        bootstrapPending = ControllerInputMonitor.waitingForBridge();
        this.speed = speed;
        this.deadZone = deadZone;
        this.idleSeconds = idleSeconds;
        window = activity.getWindow();
        original = window.getCallback();
        // Focus at install time is taken from the decor view, because the proxy only sees later
        // focus changes.
        focused = window.getDecorView().hasWindowFocus();
        // Every stream change is delivered synchronously to dispatch, which injects it into the
        // original callback.
        stream = new PointerStream(this::dispatch);
        pinch = new PinchGesture(stream, pinchSpeed);
        acceleration = new CursorAcceleration(acceleratedMultiplier, linearMultiplier, accelerationEnabled);
        this.touchButtons = new TouchButtons(touchButtons);
        this.ps5MappingMode = ps5MappingMode;
        this.logControllerButtons = logControllerButtons;
        this.allowModeToggle = allowModeToggle;
        this.zoomEnabled = zoomEnabled;
        cursor = new CursorView(activity, radiusDp, cursorShape, cursorImage, cursorImageX, cursorImageY, pressedCursorImage, pressedCursorImageX,
                pressedCursorImageY);
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) throw new IllegalStateException("Activity has no content view");
        // Matching the parent lets the cursor draw anywhere over the content. Its x and y are
        // local to this view.
        content.addView(cursor, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        inputManager = (InputManager) activity.getSystemService(Context.INPUT_SERVICE);
        // Every Window.Callback method passes through this handler. Only focus changes, key
        // events, generic motion events and touch events get special handling, and everything else
        // is invoked on the original callback.
        proxy = (Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[] { Window.Callback.class }, (value, method, args) -> {
                    String name = method.getName();
                    // After dispose sets installed to false, a proxy still referenced elsewhere
                    // forwards everything unchanged.
                    if (installed) {
                        // Focus changes are observed but not consumed, so control falls through to
                        // the original callback below. Losing focus resets all input state.
                        if (name.equals("onWindowFocusChanged")) {
                            focused = (boolean) args[0];
                            if (!focused) reset();
                            else updateStatus();
                        }
                        // Controller events are consumed only when key or joystick returns true.
                        // Otherwise they reach the original callback.
                        if (active() && !retiring && !bootstrapPending) {
                            if (name.equals("dispatchKeyEvent") && key((KeyEvent) args[0])) return true;
                            if (name.equals("dispatchGenericMotionEvent") && joystick((MotionEvent) args[0])) return true;
                        }
                        // Touch events are routed here even while inactive, because physical
                        // decides whether the bridge owns them and hides the cursor when it does
                        // not.
                        if (name.equals("dispatchTouchEvent")) {
                            MotionEvent event = (MotionEvent) args[0];
                            if (physical(event)) return true;
                            return original.dispatchTouchEvent(event);
                        }
                    }
                    // Unwrapping the InvocationTargetException rethrows the original callback's
                    // own exception rather than a reflection wrapper.
                    try {
                        return method.invoke(original, args);
                    } catch (InvocationTargetException exception) {
                        throw exception.getCause();
                    }
                });
        // The device listener is registered on the main handler, so removal callbacks run on the
        // same thread as input handling.
        window.setCallback(proxy);
        inputManager.registerInputDeviceListener(this, MAIN);
    }

    /**
     * Shorthand with a 120 ms animation, non-directional snapping and cursor feedback on.
     */
    public static void configureSnap(SnapListener listener, float radiusDp, int delayMilliseconds) {
        configureSnap(listener, radiusDp, delayMilliseconds, 120);
    }

    public static void configureSnap(SnapListener listener, float radiusDp, int delayMilliseconds, int animationMilliseconds) {
        configureSnap(listener, radiusDp, delayMilliseconds, animationMilliseconds, false);
    }

    public static void configureSnap(SnapListener listener, float radiusDp, int delayMilliseconds, int animationMilliseconds,
            boolean directional) {
        configureSnap(listener, radiusDp, delayMilliseconds, animationMilliseconds, directional, true);
    }

    public static void configureSnap(SnapListener listener, float radiusDp, int delayMilliseconds, int animationMilliseconds,
            boolean directional, boolean cursorFeedback) {
        // This is a no-op when no bridge is installed. The settings are not stored for a later
        // install.
        MAIN.post(() -> {
            if (instance == null) return;
            // Clearing the token first makes any late answer meant for the previous listener be
            // ignored.
            instance.cancelSnap();
            instance.cancelCursorFeedback();
            instance.snapCursorFeedback = cursorFeedback;
            instance.snapListener = listener;
            // Values are clamped to 1..256 dp, a 0..500 ms delay and a 0..500 ms animation. For
            // example a 0.5 dp radius becomes 1, and an 800 ms delay becomes 500.
            instance.snapRadiusDp = Math.max(1, Math.min(256, radiusDp));
            instance.snapDelay = Math.max(0, Math.min(500, delayMilliseconds));
            instance.snapAnimationMillis = Math.max(0, Math.min(500, animationMilliseconds));
            instance.directionalSnap = directional;
        });
    }

    public static void setSnapCursorFeedbackEnabled(boolean enabled) {
        // When called off the main thread it reposts itself. On the main thread it takes effect
        // immediately.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(() -> setSnapCursorFeedbackEnabled(enabled));
            return;
        }
        if (instance == null) return;
        instance.snapCursorFeedback = enabled;
        if (!enabled) instance.cancelCursorFeedback();
    }

    /**
     * Point-only answer: applySnap treats the target as a zero-size rectangle at (x, y).
     */
    public static void completeSnap(long token, boolean found, float x, float y) {
        MAIN.post(() -> { if (instance != null) instance.applySnap(token, found, x, y); });
    }

    /**
     * All coordinates are normalized to 0..1 of the surface that was queried.
     */
    public static void completeSnap(long token, boolean found, float x, float y,
            float targetLeft, float targetTop, float targetRight, float targetBottom) {
        MAIN.post(() -> {
            if (instance != null) {
                instance.applySnap(token, found, x, y, targetLeft, targetTop, targetRight, targetBottom);
            }
        });
    }

    private boolean cursorMoving() {
        // True while any stick or hat axis is nonzero or any d-pad key is held. Touch buttons do
        // not count.
        return stickX != 0 || stickY != 0 || hatX != 0 || hatY != 0 || !keys.isEmpty();
    }

    /**
     * The hat overrides the stick, and held d-pad keys override both. Right is checked last, so
     * holding left and right gives 1. For example, with the stick at 0.4 and left held, the result
     * is -1.
     */
    private float directionX() {
        float value = hatX != 0 ? hatX : stickX;
        if (keys.contains(KeyEvent.KEYCODE_DPAD_LEFT)) value = -1;
        if (keys.contains(KeyEvent.KEYCODE_DPAD_RIGHT)) value = 1;
        return value;
    }

    private float directionY() {
        float value = hatY != 0 ? hatY : stickY;
        if (keys.contains(KeyEvent.KEYCODE_DPAD_UP)) value = -1;
        if (keys.contains(KeyEvent.KEYCODE_DPAD_DOWN)) value = 1;
        return value;
    }

    /**
     * Snapping waits while inactive or retiring, while the cursor is hidden, while a touch button
     * is held, while zoom input is present, while a pinch is engaged, while any pointer is in the
     * stream, or during a native gesture.
     */
    private boolean snapBlocked() {
        return !active() || retiring || !cursor.visible || confirming() || rightY != 0 || pinch.isEngaged()
                || stream.size() != 0 || physicalRouter.isNativeGesture();
    }

    private void cancelSnapAnimation() {
        snapAnimation.cancel();
        snapAnimationSurface = null;
    }

    private void cancelCursorFeedback() {
        // The cursor is redrawn only when cancel reports that feedback was actually running.
        if (cursorFeedback.cancel()) cursor.invalidate();
    }

    private void cancelSnap() {
        // Zeroing the token is what makes applySnap ignore a pending answer.
        snapToken = 0;
        snapSurface = null;
        nextSnapQueryAt = 0;
        snapGate.reset();
        cancelSnapAnimation();
    }

    /**
     * Runs after every controller input change and once per frame. Directional mode queries while
     * the cursor moves, and plain mode queries after it comes to rest.
     */
    private void observeSnap() {
        if (snapListener == null) return;
        boolean moving = cursorMoving();
        boolean blocked = snapBlocked();
        if (directionalSnap) {
            // The stop gate is used only by plain mode, so directional mode keeps it cleared.
            snapGate.reset();
            if (blocked) {
                cancelSnap();
                return;
            }
            // While animating, no new query is made. The animation survives only while
            // SnapApproach accepts the current direction against the remaining offset.
            if (snapAnimation.isActive()) {
                if (!SnapApproach.continueAnimation(directionX(), directionY(),
                        snapTargetX - cursor.x, snapTargetY - cursor.y)) cancelSnapAnimation();
                return;
            }
            // Releasing all movement input abandons the outstanding directional request but keeps
            // the 33 ms rate limit.
            if (!moving) {
                snapToken = 0;
                snapSurface = null;
                return;
            }
            long now = SystemClock.uptimeMillis();
            // For example, a request made while pushing right, with a direction of (1, 0), is
            // dropped as soon as the input points left at (-1, 0), because the dot product is -1.
            if (snapToken != 0 && (now - snapRequestedAt > 500
                    || directionX() * snapDirectionX + directionY() * snapDirectionY <= 0)) {
                snapToken = 0;
                snapSurface = null;
            }
            if (snapToken == 0 && now >= nextSnapQueryAt) querySnap();
            return;
        }
        // In plain mode any movement or blocking condition discards both the outstanding request
        // and any animation.
        if (moving || blocked) {
            snapToken = 0;
            snapSurface = null;
            cancelSnapAnimation();
        }
        snapGate.observe(moving, blocked, SystemClock.uptimeMillis());
        // A zero delay queries immediately when the gate fires. A nonzero delay is polled from
        // doFrame.
        if (snapDelay == 0 && snapGate.poll(SystemClock.uptimeMillis(), 0)) querySnap();
    }

    /**
     * Searches depth-first for the shown SurfaceView with the largest width times height. Ties
     * keep the earlier one. The root is a candidate without a shown check, so querySnap checks it
     * again. The long products prevent int overflow on large views.
     */
    private View largestSurface(View root) {
        View best = root instanceof SurfaceView ? root : null;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int index = 0; index < group.getChildCount(); index++) {
                View candidate = largestSurface(group.getChildAt(index));
                if (candidate != null && candidate.isShown() && (best == null
                        || (long) candidate.getWidth() * candidate.getHeight()
                        > (long) best.getWidth() * best.getHeight())) best = candidate;
            }
        }
        return best;
    }

    /**
     * Returns without a request whenever snapping is blocked, an animation is running, or the
     * movement state does not match the mode.
     */
    private void querySnap() {
        if (snapListener == null || snapBlocked() || snapAnimation.isActive()) return;
        // Directional mode needs the cursor moving, and plain mode needs it still.
        if (directionalSnap ? !cursorMoving() : cursorMoving()) return;
        nextSnapQueryAt = SystemClock.uptimeMillis() + 33;
        View surface = largestSurface(window.getDecorView());
        if (surface == null || !surface.isShown() || surface.getWidth() <= 0 || surface.getHeight() <= 0) return;
        // The cursor's local position plus its window offset gives window coordinates, the same
        // space as the surface location read next.
        cursor.getLocationInWindow(offset);
        snapStartX = cursor.x + offset[0];
        snapStartY = cursor.y + offset[1];
        surface.getLocationInWindow(offset);
        snapLeft = offset[0];
        snapTop = offset[1];
        snapWidth = surface.getWidth();
        snapHeight = surface.getHeight();
        // For example, a surface at (0, 100) of size 1000x800 with the cursor at window (250, 500)
        // gives (0.25, 0.5).
        float normalizedX = (snapStartX - snapLeft) / snapWidth;
        float normalizedY = (snapStartY - snapTop) / snapHeight;
        // A cursor outside the surface sends no request, and snapSurface stays unchanged.
        if (normalizedX < 0 || normalizedX > 1 || normalizedY < 0 || normalizedY > 1) return;
        snapSurface = surface;
        // For example, 48 dp at density 2 gives 96 px. On the 1000x800 surface this is sent as 96
        // / 800 = 0.12.
        snapRadiusPixels = snapRadiusDp * cursor.getResources().getDisplayMetrics().density;
        snapToken = ++nextSnapToken;
        snapRequestedAt = SystemClock.uptimeMillis();
        snapDirectionX = directionX();
        snapDirectionY = directionY();
        try {
            // The direction is divided per axis by the surface size, so on a non-square surface it
            // is not a unit vector.
            snapListener.onSnapRequested(snapToken, normalizedX, normalizedY,
                    snapRadiusPixels / Math.min(snapWidth, snapHeight),
                    snapDirectionX / snapWidth, snapDirectionY / snapHeight, directionalSnap);
        } catch (RuntimeException error) {
            cancelSnap();
            Log.w(TAG, "Snap provider failed", error);
        }
    }

    private void applySnap(long token, boolean found, float x, float y) {
        applySnap(token, found, x, y, x, y, x, y);
    }

    private void applySnap(long token, boolean found, float x, float y,
            float targetLeft, float targetTop, float targetRight, float targetBottom) {
        // A stale or repeated token is ignored. Clearing the token afterwards means each token is
        // applied at most once.
        if (token == 0 || token != snapToken) return;
        snapToken = 0;
        View surface = snapSurface;
        snapSurface = null;
        // The answer is rejected if no target was found, snapping is now blocked, the movement
        // state has flipped, it is older than 500 ms, the point is non-finite or outside 0..1, or
        // the surface has vanished or changed size.
        if (!found || snapBlocked() || (directionalSnap ? !cursorMoving() : cursorMoving())
                || SystemClock.uptimeMillis() - snapRequestedAt > 500
                || Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y) || Float.isInfinite(y)
                || x < 0 || x > 1 || y < 0 || y > 1
                || surface == null || !surface.isShown()
                || surface.getWidth() != snapWidth || surface.getHeight() != snapHeight) return;
        surface.getLocationInWindow(offset);
        // A surface that has moved since the query also invalidates the answer.
        if (offset[0] != snapLeft || offset[1] != snapTop) return;
        // This maps back to window pixels. Continuing the example, x = 0.3 on a 1000-wide surface
        // at left 0 gives 300.
        float targetX = snapLeft + snapWidth * x;
        float targetY = snapTop + snapHeight * y;
        cursor.getLocationInWindow(offset);
        float currentX = cursor.x + offset[0];
        float currentY = cursor.y + offset[1];
        // A directional snap is accepted only when the target lies in the direction the input is
        // pushing.
        if (directionalSnap && !SnapApproach.towards(directionX(), directionY(),
                targetX - currentX, targetY - currentY)) return;
        // Only the target rectangle is checked against 0..1 here. The point itself was checked
        // above.
        if (targetLeft < 0 || targetTop < 0 || targetRight > 1 || targetBottom > 1) return;
        // Directional mode measures from the current position because the cursor kept moving while
        // the query was pending. Plain mode uses the position at query time.
        float originX = directionalSnap ? currentX : snapStartX;
        float originY = directionalSnap ? currentY : snapStartY;
        if (!SnapBounds.withinRange(originX, originY, targetX, targetY,
                snapLeft + snapWidth * targetLeft, snapTop + snapHeight * targetTop,
                snapLeft + snapWidth * targetRight, snapTop + snapHeight * targetBottom,
                snapRadiusPixels)) return;
        // The window offset is read again to turn the target into cursor-local coordinates. A
        // target outside the cursor view is dropped.
        cursor.getLocationInWindow(offset);
        float localX = targetX - offset[0];
        float localY = targetY - offset[1];
        if (localX < 0 || localY < 0 || localX >= cursor.getWidth() || localY >= cursor.getHeight()) return;
        snapAnimationSurface = surface;
        snapTargetX = localX;
        snapTargetY = localY;
        // The animation starts from the current local position. Advancing it once right away moves
        // the cursor in this call, and showCursor schedules the frames that continue it.
        snapAnimation.start(cursor.x, cursor.y, localX, localY,
                SystemClock.uptimeMillis(), snapAnimationMillis);
        advanceSnapAnimation(SystemClock.uptimeMillis());
        showCursor();
    }

    /**
     * Called every frame. The animation is cancelled if snapping becomes blocked, movement
     * interrupts it, or the target surface vanishes, resizes or moves.
     */
    private void advanceSnapAnimation(long now) {
        if (!snapAnimation.isActive()) return;
        View surface = snapAnimationSurface;
        boolean movementInterrupted = directionalSnap
                ? !SnapApproach.continueAnimation(directionX(), directionY(),
                snapTargetX - cursor.x, snapTargetY - cursor.y) : cursorMoving();
        if (snapBlocked() || movementInterrupted
                || surface == null || !surface.isShown()
                || surface.getWidth() != snapWidth || surface.getHeight() != snapHeight) {
            cancelSnapAnimation();
            return;
        }
        surface.getLocationInWindow(offset);
        if (offset[0] != snapLeft || offset[1] != snapTop) {
            cancelSnapAnimation();
            return;
        }
        // The cursor is moved and redrawn only when sampling reports a new position.
        if (snapAnimation.sample(now)) {
            cursor.x = snapAnimation.x();
            cursor.y = snapAnimation.y();
            cursor.invalidate();
        }
        // When the animation finishes, the surface is released and the feedback effect starts if
        // it is enabled.
        if (!snapAnimation.isActive()) {
            snapAnimationSurface = null;
            if (snapCursorFeedback) cursorFeedback.start(now);
        }
    }

    /**
     * Shorthand using accelerated and linear multipliers of 3 and 0.8.
     */
    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed) {
        install(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed, 3f, .80f);
    }

    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed, float acceleratedMultiplier, float linearMultiplier) {
        // Enables acceleration and allows toggling the mode.
        install(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed,
                acceleratedMultiplier, linearMultiplier, true, true);
    }

    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed, float acceleratedMultiplier, float linearMultiplier, boolean accelerationEnabled, boolean allowModeToggle) {
        // Passes the touch-button value 0x1F.
        install(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed,
                acceleratedMultiplier, linearMultiplier, accelerationEnabled, allowModeToggle, 0x1F);
    }

    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed, float acceleratedMultiplier, float linearMultiplier, boolean accelerationEnabled, boolean allowModeToggle,
            int touchButtons) {
        // Cursor shape 0 with an empty image, which CursorView draws as the default filled circle.
        install(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed,
                acceleratedMultiplier, linearMultiplier, accelerationEnabled, allowModeToggle, touchButtons, 0, new byte[0], .5f, .5f);
    }

    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed, float acceleratedMultiplier, float linearMultiplier, boolean accelerationEnabled, boolean allowModeToggle, int touchButtons,
            int cursorShape, byte[] cursorImage, float cursorImageX, float cursorImageY) {
        // No pressed-state image.
        install(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed,
                acceleratedMultiplier, linearMultiplier, accelerationEnabled, allowModeToggle, touchButtons,
                cursorShape, cursorImage, cursorImageX, cursorImageY, new byte[0], .5f, .5f);
    }

    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed, float acceleratedMultiplier, float linearMultiplier, boolean accelerationEnabled, boolean allowModeToggle, int touchButtons,
            int cursorShape, byte[] cursorImage, float cursorImageX, float cursorImageY, byte[] pressedCursorImage,
            float pressedCursorImageX, float pressedCursorImageY) {
        // PS5 mapping mode 0 with button logging off.
        install(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed,
                acceleratedMultiplier, linearMultiplier, accelerationEnabled, allowModeToggle, touchButtons,
                cursorShape, cursorImage, cursorImageX, cursorImageY, pressedCursorImage, pressedCursorImageX,
                pressedCursorImageY, 0, false);
    }

    public static void install(Activity activity, float speed, float deadZone, float radiusDp, float idleSeconds, boolean zoomEnabled,
            float pinchSpeed, float acceleratedMultiplier, float linearMultiplier, boolean accelerationEnabled, boolean allowModeToggle, int touchButtons,
            int cursorShape, byte[] cursorImage, float cursorImageX, float cursorImageY, byte[] pressedCursorImage,
            float pressedCursorImageX, float pressedCursorImageY, int ps5MappingMode, boolean logControllerButtons) {
        // The work runs on the main thread. Any previous bridge is disposed first, which restores
        // the callback it had replaced before a new proxy wraps the window.
        MAIN.post(() -> {
            try {
                if (instance != null) instance.dispose();
                ControllerInputMonitor.start(activity);
                // An acceleration mode carried over by uninstallWhenIdle overrides the argument
                // once and is then cleared.
                boolean installAcceleration = reconnectAcceleration == null
                        ? accelerationEnabled : reconnectAcceleration;
                instance = new LevelUpBridge(activity, speed, deadZone, radiusDp, idleSeconds, zoomEnabled, pinchSpeed,
                        acceleratedMultiplier, linearMultiplier, installAcceleration, allowModeToggle, touchButtons, cursorShape, cursorImage, cursorImageX,
                        cursorImageY, pressedCursorImage, pressedCursorImageX, pressedCursorImageY, ps5MappingMode, logControllerButtons);
                reconnectAcceleration = null;
                status = "Android bridge active; waiting for controller input";
            } catch (RuntimeException exception) {
                status = "Install failed: " + exception;
                Log.e(TAG, status, exception);
            }
        });
    }

    /**
     * Safe to call from any thread because status is volatile.
     */
    public static String getStatus() {
        return status;
    }

    /**
     * Finishes the hand-over from the monitor once the cursor has a real size, since movement and
     * virtual presses need the view's dimensions.
     */
    public static void completeInputInitialization() {
        MAIN.post(() -> {
            LevelUpBridge bridge = instance;
            if (bridge == null) return;
            // When the monitor reports a native gesture already in progress, the router is given
            // an ACTION_DOWN with the stream treated as empty.
            if (ControllerInputMonitor.hasNativeGesture()) {
                bridge.physicalRouter.passThrough(MotionEvent.ACTION_DOWN, false);
            }
            if (bridge.cursor.getWidth() > 0) bridge.finishInputInitialization();
            else bridge.cursor.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View view, int left, int top,
                        int right, int bottom, int previousLeft, int previousTop,
                        int previousRight, int previousBottom) {
                    if (right > left && bottom > top) {
                        view.removeOnLayoutChangeListener(this);
                        if (instance == bridge && bridge.installed) bridge.finishInputInitialization();
                    }
                }
            });
        });
    }

    private void finishInputInitialization() {
        bootstrapPending = false;
        ControllerInputMonitor.bridgeReady();
    }

    /**
     * Feeds events captured while bootstrapping straight into key or joystick, bypassing the
     * bootstrapPending check in the proxy. Their results are ignored.
     */
    static void acceptBootstrapEvent(InputEvent event) {
        LevelUpBridge bridge = instance;
        if (bridge == null || !bridge.active()) return;
        if (event instanceof KeyEvent) bridge.key((KeyEvent) event);
        else if (event instanceof MotionEvent) bridge.joystick((MotionEvent) event);
    }

    /**
     * Resets on both enabling and disabling, so no pointer or held key survives the switch.
     */
    public static void setEnabled(boolean value) {
        MAIN.post(() -> {
            if (instance != null) {
                instance.enabled = value;
                instance.reset();
            }
        });
    }

    /**
     * Pausing resets all input. Resuming only refreshes the status text.
     */
    public static void setPaused(boolean value) {
        MAIN.post(() -> {
            if (instance != null) {
                instance.paused = value;
                if (value) instance.reset();
                else instance.updateStatus();
            }
        });
    }

    /**
     * Tears down immediately, even mid-drag, because reset inside dispose cancels the stream. It
     * also forgets any carried-over acceleration mode.
     */
    public static void uninstall() {
        MAIN.post(() -> {
            reconnectAcceleration = null;
            if (instance != null) {
                instance.dispose();
                instance = null;
                status = "Stopped";
            }
        });
    }

    /**
     * Remembers the current acceleration mode for the next install, then retires. Disposal waits
     * until no pointer remains in the stream.
     */
    public static void uninstallWhenIdle() {
        MAIN.post(() -> {
            if (instance != null) {
                reconnectAcceleration = instance.acceleration.isEnabled();
                instance.retire();
            }
        });
    }

    private boolean active() {
        return installed && enabled && focused && !paused;
    }

    private static boolean gamepad(InputDevice device) {
        // Either source qualifies. A null device is never treated as a gamepad.
        return device != null && (device.supportsSource(InputDevice.SOURCE_GAMEPAD)
                || device.supportsSource(InputDevice.SOURCE_JOYSTICK));
    }

    /**
     * The first device to send meaningful input claims the cursor. Another device takes over only
     * while the current one holds no button and gives no movement or zoom input. A false result
     * leaves the event to the original callback.
     */
    private boolean chooseController(int id) {
        if (controllerId == id) return true;
        if (controllerId != NO_CONTROLLER && (confirming() || cursorMoving() || rightY != 0)) {
            return false;
        }
        controllerId = id;
        updateStatus();
        return true;
    }

    private boolean key(KeyEvent event) {
        InputDevice controller = event.getDevice();
        // Keys from non-gamepad devices are handled only when the policy classifies them as
        // controller keys, and they then use the standard mapping.
        if (!gamepad(controller) && !ControllerInputPolicy.isControllerKey(
                event.getSource(), event.getKeyCode(), false)) return false;
        GamepadMapping profile = gamepad(controller) ? mappingFor(controller) : GamepadMapping.STANDARD;
        // Two translations are made: androidKey decides d-pad movement and the mode toggle, while
        // bindingKey decides which touch button, if any, the key triggers.
        int androidKey = profile.keyCode(event.getKeyCode());
        int bindingKey = profile.touchButton(event.getKeyCode());
        // Logs only initial presses and releases, not auto-repeats.
        if (logControllerButtons && event.getRepeatCount() == 0) {
            Log.i(TAG + "Input", "device=" + event.getDeviceId()
                    + " action=" + event.getAction()
                    + " scan=" + event.getScanCode()
                    + " raw=" + KeyEvent.keyCodeToString(event.getKeyCode())
                    + " mapped=" + KeyEvent.keyCodeToString(androidKey)
                    + " profile=" + profile.name()
                    + " touchBinding=" + touchButtons.accepts(bindingKey));
        }
        boolean touchButton = touchButtons.accepts(bindingKey);
        // This range relies on the d-pad up, down, left and right key codes being contiguous.
        boolean direction = androidKey >= KeyEvent.KEYCODE_DPAD_UP
                && androidKey <= KeyEvent.KEYCODE_DPAD_RIGHT;
        boolean accelerationToggle = allowModeToggle && androidKey == KeyEvent.KEYCODE_BUTTON_THUMBL;
        // Keys that are neither a touch button, a direction nor the toggle are left to the app.
        if (!touchButton && !direction && !accelerationToggle) return false;
        if (!chooseController(event.getDeviceId())) return false;
        // Other key actions from the claiming controller are consumed without effect.
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return true;
        if (accelerationToggle) {
            // The acceleration object decides from press state and repeat count whether this press
            // flips the mode. The bridge reacts only when it reports a change.
            if (acceleration.toggleKey(event.getAction() == KeyEvent.ACTION_DOWN,
                    event.getRepeatCount())) {
                updateStatus();
                showCursor();
                // Cancelling the previous toast keeps rapid toggles from queueing messages. The
                // text is one of two fixed strings, chosen by whether acceleration is now enabled.
                if (modeToast != null) modeToast.cancel();
                modeToast = Toast.makeText(activity,
                        acceleration.isEnabled() ? "\u5149\u6807\uff1a\u52a0\u901f\u6a21\u5f0f"
                                : "\u5149\u6807\uff1a\u7ebf\u6027\u6a21\u5f0f", Toast.LENGTH_SHORT);
                modeToast.show();
            }
            return true;
        }
        if (touchButton) {
            // Any touch-button input abandons a pending snap.
            cancelSnap();
            int action = touchButtons.update(bindingKey,
                    event.getAction() == KeyEvent.ACTION_DOWN, event.getRepeatCount());
            if (event.getRepeatCount() == 0) showCursor();
            // A result of 1 starts a virtual touch at the cursor if armed. A result of 2 lifts it
            // and re-arms.
            if (action == 1 && armed) virtualDown();
            if (action == 2) {
                armed = true;
                virtualUp();
            }
            return true;
        }
        // A repeat press for a key not recorded as held is swallowed. This covers keys cleared by
        // a reset or held down before focus, so auto-repeat cannot start movement.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0 && !keys.contains(androidKey)) return true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) keys.add(androidKey);
        else keys.remove(androidKey);
        // Releasing a direction restarts the acceleration ramp from rest.
        if (direction && event.getAction() == KeyEvent.ACTION_UP) acceleration.reset();
        if (event.getRepeatCount() == 0) showCursor();
        observeSnap();
        return true;
    }

    /**
     * Chooses a mapping once per device id from vendor, product, SDK level and the PS5 mapping
     * mode. Later events reuse the cached one.
     */
    private GamepadMapping mappingFor(InputDevice device) {
        GamepadMapping profile = mappings.get(device.getId());
        if (profile == null) {
            profile = GamepadMapping.select(device.getVendorId(), device.getProductId(),
                    Build.VERSION.SDK_INT, ps5MappingMode);
            mappings.put(device.getId(), profile);
            // Diagnostics are written only on the first lookup for a device.
            if (logControllerButtons) {
                boolean[] supported = device.hasKeys(
                        KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_Z,
                        KeyEvent.KEYCODE_BUTTON_THUMBL);
                Log.i(TAG + "Input", "device=" + device.getId()
                        + " name=" + device.getName()
                        + " vendor=" + device.getVendorId()
                        + " product=" + device.getProductId()
                        + " android=" + Build.VERSION.SDK_INT
                        + " C=" + supported[0] + " Z=" + supported[1]
                        + " L3=" + supported[2] + " profile=" + profile.name());
                Log.i(TAG + "Input", "device=" + device.getId()
                        + " zoomAxis=" + profile.rightStickYAxis(
                        device.getMotionRange(MotionEvent.AXIS_RZ) != null,
                        device.getMotionRange(MotionEvent.AXIS_RY) != null));
            }
        }
        return profile;
    }

    private boolean confirming() {
        return touchButtons.isHeld();
    }

    /**
     * Reads the left stick, hat and zoom axis, applies dead zones, stores the results and consumes
     * the event once a controller is claimed. The cursor itself moves in the frame callback.
     */
    private boolean joystick(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_JOYSTICK)) return false;
        float rawX = event.getAxisValue(MotionEvent.AXIS_X);
        float rawY = event.getAxisValue(MotionEvent.AXIS_Y);
        float digitalX = event.getAxisValue(MotionEvent.AXIS_HAT_X);
        float digitalY = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
        InputDevice controller = event.getDevice();
        float zoom = 0;
        if (zoomEnabled && controller != null) {
            InputDevice.MotionRange rz = controller.getMotionRange(MotionEvent.AXIS_RZ, event.getSource());
            InputDevice.MotionRange ry = controller.getMotionRange(MotionEvent.AXIS_RY, event.getSource());
            // The mapping picks RZ or RY for the right stick from the ranges the device reports.
            // If it picks neither, or the picked range is absent, there is no zoom.
            int axis = mappingFor(controller).rightStickYAxis(rz != null, ry != null);
            InputDevice.MotionRange zoomRange = axis == MotionEvent.AXIS_RZ ? rz
                    : axis == MotionEvent.AXIS_RY ? ry : null;
            if (zoomRange != null) {
                float raw = event.getAxisValue(axis);
                // The dead zone is the larger of the configured one and the device's flat value
                // capped at 0.95, and the rest is rescaled to 0..1. For example, with deadZone 0.1
                // and raw -0.55 the zoom is -(0.45 / 0.9) = -0.5.
                float zoomDead = Math.max(deadZone, Math.min(.95f, zoomRange.getFlat()));
                if (Math.abs(raw) > zoomDead) {
                    zoom = Math.signum(raw) * Math.min(1f,
                            (Math.abs(raw) - zoomDead) / (1f - zoomDead));
                }
            }
        }
        // Joystick events from non-gamepad devices read RZ, or RY when RZ is zero, with the
        // configured dead zone. This overrides any value computed above.
        if (zoomEnabled && !gamepad(controller)) {
            float touchpadY = event.getAxisValue(MotionEvent.AXIS_RZ);
            if (touchpadY == 0) touchpadY = event.getAxisValue(MotionEvent.AXIS_RY);
            if (Math.abs(touchpadY) > deadZone) {
                zoom = Math.signum(touchpadY) * Math.min(1f, (Math.abs(touchpadY) - deadZone) / (1f - deadZone));
            }
        }
        float effectiveDead = deadZone;
        InputDevice.MotionRange range = event.getDevice() == null ? null
                : event.getDevice().getMotionRange(MotionEvent.AXIS_X, event.getSource());
        if (range != null) effectiveDead = Math.max(effectiveDead, Math.min(.95f, range.getFlat()));
        // A radial dead zone keeps the direction. For example, with a dead zone of 0.2, raw (0.3,
        // 0.4) has magnitude 0.5, maps to 0.375 and scales to (0.225, 0.3).
        float magnitude = (float) Math.sqrt(rawX * rawX + rawY * rawY);
        float x = 0;
        float y = 0;
        if (magnitude > effectiveDead) {
            float mapped = Math.min(1, (magnitude - effectiveDead) / (1 - effectiveDead));
            float scale = mapped / magnitude;
            x = rawX * scale;
            y = rawY * scale;
        }
        // A neutral event is left to the app until some controller has claimed the cursor.
        if (x == 0 && y == 0 && digitalX == 0 && digitalY == 0 && zoom == 0 && controllerId == NO_CONTROLLER) return false;
        if (!chooseController(event.getDeviceId())) return false;
        // The first claimed event from each device also sends a zeroed move to the app.
        synchronizeJoystick(event);
        stickX = x;
        stickY = y;
        hatX = digitalX;
        hatY = digitalY;
        rightY = zoom;
        // A fully centred stick and hat restart the acceleration ramp.
        if (x == 0 && y == 0 && digitalX == 0 && digitalY == 0) acceleration.reset();
        // Neutral zoom unblocks pinching and ends any pinch. The cursor is redrawn to leave the
        // pinch indicator.
        if (zoom == 0) {
            pinchBlockedUntilNeutral = false;
            boolean active = pinch.isActive();
            pinch.end(SystemClock.uptimeMillis());
            if (active && cursor.visible) cursor.invalidate();
        }
        if (x != 0 || y != 0 || digitalX != 0 || digitalY != 0 || zoom != 0) showCursor();
        observeSnap();
        return true;
    }

    /**
     * Builds an ACTION_MOVE with the source's pointer ids, zeroed default coordinates and the same
     * device and source, and passes it to the original callback once per device. The id is marked
     * done only if dispatch returns normally. The event is recycled either way.
     */
    private void synchronizeJoystick(MotionEvent source) {
        int id = source.getDeviceId();
        if (synchronizedJoysticks.contains(id)) return;
        int count = source.getPointerCount();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        for (int index = 0; index < count; index++) {
            properties[index] = new MotionEvent.PointerProperties();
            source.getPointerProperties(index, properties[index]);
            coordinates[index] = new MotionEvent.PointerCoords();
        }
        MotionEvent current = MotionEvent.obtain(source.getDownTime(), source.getEventTime(),
                MotionEvent.ACTION_MOVE, count, properties, coordinates,
                source.getMetaState(), source.getButtonState(), source.getXPrecision(),
                source.getYPrecision(), id, source.getEdgeFlags(), source.getSource(),
                source.getFlags());
        try {
            original.dispatchGenericMotionEvent(current);
            synchronizedJoysticks.add(id);
        } finally {
            current.recycle();
        }
    }

    /**
     * Besides showing the cursor, it restarts the idle timer and makes sure a frame is scheduled.
     */
    private void showCursor() {
        cursor.setCursorVisible(true);
        lastActivity = SystemClock.uptimeMillis();
        cursor.invalidate();
        requestFrame();
    }

    private void hideCursor() {
        // Hiding the cursor also cancels snapping and feedback, because snapBlocked requires a
        // visible cursor.
        cancelSnap();
        cancelCursorFeedback();
        cursor.setCursorVisible(false);
    }

    private void requestFrame() {
        // The frameScheduled flag stops the same callback from being posted twice.
        if (!active() || retiring || frameScheduled) return;
        frameScheduled = true;
        Choreographer.getInstance().postFrameCallback(this);
    }

    /**
     * Zeroing the timestamps makes the next frame use an elapsed time of 0, so the cursor does not
     * jump after a pause.
     */
    private void stopFrames() {
        stopDragSampling();
        if (frameScheduled) Choreographer.getInstance().removeFrameCallback(this);
        frameScheduled = false;
        lastFrame = 0;
        lastCursorSample = 0;
    }

    private void stopDragSampling() {
        if (dragSampling) MAIN.removeCallbacks(dragSampler);
        dragSampling = false;
    }

    private boolean needsFrames() {
        // Frames keep running while the cursor is visible or any movement or zoom input is held.
        return active() && !retiring && (cursor.visible || stickX != 0 || stickY != 0
                || hatX != 0 || hatY != 0 || rightY != 0 || !keys.isEmpty());
    }

    /**
     * Presses the virtual pointer at the cursor's window position. A pinch is ended first, and a
     * pinch started by a right stick already deflected is blocked.
     */
    private void virtualDown() {
        cancelCursorFeedback();
        acceleration.reset();
        // During a native gesture nothing is injected. Disarming makes the matching release only
        // re-arm.
        if (physicalRouter.isNativeGesture()) {
            armed = false;
            return;
        }
        // No press is made before the cursor view has been laid out.
        if (cursor.getWidth() <= 0 || cursor.getHeight() <= 0) return;
        pinch.cancel(SystemClock.uptimeMillis());
        pinchBlockedUntilNeutral = rightY != 0;
        cursor.getLocationInWindow(offset);
        stream.down("virtual", cursor.x + offset[0], cursor.y + offset[1], 1, SystemClock.uptimeMillis());
    }

    private void virtualUp() {
        stopDragSampling();
        stream.up("virtual", SystemClock.uptimeMillis());
    }

    /**
     * Keys combine device and pointer id, so real pointers never collide with "virtual" or with
     * each other.
     */
    private static String physicalKey(MotionEvent event, int index) {
        return "physical:" + event.getDeviceId() + ":" + event.getPointerId(index);
    }

    /**
     * Returns true when the stream took the touch, and false to let the proxy forward it
     * unchanged.
     */
    private boolean physical(MotionEvent event) {
        if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                && !event.isFromSource(InputDevice.SOURCE_STYLUS)) return false;
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        long now = event.getEventTime();
        // Other actions, such as hover, are not handled here.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN
                && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_POINTER_UP && action != MotionEvent.ACTION_CANCEL) return false;
        // Any real touch abandons a pending snap.
        cancelSnap();
        boolean passThrough = physicalRouter.passThrough(action, active() && stream.size() != 0);
        // A touch passed through or arriving while inactive hides the cursor and may complete a
        // pending retirement.
        if (!active() || passThrough) {
            if (action == MotionEvent.ACTION_DOWN) {
                acceleration.reset();
                pinchBlockedUntilNeutral = rightY != 0;
            }
            hideCursor();
            if (!needsFrames()) stopFrames();
            finishRetirement();
            return false;
        }
        // A cancel cancels the whole stream, virtual pointer included. If a touch button is still
        // held, armed stays false, so that press cannot restart a touch until it is released.
        if (action == MotionEvent.ACTION_CANCEL) {
            stopDragSampling();
            pinch.cancel(now);
            pinchBlockedUntilNeutral = rightY != 0;
            stream.cancel(now);
            armed = !confirming();
            hideCursor();
            if (!needsFrames()) stopFrames();
            finishRetirement();
            return true;
        }
        // A new gesture drops any physical pointers left from an earlier one.
        if (action == MotionEvent.ACTION_DOWN) {
            acceleration.reset();
            pinch.cancel(now);
            pinchBlockedUntilNeutral = rightY != 0;
            stream.releasePhysical(now);
        }
        // All positions are updated before the action, so the emitted frame carries current
        // coordinates for every pointer.
        for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
            stream.position(physicalKey(event, pointer), event.getX(pointer), event.getY(pointer),
                    event.getPressure(pointer));
        }
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            stream.down(physicalKey(event, index), event.getX(index), event.getY(index),
                    event.getPressure(index), now);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            stream.up(physicalKey(event, index), now);
        } else stream.move(now);
        // The cursor stays visible only while the virtual pointer is down alongside the real ones.
        if (!stream.contains("virtual")) hideCursor();
        else if (cursor.visible) cursor.invalidate();
        if (!needsFrames()) stopFrames();
        // Retirement waits for the stream to empty, which a real lift or cancel can bring about.
        finishRetirement();
        return true;
    }

    /**
     * Turns a stream frame into a finger-type touchscreen MotionEvent and hands it to the monitor
     * together with the original callback. The event is recycled afterwards even if dispatch
     * throws.
     */
    private void dispatch(PointerStream.Frame frame) {
        TouchTimingTrace trace = touchTimingTrace;
        if (trace != null) trace.observe(frame);
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[frame.points.size()];
        MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[frame.points.size()];
        for (int index = 0; index < properties.length; index++) {
            PointerStream.Point point = frame.points.get(index);
            properties[index] = new MotionEvent.PointerProperties();
            properties[index].id = point.id;
            properties[index].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coordinates[index] = new MotionEvent.PointerCoords();
            coordinates[index].x = point.x;
            coordinates[index].y = point.y;
            coordinates[index].pressure = point.pressure;
            coordinates[index].size = 1;
        }
        // The masked action is combined with the pointer index in the index bits. For example,
        // ACTION_POINTER_DOWN (5) with index 1 gives 5 | 1 << 8 = 261.
        int action = frame.action | frame.actionIndex << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        MotionEvent event = MotionEvent.obtain(frame.downTime, frame.eventTime, action, properties.length,
                properties, coordinates, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        try {
            ControllerInputMonitor.dispatchOwnTouch(original, event);
        } finally {
            event.recycle();
        }
    }

    /**
     * Moves the cursor by elapsed time, capped at 0.05 s per step. The first sample after a stop
     * moves it by 0.
     */
    private void advanceCursorMotion(long nanoTime) {
        float frame = lastCursorSample == 0 ? 0
                : Math.min(.05f, (nanoTime - lastCursorSample) / 1_000_000_000f);
        lastCursorSample = nanoTime;
        float dx = directionX();
        float dy = directionY();
        float magnitude = (float) Math.sqrt(dx * dx + dy * dy);
        // Only input longer than 1 is normalized. For example, d-pad right plus down, (1, 1),
        // becomes about (0.707, 0.707), so diagonals are not faster.
        if (magnitude > 1) { dx /= magnitude; dy /= magnitude; }
        // A pinch or snap animation freezes both cursor movement and the acceleration ramp.
        if (pinch.isEngaged() || snapAnimation.isActive()) acceleration.reset();
        float multiplier = pinch.isEngaged() || snapAnimation.isActive() ? 1
                : acceleration.multiplier(dx, dy, frame);
        if (!pinch.isEngaged() && !snapAnimation.isActive() && (dx != 0 || dy != 0)) {
            // Speed is a fraction of the view's shorter side per second. For example, speed 0.5 on
            // 1080x1920 with a 0.016 s step gives 0.5 * 1080 * 0.016 ≈ 8.6 px.
            float resolution = speed * multiplier
                    * Math.min(cursor.getWidth(), cursor.getHeight()) * frame;
            // Clamped to 0..size-1 so that the cursor and any virtual touch stay inside the view.
            cursor.x = Math.max(0, Math.min(cursor.getWidth() - 1, cursor.x + dx * resolution));
            cursor.y = Math.max(0, Math.min(cursor.getHeight() - 1, cursor.y + dy * resolution));
            showCursor();
            // While dragging, the virtual pointer follows the cursor and a move frame is emitted.
            if (stream.contains("virtual")) {
                cursor.getLocationInWindow(offset);
                stream.position("virtual", cursor.x + offset[0], cursor.y + offset[1], 1);
                stream.move(SystemClock.uptimeMillis());
            }
        }
    }

    /**
     * Clears frameScheduled first so that the request at the end can post the next frame. While
     * the drag sampler runs, it moves the cursor instead of this callback.
     */
    @Override
    public void doFrame(long nanoTime) {
        frameScheduled = false;
        if (!active() || retiring) { lastFrame = 0; stopDragSampling(); lastCursorSample = 0; return; }
        float frame = lastFrame == 0 ? 0 : Math.min(.05f, (nanoTime - lastFrame) / 1_000_000_000f);
        lastFrame = nanoTime;
        if (active()) {
            if (!dragSampling) {
                advanceCursorMotion(System.nanoTime());
                // Starts the 8 ms sampler once a drag with held movement begins.
                if (active() && !retiring && stream.contains("virtual") && cursorMoving()) {
                    dragSampling = true;
                    MAIN.postDelayed(dragSampler, 8);
                }
            }
            // Right-stick input is locked out while a native gesture runs, a touch button is held,
            // or pointers that do not belong to a pinch are down. The lock lasts until the stick
            // is neutral.
            if (rightY != 0 && (physicalRouter.isNativeGesture() || confirming()
                    || (!pinch.isActive() && stream.size() != 0))) {
                pinchBlockedUntilNeutral = true;
            }
            // The negated stick value is passed on. Updates continue while the pinch is still
            // active after the stick centres, so it can finish.
            if (zoomEnabled && !pinchBlockedUntilNeutral && !confirming()
                    && (rightY != 0 || pinch.isActive())) {
                cursor.getLocationInWindow(offset);
                pinch.update(-rightY, frame, cursor.x, cursor.y, offset[0], offset[1],
                        cursor.getWidth(), cursor.getHeight(), SystemClock.uptimeMillis());
                if (rightY != 0) showCursor();
            }
            // The idle timeout hides the cursor unless a drag or pinch is in progress.
            if (!stream.contains("virtual") && !pinch.isActive()
                    && SystemClock.uptimeMillis() - lastActivity > idleSeconds * 1_000f) hideCursor();
            observeSnap();
            advanceSnapAnimation(SystemClock.uptimeMillis());
            if (cursorFeedback.isActive()) {
                if (snapBlocked()) cancelCursorFeedback();
                else if (cursorFeedback.sample(SystemClock.uptimeMillis())) cursor.invalidate();
            }
            // Plain-mode snapping fires here once the gate's delay has passed.
            if (snapListener != null && !directionalSnap
                    && snapGate.poll(SystemClock.uptimeMillis(), snapDelay)) querySnap();
        }
        // Frames stop when nothing needs them. The timestamps are cleared so the next start has no
        // stale elapsed time.
        if (needsFrames()) requestFrame(); else {
            lastFrame = 0;
            lastCursorSample = 0;
            stopDragSampling();
        }
    }

    private void updateStatus() {
        if (!enabled) status = "Android bridge disabled";
        else if (!focused || paused) status = "Android bridge suspended";
        else if (controllerId == NO_CONTROLLER) status = "Android bridge active; waiting for controller input";
        else status = "Android bridge active | controller=" + controllerId
                + (acceleration.isEnabled() ? " | ACCEL" : " | LINEAR");
    }

    /**
     * Cancels the stream, pinch and snap, clears all held input, hides the cursor and stops
     * frames.
     */
    private void reset() {
        cancelSnap();
        synchronizedJoysticks.clear();
        acceleration.resetControls();
        if (modeToast != null) { modeToast.cancel(); modeToast = null; }
        pinch.cancel(SystemClock.uptimeMillis());
        stream.cancel(SystemClock.uptimeMillis());
        touchButtons.reset();
        keys.clear();
        stickX = stickY = hatX = hatY = rightY = 0;
        pinchBlockedUntilNeutral = false;
        hideCursor();
        armed = true;
        stopFrames();
        updateStatus();
        // Posted rather than called, so it runs after the current call, including any dispose in
        // progress, has returned.
        if (retiring) MAIN.post(this::finishRetirement);
    }

    /**
     * Releases everything controller-driven. Disposal happens now if no pointer is left, otherwise
     * when physical sees the last real pointer go.
     */
    private void retire() {
        if (!installed) return;
        retiring = true;
        acceleration.resetControls();
        if (modeToast != null) { modeToast.cancel(); modeToast = null; }
        pinch.cancel(SystemClock.uptimeMillis());
        virtualUp();
        touchButtons.reset();
        keys.clear();
        stickX = stickY = hatX = hatY = rightY = 0;
        hideCursor();
        stopFrames();
        finishRetirement();
    }

    private void finishRetirement() {
        // Real touches still in the stream keep the bridge installed.
        if (!installed || !retiring || stream.size() != 0) return;
        dispose();
        if (instance == this) {
            instance = null;
            status = "Waiting for controller";
        }
    }

    /**
     * Resets while still installed so the stream cancel reaches the app. The window callback is
     * restored only if the proxy is still the current one, so a callback installed later is left
     * in place.
     */
    private void dispose() {
        if (!installed) return;
        reset();
        installed = false;
        snapListener = null;
        inputManager.unregisterInputDeviceListener(this);
        if (window.getCallback() == proxy) window.setCallback(original);
        if (cursor.getParent() instanceof ViewGroup) ((ViewGroup) cursor.getParent()).removeView(cursor);
        mappings.clear();
    }

    /**
     * Adding a device needs no action, because a device is claimed by its first input.
     */
    @Override public void onInputDeviceAdded(int id) {}
    /**
     * A changed device is handled as removed, so its mapping and zeroed-move state are rebuilt.
     */
    @Override public void onInputDeviceChanged(int id) { onInputDeviceRemoved(id); }
    /**
     * Any device loses its cached state, but only the claiming controller's loss lifts the virtual
     * touch and frees the cursor for other devices.
     */
    @Override public void onInputDeviceRemoved(int id) {
        synchronizedJoysticks.remove(id);
        mappings.remove(id);
        if (id != controllerId) return;
        acceleration.resetControls();
        pinch.cancel(SystemClock.uptimeMillis());
        virtualUp();
        touchButtons.reset();
        keys.clear();
        stickX = stickY = hatX = hatY = rightY = 0;
        pinchBlockedUntilNeutral = false;
        controllerId = NO_CONTROLLER;
        hideCursor();
        armed = true;
        stopFrames();
        updateStatus();
    }

    /**
     * A non-interactive overlay that draws the cursor at (x, y) in its own coordinates, with a
     * pinch indicator while a pinch is engaged.
     */
    private final class CursorView extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path arrow = new Path();
        final float radius;
        /**
         * A fixed 9 dp radius for the pinch indicator.
         */
        final float zoomRadius;
        final int shape;
        final Bitmap image;
        final RectF imageRect;
        final Bitmap pressedImage;
        final RectF pressedImageRect;
        /**
         * Mirrors the view's visibility. Bridge code tests this field rather than the view state.
         */
        boolean visible;
        float x;
        float y;

        CursorView(Context context, float radiusDp, int cursorShape, byte[] cursorImage,
                float cursorImageX, float cursorImageY, byte[] pressedCursorImage,
                float pressedCursorImageX, float pressedCursorImageY) {
            super(context);
            radius = radiusDp * getResources().getDisplayMetrics().density;
            zoomRadius = 9 * getResources().getDisplayMetrics().density;
            shape = cursorShape;
            Bitmap decodedImage = null;
            // Only shape 4 uses an image. If the image fails to decode, image stays null and
            // onDraw falls back to the default circle.
            if (cursorShape == 4 && cursorImage != null && cursorImage.length > 0) {
                try {
                    decodedImage = BitmapFactory.decodeByteArray(cursorImage, 0, cursorImage.length);
                } catch (RuntimeException exception) {
                    Log.w(TAG, "Custom cursor decode failed", exception);
                }
                if (decodedImage == null) {
                    Log.w(TAG, "Custom cursor unavailable; using the default circle");
                }
            }
            image = decodedImage;
            imageRect = imageBounds(image, cursorImageX, cursorImageY);
            Bitmap decodedPressedImage = null;
            // A pressed image is decoded only when the normal image exists.
            if (image != null && pressedCursorImage != null && pressedCursorImage.length > 0) {
                try {
                    decodedPressedImage = BitmapFactory.decodeByteArray(
                            pressedCursorImage, 0, pressedCursorImage.length);
                } catch (RuntimeException exception) {
                    Log.w(TAG, "Pressed cursor decode failed", exception);
                }
                if (decodedPressedImage == null) {
                    Log.w(TAG, "Pressed cursor unavailable; using normal image and pressed ring");
                }
            }
            pressedImage = decodedPressedImage;
            pressedImageRect = imageBounds(
                    pressedImage, pressedCursorImageX, pressedCursorImageY);
            // The path starts at the origin, so after the translate in onDraw the arrow's tip sits
            // exactly on the cursor point.
            arrow.moveTo(0, 0);
            arrow.lineTo(0, radius * 2);
            arrow.lineTo(radius * .5f, radius * 1.5f);
            arrow.lineTo(radius * .9f, radius * 2.3f);
            arrow.lineTo(radius * 1.3f, radius * 2.1f);
            arrow.lineTo(radius * .9f, radius * 1.3f);
            arrow.lineTo(radius * 1.6f, radius * 1.3f);
            arrow.close();
            paint.setFilterBitmap(true);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Starts hidden until the first controller activity.
            setVisibility(INVISIBLE);
        }

        void setCursorVisible(boolean value) {
            if (visible == value) return;
            visible = value;
            setVisibility(value ? VISIBLE : INVISIBLE);
            // A layout request accompanies every visibility change.
            requestLayout();
        }

        /**
         * Scales the image so its longer side is twice the radius and offsets it by the clamped
         * anchor. For example, a 64x32 image at radius 24 becomes 48x24, and anchor (0.5, 0.5)
         * gives (-24, -12, 24, 12).
         */
        private RectF imageBounds(Bitmap source, float anchorX, float anchorY) {
            if (source == null) return null;
            float scale = radius * 2 / Math.max(source.getWidth(), source.getHeight());
            float width = source.getWidth() * scale;
            float height = source.getHeight() * scale;
            float left = -Math.max(0, Math.min(1, anchorX)) * width;
            float top = -Math.max(0, Math.min(1, anchorY)) * height;
            return new RectF(left, top, left + width, top + height);
        }

        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // A resize after the first layout resets all bridge input so that no pointer is left
            // at stale coordinates.
            if (stream != null && (oldWidth > 0 || oldHeight > 0)) reset();
            // The position scales with the size, so a width change from 1000 to 2000 moves x from
            // 250 to 500. The first layout centres the cursor.
            x = oldWidth > 0 ? x * width / oldWidth : width * .5f;
            y = oldHeight > 0 ? y * height / oldHeight : height * .5f;
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!visible) return;
            // While pinching, a plus or minus sign is drawn, chosen by the sign of rightY.
            if (pinch.isEngaged()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xAA102030);
                canvas.drawCircle(x, y, zoomRadius + 3, paint);
                paint.setColor(0xFF4DE8BC);
                canvas.drawCircle(x, y, zoomRadius, paint);
                paint.setColor(0xFF102030);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(zoomRadius * 1.65f);
                // Offsetting by half of ascent plus descent centres the glyph vertically on y.
                float baseline = y - (paint.ascent() + paint.descent()) * .5f;
                canvas.drawText(rightY < 0 ? "+" : "\u2212", x, baseline, paint);
                return;
            }
            // A held virtual touch changes the ring colour for every shape.
            boolean dragging = stream.contains("virtual");
            int ring = dragging ? 0xFF4DE8BC : 0xFFFFFFFF;
            canvas.save();
            canvas.translate(x, y);
            // Rotation comes from the snap feedback effect.
            canvas.rotate(cursorFeedback.angle());
            if (shape == 4 && image != null) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xFFFFFFFF);
                boolean usePressedImage = dragging && pressedImage != null;
                canvas.drawBitmap(usePressedImage ? pressedImage : image,
                        null, usePressedImage ? pressedImageRect : imageRect, paint);
                // Without a pressed image, a ring drawn over the normal image shows the pressed
                // state.
                if (dragging && !usePressedImage) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(ring);
                    canvas.drawCircle(0, 0, Math.max(3, radius * .3f), paint);
                }
            } else if (shape == 1) {
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeWidth(3);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xAA102030);
                canvas.drawPath(arrow, paint);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ring);
                canvas.drawPath(arrow, paint);
            } else if (shape == 2 || shape == 3) {
                paint.setStyle(Paint.Style.STROKE);
                // Shapes 2 and 3 draw each stroke twice, first wider and then narrower in the ring
                // colour. Shape 3 draws a circle and shape 2 a cross.
                for (int pass = 0; pass < 2; pass++) {
                    paint.setColor(pass == 0 ? 0xAA102030 : ring);
                    paint.setStrokeWidth(pass == 0 ? 5 : 2);
                    if (shape == 3) canvas.drawCircle(0, 0, radius, paint);
                    else {
                        canvas.drawLine(-radius, 0, radius, 0, paint);
                        canvas.drawLine(0, -radius, 0, radius, paint);
                    }
                }
            } else {
                // Every other shape, and shape 4 without an image, draws a filled circle with a
                // border and a centre dot.
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xAA102030);
                canvas.drawCircle(0, 0, radius + 3, paint);
                paint.setColor(ring);
                canvas.drawCircle(0, 0, radius, paint);
                paint.setColor(0xFF102030);
                canvas.drawCircle(0, 0, 2, paint);
            }
            canvas.restore();
        }

        /**
         * Returning false, with the view not clickable, lets touches reach the views underneath.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            return false;
        }
    }
}
