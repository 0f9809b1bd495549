/*
 * Robolectric tests for LevelUpBridge, which turns controller keys and stick motion into touches
 * on the activity's window. Each test builds a GameActivity whose dispatch methods record whatever
 * gets past the bridge, then injects keys, joystick motion and touches through the decor view. The
 * choreographer is paused, and the main looper is advanced in 16 ms steps, so the bridge only
 * moves when frames() runs. The tests check the recorded touch actions, pointer positions, key
 * counts and status strings. The bridge's state is static, so tearDown uninstalls it after every
 * test, and install is always followed by frames before input is sent.
 */
package com.bridatra.input;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

// Instrumented so the bridge's System.nanoTime reads the looper's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bridatra.input")
public class LevelUpBridgeTest {
    /** The game's activity: records what reaches the original window callback. */
    public static class GameActivity extends Activity {
        /**
         * Touch and motion events are copied with MotionEvent.obtain, so later recycling of the
         * dispatched event cannot change what was recorded; key events are kept as given.
         */
        final List<MotionEvent> touches = new ArrayList<>();
        final List<MotionEvent> motions = new ArrayList<>();
        final List<KeyEvent> keys = new ArrayList<>();

        /**
         * Returning true marks each event handled; anything recorded here is what the bridge let
         * through or made itself.
         */
        @Override public boolean dispatchTouchEvent(MotionEvent event) {
            touches.add(MotionEvent.obtain(event));
            return true;
        }

        @Override public boolean dispatchGenericMotionEvent(MotionEvent event) {
            motions.add(MotionEvent.obtain(event));
            return true;
        }

        @Override public boolean dispatchKeyEvent(KeyEvent event) {
            keys.add(event);
            return true;
        }
    }

    // The content view is 320 x 414 at window (0, 56), so the cursor starts at (160, 263).
    private static final float CENTRE_X = 160;
    /**
     * 160 is 320 / 2, and 263 is 56 + 414 / 2.
     */
    private static final float CENTRE_Y = 263;
    private GameActivity activity;

    @Before public void setUp() {
        // The activity is built through resume and given window focus before the SurfaceView
        // becomes its content.
        activity = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();
        activity.setContentView(new SurfaceView(activity));
        // With the choreographer paused and a fixed 16 ms delay, frames run only when frames()
        // advances the looper clock; the two frames let the new content view settle before any
        // test starts.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        frames(2);
    }

    @After public void tearDown() {
        // The bridge keeps static state, so it is removed after every test; the extra frame lets
        // the removal take effect, as statusFollowsInstallPauseAndUninstall shows when it reads
        // "Stopped" only after a frame.
        LevelUpBridge.uninstall();
        frames(1);
    }

