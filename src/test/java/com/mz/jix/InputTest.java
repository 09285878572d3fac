/*
 * Checks the swipe and two-finger double-tap detectors and the touch dispatcher. event builds a
 * one-pointer MotionEvent from a down time, event time, action and position; twoFingers builds a
 * two-pointer event whose second pointer has id 1, used for lifting one finger. Each detector
 * returns whether it took the event and reports its gesture to the listener given to its
 * constructor.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InputTest {
    private static MotionEvent event(long down, long time, int action, float x, float y) {
        return MotionEvent.obtain(down, time, action, x, y, 0);
    }

    private static MotionEvent twoFingers(long down, long time, int action) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    @Test
    public void swipeNeedsDistanceAndSpeedWithinTheStartTimeout() {
        List<SwipeDirection> swipes = new ArrayList<>();
        SwipeDetector detector = new SwipeDetector((sx, sy, x, y, direction, ms) -> swipes.add(direction));
        detector.onTouchEvent(event(0, 0, MotionEvent.ACTION_DOWN, 0, 0));
        // 90 px right after 100 ms is not yet a swipe.
        assertFalse(detector.onTouchEvent(event(0, 100, MotionEvent.ACTION_MOVE, 90, 0)));
        // 150 px up from the down point after 200 ms is reported as Up.
        assertTrue(detector.onTouchEvent(event(0, 200, MotionEvent.ACTION_MOVE, 0, -150)));
        // The up that ends a reported swipe returns true but adds no second swipe.
        assertTrue(detector.onTouchEvent(event(0, 220, MotionEvent.ACTION_UP, 0, -150)));

        // A cancelled gesture leaves nothing behind: the next one starts at its own down.
        detector.onTouchEvent(event(500, 500, MotionEvent.ACTION_DOWN, 0, 0));
        detector.onTouchEvent(event(500, 510, MotionEvent.ACTION_CANCEL, 0, 0));
        // After the cancel this down is the new start, so the move to (500, 350) is 150 px up in
        // 100 ms, the second Up.
        detector.onTouchEvent(event(600, 600, MotionEvent.ACTION_DOWN, 500, 500));
        assertTrue(detector.onTouchEvent(event(600, 700, MotionEvent.ACTION_MOVE, 500, 350)));
        detector.onTouchEvent(event(600, 710, MotionEvent.ACTION_CANCEL, 500, 350));

        detector.onTouchEvent(event(1000, 1000, MotionEvent.ACTION_DOWN, 0, 0));
        // Both moves come 250 ms or more after the down, so even 300 px right is refused.
        assertFalse(detector.onTouchEvent(event(1000, 1250, MotionEvent.ACTION_MOVE, 50, 0)));
        assertFalse(detector.onTouchEvent(event(1000, 1300, MotionEvent.ACTION_MOVE, 300, 0)));
        assertEquals(List.of(SwipeDirection.Up, SwipeDirection.Up), swipes);
    }

    @Test
    public void twoTwoFingerTapsInTheWindowAreADoubleTap() {
        List<MotionEvent> taps = new ArrayList<>();
        CustomGestureDetector detector = new CustomGestureDetector(e -> taps.add(e));
        for (long start : new long[] {1000, 1100, 3000, 3500}) {
            detector.onTouchEvent(event(start, start, MotionEvent.ACTION_DOWN, 0, 0));
            // A pointer-up shifted by index 1 lifts the second finger, which makes this a
            // two-finger tap.
            detector.onTouchEvent(twoFingers(start, start + 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
            // Only the tap at 1100, 100 ms after the one at 1000, completes a double tap; the pair
            // 3000 and 3500 is 500 ms apart and fails.
            assertEquals(start == 1100, detector.onTouchEvent(event(start, start + 20, MotionEvent.ACTION_UP, 0, 0)));
        }
        assertEquals(1, taps.size());

        InputDispatcher.instance().processTouchEvent(event(5000, 5000, MotionEvent.ACTION_DOWN, 1, 2));
        // The dispatcher hands the touch to the engine with its coordinates 1.0 and 2.0.
        assertTrue(EngineLog.lines().contains("InputDispatcher.nativeOnTouch 0 0 1.0 2.0"));
    }
}
