/*
 * Static helper for the display size; the private constructor keeps it from being instantiated.
 */
package renbeto.analytics.core;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The default display's size in pixels.
     */
    static Point getDisplaySize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize fills the Point in place, with the width in x and the height in y.
        windowManager.getDefaultDisplay().getSize(point);
        return point;
    }
}
