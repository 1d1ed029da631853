// Stand-in for the XUtil library (com.xuexiang.xutil.resource): string resources through the running application, found by reflection.
package com.xuexiang.xutil.resource;

import android.app.Application;

public final class ResUtils {

    private ResUtils() {
    }

    public static String getString(int resId) {
        return application().getString(resId);
    }

    /** The process's Application, from ActivityThread.currentApplication(), so the app needs no init call. */
    private static Application application() {
        try {
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app != null) {
                return (Application) app;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
        throw new IllegalStateException("No running application");
    }
}
