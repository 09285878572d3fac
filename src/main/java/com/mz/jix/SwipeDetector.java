package com.mz.jix;

import androidx.core.view.MotionEventCompat;
import android.view.MotionEvent;

/**
 * Single-finger swipe recognizer. It calls the delegate once, on the first move that passes the
 * thresholds.
 */
public class SwipeDetector {
	
    public static final String TAG = "jix";

	// Tracking swipe state
	enum SwipeState {
		/**
		 * None waits for a down event. Tracking measures the gesture. Active consumes events until
		 * the pointer lifts. Ignore passes events through until the pointer lifts. A cancel ends
		 * each of them.
		 */
		None, Tracking, Active, Ignore
	}
	
	public native boolean nativeOnSwipe(float startX, float startY, float x, float y, int direction, long deltaTimeMs);
	
	// How long we give it before we start ignoring the motion
	static long kSwipeStartTimeoutMillis = 250;
	/**
	 * Velocity is in pixels per second. For example, 150 px in 200 ms is 750 px/s, which passes
	 * both limits.
	 */
	static float kSwipeMinVelocity = 300.0f;
	static float kSwipeMinDistance = 100.0f;
	
	protected SwipeDelegate _delegate;
	protected SwipeState _state;
	protected float _startX;
	protected float _startY;
	
	public SwipeDetector(SwipeDelegate delegate) {
		_delegate = delegate;
		_state = SwipeState.None;
		_startX = 0.0f;
		_startY = 0.0f;
	}
	
	/// Return true when the event has been consumed
	public boolean onTouchEvent(MotionEvent evt) {
		
		int action = MotionEventCompat.getActionMasked(evt);
		
		// A second finger drops any gesture in progress back to None.
		if (evt.getPointerCount() == 1) {
			switch (_state) {
			case None:
				if (action == MotionEvent.ACTION_DOWN) {
					_state = SwipeState.Tracking;
					_startX = evt.getX();
					_startY = evt.getY();
				}
				break;
			case Tracking:
				
				// Pointer moved, update
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					_state = SwipeState.None;
					return false;
				}
				else if (action == MotionEvent.ACTION_MOVE) {
					// Elapsed time is measured from the gesture's down time, so it needs no field
					// of its own.
					long time_millis = evt.getEventTime() - evt.getDownTime();
					float time_secs = time_millis / 1000.0f;
					float x = evt.getX();
					float y = evt.getY();
					float dx = x - _startX;
					float dy = y - _startY;
					float adx = Math.abs(dx);
					float ady = Math.abs(dy);
					
					// Compute velocity (simple/dumb/no smoothing)
					float vx = time_secs > 0.0f ? dx / time_secs : 0.0f;
					float vy = time_secs > 0.0f ? dy / time_secs : 0.0f;
					float avx = Math.abs(vx);
					float avy = Math.abs(vy);
					
					// See if we've exceeded swipe threshold
					boolean swipe_horizontal = adx > ady && avx > kSwipeMinVelocity && adx > kSwipeMinDistance;
					boolean swipe_vertical = ady > adx && avy > kSwipeMinVelocity && ady > kSwipeMinDistance;
					
					// Ignore until we get a swipe
					if (time_millis >= kSwipeStartTimeoutMillis && !swipe_horizontal && !swipe_vertical) {
						Core.logd("Swipe: ACTION_MOVE: Tracking -> Ignore");
						_state = SwipeState.Ignore;
						return false;
					}
					// Lock in orientation and notify for every motion event after
					// Listeners should check that it's a single digit
					else if (swipe_horizontal) {
						
						// TODO should we keep the starting point or reset? maybe compute
						// distance and midpoint so we can track both separately
						SwipeDirection direction = vx < 0.0f ? SwipeDirection.Left : SwipeDirection.Right;
						if (_delegate.onSwipe(_startX, _startY, x, y, direction, time_millis)) {
							_state = SwipeState.Active;
							return true;
						}
						else {
							_state = SwipeState.Ignore;
							return false;
						}
					}
					else if (swipe_vertical) {
						
						SwipeDirection direction = vy < 0.0f ? SwipeDirection.Up : SwipeDirection.Down;
						if (_delegate.onSwipe(_startX, _startY, x, y, direction, time_millis)) {
							_state = SwipeState.Active;
							return true;
						}
						else {
							_state = SwipeState.Ignore;
							return false;
						}
					}
				}
				break;
			case Active:
				
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
					_state = SwipeState.None;
				}
				// While Active, every event is reported as consumed, including the final up.
				return true;
				
			case Ignore:
				
				// Wait until we get a pointer up (or a cancel) to reset
				if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
					_state = SwipeState.None;
				}
				return false;
			}
		}
		else {
			_state = SwipeState.None;
		}
		
		return false;
	}
}
