package com.sunrain.toolkit.utils;

import android.app.Application;

/**
 * Stand-in for the toolkit library's Utils (not served by any registry): only getApp, which the
 * plugin calls without any init.
 */
public final class Utils {
    private Utils() {
    }

    /** Returns the running Application, as the framework's ActivityThread knows it. */
    public static Application getApp() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
