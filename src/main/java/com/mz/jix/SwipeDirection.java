/*
 * Four directions that SwipeDetector reports to its delegate's onSwipe.
 */
package com.mz.jix;

enum SwipeDirection {
	Left,
	Right,
	Up,
	Down
}
