package com.mz.jix;

import android.graphics.PointF;
import android.view.MotionEvent;

import com.mz.jix.libload.LibLoader;

/**
 * Runs each touch through the swipe and gesture detectors, and hands what they leave to the
 * engine.
 */
public class InputDispatcher implements SwipeDelegate, CustomGestureDetector.OnGestureListener {
    private static final InputDispatcher _instance = new InputDispatcher();

    private final SwipeDetector _swipeDetector = new SwipeDetector(this);
    private final CustomGestureDetector _gestureDetector = new CustomGestureDetector(this);

    public static InputDispatcher instance() {
        return _instance;
    }

    /**
     * A move reports every pointer; the other actions report the pointer that went down or up.
     * Without the engine (bad-install page) the touch is left unhandled.
     */
    public boolean processTouchEvent(MotionEvent evt) {
        if (!LibLoader.loaded()) {
            return false;
        }
        if (_swipeDetector.onTouchEvent(evt) || _gestureDetector.onTouchEvent(evt)) {
            return true;
        }
        int action = evt.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < evt.getPointerCount(); ++i) {
                nativeOnTouch(action, evt.getPointerId(i), evt.getX(i), evt.getY(i));
            }
        } else {
            int index = evt.getActionIndex();
            nativeOnTouch(action, evt.getPointerId(index), evt.getX(index), evt.getY(index));
        }
        return true;
    }

    /**
     * For a touch on another window, such as the keyboard's: offset is that window's position in
     * the activity.
     */
    public boolean processTouchEvent(MotionEvent evt, PointF offset) {
        MotionEvent moved = MotionEvent.obtain(evt);
        moved.offsetLocation(offset.x, offset.y);
        boolean consumed = processTouchEvent(moved);
        moved.recycle();
        return consumed;
    }

    @Override
    public boolean onSwipe(float startX, float startY, float x, float y, SwipeDirection direction, long deltaTimeMs) {
        return _swipeDetector.nativeOnSwipe(startX, startY, x, y, direction.ordinal(), deltaTimeMs);
    }

    @Override
    public boolean onTwoFingerDoubleTap(MotionEvent e) {
        return nativeOnTwoFingerDoubleTap(e.getX(), e.getY());
    }

    private static native void nativeOnTouch(int action, int pointerId, float x, float y);
    private static native boolean nativeOnTwoFingerDoubleTap(float x, float y);
}
