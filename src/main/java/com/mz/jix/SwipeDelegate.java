package com.mz.jix;

/**
 * The return value decides the detector's next state: true makes it consume the gesture, false
 * makes it ignore it until the pointer is lifted.
 */
interface SwipeDelegate {
	
	/**
	 * Notification that swipe tracking has started or updated
	 *
	 * @param startX The x location of the initial touch
	 * @param startY The y location of the initial touch
	 * @param x The x location of the current touch
	 * @param y The y location of the current touch
	 * @param direction The current swipe direction
	 * @param deltaTimeMs The time elapsed between touch and current event time
	 *
	 * @return True to enter Active mode and cancel all further events from being considered
	 */
	boolean onSwipe(float startX, float startY, float x, float y, SwipeDirection direction, long deltaTimeMs);
}
