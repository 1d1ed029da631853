package com.melnemex.sdk.cb.base.internal;

import android.util.Log;

/**
 * <p>描述：日志输出</p>
 * <p>此类仅供与Sdk内部使用，对外不可见。</p>
 * @apiNote api
 * <pre>
 *     1.d       :输出为debug类型
 *     2.e       :输出为error类型
 *     3.debug   :输出为debug类型    内部使用
 *     4.error   :输出为error类型    内部使用
 * </pre>
 */
class WpCBBaseLogUtil {

    /**
     * All four methods log under this one tag.
     */
    public static final String TAG = "com.valrivan.sdk.musicbox";

    /**
     * true,表示打印日志
     * false,表示不打印日志
     **/
    public static boolean isDebug = false;
    /**
     * true,表示打印内部日志
     * false,表示不打印内部日志
     **/
    public static boolean isInnerDebug = false;

    /**
     * <p>描述：输出为debug类型。</p>
     *
     * @param msg 日志信息
     */
    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * <p>描述：输出为error类型。</p>
     *
     * @param msg 日志信息
     */
    public static void e(String msg) {
        // e() always logs, whatever isDebug holds; only d() is switched by isDebug.
        Log.e(TAG, msg);
    }

    /**
     * <p>描述：输出为debug类型 内部打印。</p>
     *
     * @param msg 日志信息
     */
    public static void debug(String msg) {
        // debug() and error() follow isInnerDebug alone; setting isDebug does not enable them.
        if (isInnerDebug) {
            Log.d(TAG, msg);
        }
    }

    /**
     * <p>描述：输出为error类型 内部打印。</p>
     *
     * @param msg 日志信息
     */
    public static void error(String msg) {
        if (isInnerDebug) {
            Log.e(TAG, msg);
        }
    }

}