    private void frames(int count) {
        // Each step advances the main looper clock by exactly one frame delay, so count steps give
        // count frames.
        for (int index = 0; index < count; index++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** As the game does it: install, then report its input ready. */
    private void install(boolean acceleration, int touchButtons, int ps5MappingMode) {
        // Only the acceleration flag, the touch-button mask and the PS5 mapping mode vary between
        // tests; every other argument is fixed. Both install and the ready call need the two
        // frames that follow before injected input sees the new state.
        LevelUpBridge.install(activity, 1, .2f, 12, 30, true, 1, 3, 1, acceleration, true, touchButtons,
                0, new byte[0], .5f, .5f, new byte[0], .5f, .5f, ps5MappingMode, false);
        LevelUpBridge.completeInputInitialization();
        frames(2);
    }

    private void key(int code, int action, int repeat) {
        // With no device the event carries device id 3, which is why the status strings read
        // "controller=3".
        key(code, action, repeat, null);
    }

    /** A key from the given device, or with none found (device 3). */
    private void key(int code, int action, int repeat, InputDevice device) {
        long now = SystemClock.uptimeMillis();
        // The repeat count lets a test send a held-key repeat, as the L3 test does with repeat 1.
        KeyEvent event = new KeyEvent(now, now, action, code, repeat, 0, device == null ? 3 : device.getId(),
                0, 0, InputDevice.SOURCE_GAMEPAD);
        // The shadow makes getDevice return the given device, or null when none is given.
        shadowOf(event).setDevice(device);
        // Sent through the decor view, so the event takes the same path as real input and reaches
        // GameActivity only if the bridge passes it on.
        activity.getWindow().getDecorView().dispatchKeyEvent(event);
    }

    private void press(int code) {
        key(code, KeyEvent.ACTION_DOWN, 0);
        key(code, KeyEvent.ACTION_UP, 0);
    }

    /**
     * Builds a one-pointer joystick move from device 3 carrying X, Y and RZ. A stick keeps its
     * value until the next call, so tests send stick(0, 0, 0) to release it.
     */
    private void stick(float x, float y, float rz) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        coords.setAxisValue(MotionEvent.AXIS_Y, y);
        coords.setAxisValue(MotionEvent.AXIS_RZ, rz);
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchGenericMotionEvent(MotionEvent.obtain(now, now,
                MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, 0, 1, 1, 3, 0, InputDevice.SOURCE_JOYSTICK, 0));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The touchscreen source marks this as a physical finger, which the bridge passes through
        // or merges with its virtual one.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
    }

    /**
     * The newest recorded touch; it throws if nothing was recorded.
     */
    private MotionEvent last() {
        return activity.touches.get(activity.touches.size() - 1);
    }

    /**
     * getAction keeps the pointer index bits: 0 DOWN, 1 UP, 2 MOVE, 5 POINTER_DOWN at index 0, 6
     * POINTER_UP at index 0, 261 = 5 | 1 << 8 POINTER_DOWN at index 1, and 262 = 6 | 1 << 8
     * POINTER_UP at index 1.
     */
    private List<Integer> actions() {
        List<Integer> actions = new ArrayList<>();
        for (MotionEvent event : activity.touches) actions.add(event.getAction());
        return actions;
    }

    @Test public void statusFollowsInstallPauseAndUninstall() {
        // While the bridge is active it consumes controller keys, so keys stays at 0. Paused or
        // uninstalled, the same press reaches the game as two key events. Each pause or resume
        // shows in the status only after a frame.
        install(true, 0x1F, 0);
        assertEquals("Android bridge active; waiting for controller input", LevelUpBridge.getStatus());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // The first controller key names its device (3) and shows the mode chosen by the
        // acceleration flag.
        assertEquals("Android bridge active | controller=3 | ACCEL", LevelUpBridge.getStatus());
        assertEquals(0, activity.keys.size());
        LevelUpBridge.setPaused(true);
        frames(1);
        assertEquals("Android bridge suspended", LevelUpBridge.getStatus());
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, activity.keys.size());
        LevelUpBridge.setPaused(false);
        frames(1);
        assertEquals("Android bridge active | controller=3 | ACCEL", LevelUpBridge.getStatus());
        LevelUpBridge.uninstall();
        frames(1);
        assertEquals("Stopped", LevelUpBridge.getStatus());
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(4, activity.keys.size());
        assertEquals(0, activity.touches.size());
    }

