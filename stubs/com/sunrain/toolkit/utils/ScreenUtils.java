package com.sunrain.toolkit.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

/** Stand-in for the toolkit library's ScreenUtils: only getAppScreenWidth. */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Width in pixels of the display the app runs on, or -1 without a window manager. */
    public static int getAppScreenWidth() {
        WindowManager wm = (WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return -1;
        }
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point.x;
    }
}
