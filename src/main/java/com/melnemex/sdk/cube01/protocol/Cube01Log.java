/*
 * Sends SDK debug and error messages to the installed sink, with level 0 or 1 and a fixed tag, or
 * to android.util.Log when sink is null.
 */
package com.melnemex.sdk.cube01.protocol;

import android.util.Log;

/**
 * SDK 内部日志出口。
 *
 * 默认走 android.util.Log；若需接入自定义日志系统，可设置 {@link #sink}。
 * 全局生效；置为 null 恢复默认。
 */
public abstract class Cube01Log {
    public static volatile LogSink sink;

    public static void debug(String message) {
        // The field is read once into a local, so a concurrent reset to null cannot cause a call
        // on null.
        LogSink sink = Cube01Log.sink;
        if (sink != null) {
            sink.log(0, "WpCube01BleSdk", message);
        } else {
            Log.d("WpCube01BleSdk", message);
        }
    }

    public static void error(String message) {
        LogSink sink = Cube01Log.sink;
        if (sink != null) {
            sink.log(1, "WpCube01BleSdk", message);
        } else {
            Log.e("WpCube01BleSdk", message);
        }
    }
}
