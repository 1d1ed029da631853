/*
 * Global throttle for click handlers, shared by every caller.
 */
package com.cynevan.musicbox.util;

import android.os.SystemClock;

/**
 * 防连点：两次点击间隔小于 MIN_CLICK_DELAY_TIME 时视为重复点击。
 */
public class ClicksUtil {
    private static final long MIN_CLICK_DELAY_TIME = 500;
    /**
     * 初值保证开机后的第一次点击总被放行。
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    /**
     * 距上一次被放行的点击不足 500 毫秒时返回 true（应忽略本次点击）；否则记下本次时间并返回 false。
     * 所有按钮共用同一个计时。
     */
    public static synchronized boolean isFastClick() {
        // elapsedRealtime counts steadily from boot, so changing the wall clock cannot block or
        // release clicks.
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_DELAY_TIME) {
            // Rejected clicks leave lastClickTime unchanged: after a pass at 1000 ms, a click at
            // 1300 is rejected and one at 1550 passes.
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