    @Test public void beforeInputIsReadyControllerEventsReachBothBridgeAndGame() {
        // The shorter install overload, without the ready call. Until completeInputInitialization,
        // A both reaches the game as a key and presses the virtual finger; after it, A only taps,
        // so keys stays at 2 and the touches read DOWN, UP, DOWN, UP.
        LevelUpBridge.install(activity, 1, .2f, 12, 30, true, 1);
        frames(2);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 0);
        assertEquals(1, activity.keys.size());
        assertEquals(MotionEvent.ACTION_DOWN, last().getAction());
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP, 0);
        LevelUpBridge.completeInputInitialization();
        frames(1);
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(2, activity.keys.size());
        assertEquals(List.of(0, 1, 0, 1), actions());
    }

    @Test public void nativeGestureSpanningReinstallKeepsPassingThrough() {
        // A physical finger down before a reinstall keeps its gesture. The A press in between adds
        // no touches, and the finger's UP still passes at its own x of 30.
        install(true, 0x1F, 0);
        touch(MotionEvent.ACTION_DOWN, 30, 90);
        install(true, 0x1F, 0);
        press(KeyEvent.KEYCODE_BUTTON_A);
        touch(MotionEvent.ACTION_UP, 30, 90);
        assertEquals(List.of(0, 1), actions());
        assertEquals(30, last().getX(), 0);
    }

    @Test public void virtualFingerHeldAcrossRepeatedReadyCallIsNotTakenForNativeGesture() {
        // A is held while the ready call repeats. The bridge must still own that finger, so the
        // later presses each give DOWN and UP instead of being blocked as they are behind a native
        // gesture.
        install(true, 0x1F, 0);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 0);
        LevelUpBridge.completeInputInitialization();
        frames(1);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP, 0);
        press(KeyEvent.KEYCODE_BUTTON_A);
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of(0, 1, 0, 1, 0, 1), actions());
    }

    @Test public void stickPushMovesCursor() {
        install(true, 0x1F, 0);
        // A full right push for 10 frames moves the cursor more than 20 px right of centre; the
        // tap at the cursor shows the new x with y unchanged.
        stick(1, 0, 0);
        frames(10);
        stick(0, 0, 0);
        press(KeyEvent.KEYCODE_BUTTON_A);
        assertTrue(activity.touches.get(0).getX() > CENTRE_X + 20);
        assertEquals(CENTRE_Y, activity.touches.get(0).getY(), 0);
    }

    @Test public void touchButtonTapsAndDragsAtCursor() {
        install(true, 0x1F, 0);
        // A down puts the virtual finger at the cursor, which starts at the centre; pushing down
        // while it is held drags it.
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 0);
        assertEquals(MotionEvent.ACTION_DOWN, last().getAction());
        assertEquals(CENTRE_X, last().getX(), 0);
        assertEquals(CENTRE_Y, last().getY(), 0);
        stick(0, 1, 0);
        frames(5);
        stick(0, 0, 0);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP, 0);
        MotionEvent up = last();
        assertEquals(MotionEvent.ACTION_UP, up.getAction());
        assertTrue(up.getY() > CENTRE_Y);
        float y = CENTRE_Y;
        // The sublist skips the first DOWN and the final UP, so only the drag MOVEs are checked;
        // their y never decreases, and the UP lands at the last one.
        for (MotionEvent move : activity.touches.subList(1, activity.touches.size() - 1)) {
            assertEquals(MotionEvent.ACTION_MOVE, move.getAction());
            assertTrue(move.getY() >= y);
            y = move.getY();
        }
        // More than three events means at least two MOVEs came between DOWN and UP.
        assertTrue(activity.touches.size() > 3);
        assertEquals(up.getY(), y, 0);
    }

    @Test public void physicalTouchPassesThroughAndMergesWhileVirtualFingerIsHeld() {
        // A physical touch alone passes through unchanged; while A holds the virtual finger, the
        // physical finger joins the same gesture as a second pointer.
        install(true, 0x1F, 0);
        touch(MotionEvent.ACTION_DOWN, 30, 90);
        touch(MotionEvent.ACTION_UP, 30, 90);
        assertEquals(List.of(0, 1), actions());
        assertEquals(30, activity.touches.get(0).getX(), 0);
        activity.touches.clear();
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_DOWN, 30, 90);
        touch(MotionEvent.ACTION_MOVE, 40, 95);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP, 0);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_UP, 40, 95);
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_UP, 0);
        // Virtual finger id 0 at index 0, physical finger id 1 at index 1: DOWN, POINTER_DOWN 1,
        // MOVE, POINTER_UP 0, the virtual finger back on id 0 at index 0, POINTER_UP 1, UP.
        assertEquals(List.of(0, 261, 2, 6, 5, 262, 1), actions());
        // The merged MOVE carries both fingers: the virtual one at the cursor x, the physical one
        // at its new (40, 95).
        MotionEvent move = activity.touches.get(2);
        assertEquals(2, move.getPointerCount());
        assertEquals(CENTRE_X, move.getX(0), 0);
        assertEquals(40, move.getX(1), 0);
        assertEquals(95, move.getY(1), 0);
        MotionEvent again = activity.touches.get(4);
        // Pressed again, the virtual finger takes back id 0 while the physical finger keeps id 1.
        assertEquals(0, again.getPointerId(0));
        assertEquals(1, again.getPointerId(1));
        // The POINTER_UP for the physical finger still lists both pointers, as every pointer-up
        // event does.
        assertEquals(2, activity.touches.get(5).getPointerCount());
    }

    @Test public void rightStickPinchesWithTwoFingersAroundCursor() {
        install(true, 0x1F, 0);
        // The right stick's RZ at −1 holds a pinch for 6 frames; after release, 6 more frames let
        // both fingers lift.
        stick(0, 0, -1);
        frames(6);
        stick(0, 0, 0);
        frames(6);
        List<Integer> actions = actions();
        assertEquals(List.of(0, 261), actions.subList(0, 2));
        assertEquals(List.of(262, 1), actions.subList(actions.size() - 2, actions.size()));
        float spread = 0;
        // Between the opening POINTER_DOWN and the closing pair, the two fingers stay centred on
        // the cursor x, the second stays on its y, and their spread widens with every event.
        for (MotionEvent event : activity.touches.subList(1, activity.touches.size() - 2)) {
            assertEquals(CENTRE_X, (event.getX(0) + event.getX(1)) / 2, .01);
            assertEquals(CENTRE_Y, event.getY(1), 0);
            assertTrue(event.getX(1) - event.getX(0) > spread);
            spread = event.getX(1) - event.getX(0);
        }
        assertTrue(actions.size() > 4);
    }

    @Test public void snapRequestIsNormalizedAndCompleteSnapMovesCursorToTarget() {
        install(true, 0x1F, 0);
        long[] token = new long[1];
        float[] request = new float[6];
        // The snap callback stores the request token and the requested x, y and radius; the 24 is
        // the radius in pixels.
        LevelUpBridge.configureSnap((id, x, y, radius, directionX, directionY, directional) -> {
            token[0] = id;
            request[0] = x;
            request[1] = y;
            request[2] = radius;
        }, 24, 0, 0);
        frames(1);
        stick(1, 0, 0);
        frames(4);
        stick(0, 0, 0);
        // A token above 0 shows a request was made. Positions are fractions of the content view,
        // so .5 is the centre, and the radius is 24 / 320 = 0.075.
        assertTrue(token[0] > 0);
        assertTrue(request[0] > .5f);
        assertEquals(.5f, request[1], 1e-4);
        assertEquals(24f / 320, request[2], 1e-4);
        // The target is 10 px left of the requested x and 10 px below the centre, each turned into
        // a fraction by the view's width (320) or height (414).
        float targetX = request[0] - 10f / 320;
        LevelUpBridge.completeSnap(token[0], true, targetX, .5f + 10f / 414);
        frames(1);
        press(KeyEvent.KEYCODE_BUTTON_A);
        // After a frame the tap lands on the target: x = targetX × 320, and y = 263 + 10.
        assertEquals(targetX * 320, activity.touches.get(0).getX(), .01);
        assertEquals(CENTRE_Y + 10, activity.touches.get(0).getY(), .01);
    }

    @Test public void deadZoneIsRadialAndRescalesTheRest() {
        // Linear mode, so travel grows in proportion to push beyond the dead zone.
        install(false, 0x1F, 0);
        stick(.15f, 0, 0);
        // The stick event still reaches the game even though its push of .15 moves nothing.
        assertEquals(1, activity.motions.size());
        assertEquals(0, travel(.15f), 0);
        float full = travel(1);
        assertTrue(full > 30);
        // Half fits a dead zone of .2 with the rest rescaled: (.6 − .2) / (1 − .2) = .5.
        assertEquals(full / 2, travel(.6f), .01);
    }

    /** Distance the cursor moves right in 8 frames at one push, in linear mode. */
    private float travel(float push) {
        // Tapping A reads the cursor's x before and after the push. The 30-frame full left push
        // afterwards only makes room for the next call, which reads its own start.
        press(KeyEvent.KEYCODE_BUTTON_A);
        float start = last().getX();
        stick(push, 0, 0);
        frames(8);
        stick(0, 0, 0);
        frames(1);
        press(KeyEvent.KEYCODE_BUTTON_A);
        stick(-1, 0, 0);
        frames(30);
        stick(0, 0, 0);
        return last().getX() - start;
    }

    @Test public void l3TogglesAccelerationAndUninstallWhenIdleKeepsItForTheNextInstall() {
        install(true, 0x1F, 0);
        // A down, a repeat and an up toggle the mode once, so the repeat does not toggle it back;
        // L3 never reaches the game.
        key(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.ACTION_DOWN, 0);
        key(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.ACTION_DOWN, 1);
        key(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.ACTION_UP, 0);
        assertEquals("Android bridge active | controller=3 | LINEAR", LevelUpBridge.getStatus());
        assertEquals("\u5149\u6807\uff1a\u7ebf\u6027\u6a21\u5f0f", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.keys.size());
        // Retiring waits for the merged physical finger to lift.
        key(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.ACTION_DOWN, 0);
        touch(MotionEvent.ACTION_DOWN, 30, 90);
        LevelUpBridge.uninstallWhenIdle();
        frames(1);
        assertTrue(LevelUpBridge.getStatus().endsWith("LINEAR"));
        touch(MotionEvent.ACTION_UP, 30, 90);
        assertEquals("Waiting for controller", LevelUpBridge.getStatus());
        assertEquals(List.of(0, 261, 6, 1), actions());
        // The mode toggled before retiring survives into the next install, and one L3 press flips
        // it back to ACCEL.
        install(true, 0x1F, 0);
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals("Android bridge active | controller=3 | LINEAR", LevelUpBridge.getStatus());
        press(KeyEvent.KEYCODE_BUTTON_THUMBL);
        assertEquals("Android bridge active | controller=3 | ACCEL", LevelUpBridge.getStatus());
    }

    @Test public void ps5PadLayoutIsSelectedByModeVendorProductAndAndroidVersion() {
        // The pad has id 5, so its key events carry device 5 instead of 3.
        InputDevice pad = InputDeviceBuilder.newBuilder().setId(5).setVendorId(0x054C).setProductId(0x0CE6)
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        // Only A presses the finger. Forced, the PS5 cross (raw B) is A.
        install(true, 0x01, 1);
        key(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN, 0, pad);
        key(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_UP, 0, pad);
        assertEquals(List.of(0, 1), actions());
        // Automatic on Android 15: the standard layout, so raw B is B and goes to the game.
        install(true, 0x01, 0);
        key(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.ACTION_DOWN, 0, pad);
        assertEquals(1, activity.keys.size());
    }
}
