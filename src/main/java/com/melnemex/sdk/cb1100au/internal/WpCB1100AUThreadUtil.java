/*
 * Small thread helpers: sleep pauses without throwing and sets the interrupt flag again if
 * interrupted, and newSingleQueueTask returns an executor that runs submitted tasks one at a time
 * in submission order.
 */
package com.melnemex.sdk.cb1100au.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class WpCB1100AUThreadUtil {
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // 防止吞掉中断标志，重新设置中断状态
            Thread.currentThread().interrupt();
        }
    }

    public static ExecutorService newSingleQueueTask() {
        return Executors.newSingleThreadExecutor();
    }
}
