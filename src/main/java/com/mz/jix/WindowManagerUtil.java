/*
 * Gives the full window area in pixels. From Android R it uses the window-metrics API; on older
 * versions it uses the display's real size placed at the origin.
 */
package com.mz.jix;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

class WindowManagerUtil {
    /**
     * The bounds of the window's whole display area, in pixels.
     */
    static Rect getCurrentWindowMetrics(WindowManager windowManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            return windowManager.getCurrentWindowMetrics().getBounds();
        Point size = new Point();
        // getRealSize does not subtract the system bars, which matches the full bounds the newer
        // API returns.
        windowManager.getDefaultDisplay().getRealSize(size);
        return new Rect(0, 0, size.x, size.y);
    }
}
