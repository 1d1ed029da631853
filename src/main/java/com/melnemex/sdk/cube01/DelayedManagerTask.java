/*
 * Runnable that calls manager.readChipId with the taskId fixed at construction, so a chip ID read
 * can be run later.
 */
package com.melnemex.sdk.cube01;

public final class DelayedManagerTask implements Runnable {
    public final WpCube01BleManager manager;
    public final int taskId;

    public DelayedManagerTask(WpCube01BleManager manager, int taskId) {
        this.manager = manager;
        this.taskId = taskId;
    }

    @Override
    public final void run() {
        manager.readChipId(taskId);
    }
}
