package com.mz.jix;

import android.graphics.Point;

class MathUtil {
    static Point subtract(Point a, Point b) {
        return new Point(a.x - b.x, a.y - b.y);
    }

    /**
     * An {x, y} pair, as View.getLocationOnScreen fills it.
     */
    static Point toPoint(int[] xy) {
        return new Point(xy[0], xy[1]);
    }
}
