package com.bridatra.input;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Named pointers (the virtual finger, physical fingers, the pinch's fingers) merged into one touch
 * stream. Each change becomes one Frame that follows MotionEvent's rules: the first finger down is
 * DOWN and later ones POINTER_DOWN, the last finger up is UP and earlier ones POINTER_UP. Each
 * pointer keeps the smallest id free when it went down, and points are ordered by id.
 */
final class PointerStream {
    static final class Point {
        final int id;
        float x;
        float y;
        float pressure;

        Point(int id, float x, float y, float pressure) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.pressure = pressure;
        }
    }

    static final class Frame {
        final List<Point> points;
        final int action;
        final int actionIndex;
        final long downTime;
        final long eventTime;

        Frame(List<Point> points, int action, int actionIndex, long downTime, long eventTime) {
            this.points = points;
            this.action = action;
            this.actionIndex = actionIndex;
            this.downTime = downTime;
            this.eventTime = eventTime;
        }
    }

    private final Consumer<Frame> sink;
    private final Map<String, Point> pointers = new LinkedHashMap<>();
    private long downTime;

    PointerStream(Consumer<Frame> sink) {
        this.sink = sink;
    }

    void down(String key, float x, float y, float pressure, long time) {
        int id = 0;
        while (hasId(id)) id++;
        Point point = new Point(id, x, y, pressure);
        pointers.put(key, point);
        if (pointers.size() == 1) {
            downTime = time;
            emit(MotionEvent.ACTION_DOWN, point, time);
        } else emit(MotionEvent.ACTION_POINTER_DOWN, point, time);
    }

    /**
     * The frame still carries the lifting pointer, and it is removed afterwards.
     */
    void up(String key, long time) {
        Point point = pointers.get(key);
        if (point == null) return;
        emit(pointers.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP, point, time);
        pointers.remove(key);
    }

    void move(long time) {
        if (!pointers.isEmpty()) emit(MotionEvent.ACTION_MOVE, null, time);
    }

    /**
     * Unknown keys are ignored, so a pointer about to go down is placed by down itself.
     */
    void position(String key, float x, float y, float pressure) {
        Point point = pointers.get(key);
        if (point == null) return;
        point.x = x;
        point.y = y;
        point.pressure = pressure;
    }

    void cancel(long time) {
        if (pointers.isEmpty()) return;
        emit(MotionEvent.ACTION_CANCEL, null, time);
        pointers.clear();
    }

    /**
     * Lifts every physical pointer, one frame each.
     */
    void releasePhysical(long time) {
        List<String> physical = new ArrayList<>();
        for (String key : pointers.keySet()) if (key.startsWith("physical:")) physical.add(key);
        for (String key : physical) up(key, time);
    }

    boolean contains(String key) {
        return pointers.containsKey(key);
    }

    int size() {
        return pointers.size();
    }

    private boolean hasId(int id) {
        for (Point point : pointers.values()) if (point.id == id) return true;
        return false;
    }

    /**
     * Points are copied in id order so the frame does not change when the stream does.
     */
    private void emit(int action, Point changed, long time) {
        List<Point> points = new ArrayList<>();
        for (Point point : pointers.values()) points.add(new Point(point.id, point.x, point.y, point.pressure));
        points.sort((first, second) -> first.id - second.id);
        int actionIndex = 0;
        while (changed != null && points.get(actionIndex).id != changed.id) actionIndex++;
        sink.accept(new Frame(points, action, actionIndex, downTime, time));
    }
}
