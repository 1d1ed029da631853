/*
 * Static helpers for sleeping the current thread and creating a single-thread executor.
 */
package com.cynevan.musicbox.manager.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrows interruption as an unchecked exception, so callers need no try block, but
            // an interrupt still ends their code path.
            throw new RuntimeException(e);
        }
    }

    public static ExecutorService newSingleQueueTask() {
        return Executors.newSingleThreadExecutor();
    }
}
