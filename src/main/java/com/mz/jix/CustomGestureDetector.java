package com.mz.jix;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * CustomGestureDetector allows our code to add additional GestureDetector that are not built into GestureDetectorCompat
 *
 * NB: This class should be considered lightweight - it doesn't support OnGestureListener.onLongPress
 **/
public class CustomGestureDetector {
    /// Used by objects that want to be told when we have detected a gesture
    public interface OnGestureListener {
        /** Returns true if the event is consumed, else false */
        boolean onTwoFingerDoubleTap(MotionEvent e);
    }

    private interface IGestureDetector {
        /** Returns true if the event is consumed, else false */
        boolean didDetectGesture(MotionEvent event);
    }

    private ArrayList<IGestureDetector> _gestureDetectors = new ArrayList<>();

    public CustomGestureDetector(OnGestureListener gestureListener) {
        _gestureDetectors.add(new TwoFingerDoubleTapGestureDetector(gestureListener));
    }

    /**
     * Use this method to forward the touch events to the detectors
     * @param event
     * @return true if the event is consumed, else false
     */
    public boolean onTouchEvent(MotionEvent event) {
        // Detectors are asked in list order, and the first one that consumes the event stops the
        // rest from seeing it.
        for (IGestureDetector detector : _gestureDetectors) {
            if (detector.didDetectGesture(event)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fires after two two-finger taps close in time: four finger lifts inside one timing window
     * that starts at the first touch down.
     */
    private class TwoFingerDoubleTapGestureDetector implements IGestureDetector {
        private OnGestureListener _gestureListener;
        private final int kTimeoutBuffer = 100;
        /**
         * The window is the system double-tap timeout plus the buffer. For example, a 300 ms
         * system timeout gives a 400 ms window.
         */
        private final int kDoubleTapTimeout = ViewConfiguration.getDoubleTapTimeout() + kTimeoutBuffer;

        // state
        private long _touchDownTime = 0;
        private byte _twoFingerTapCount = 0;
        private boolean _firstTouchUpOccurred = false;

        public TwoFingerDoubleTapGestureDetector(OnGestureListener gestureListener) {
            _gestureListener = gestureListener;
        }

        @Override
        public boolean didDetectGesture(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new sequence starts only if none is running or the last one began outside
                    // the window. Otherwise this down continues the current sequence and its count
                    // is kept.
                    if (_touchDownTime == 0 || (event.getEventTime() - _touchDownTime > kDoubleTapTimeout)) {
                        _firstTouchUpOccurred = false;
                        _twoFingerTapCount = 0;
                        _touchDownTime = event.getDownTime();
                    }
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    // The pointer count still includes the finger being lifted, so 2 means a
                    // two-finger tap. Lifting one of three or more fingers clears the timer, so
                    // the next down starts over.
                    if (event.getPointerCount() == 2) { // one of exactly two fingers is lifted
                        ++_twoFingerTapCount;
                    }
                    else {
                        _touchDownTime = 0; // reset the double tap timer
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if (!_firstTouchUpOccurred) {
                        _firstTouchUpOccurred = true;
                    }
                    else if (_twoFingerTapCount == 2) { // This is the second touch up (aka second double tap aka 4th tap)
                        if (event.getEventTime() - _touchDownTime < kDoubleTapTimeout) {
                            // Clearing the timer makes the next down start a new sequence.
                            _touchDownTime = 0;
                            return _gestureListener.onTwoFingerDoubleTap(event);
                        }
                    }
                    break;
            }
            return false;
        }
    }
}
