/*
 * Relays a chip ID reading to its manager with the requestId fixed at construction. It first
 * removes handler messages posted under manager.handlerToken, so none of them runs after the
 * result.
 */
package com.melnemex.sdk.cube01;

/**
 * 芯片 ID 读取回调：先取消 manager 上挂起的回调，再把结果交给 manager 处理。
 */
public final class ChipIdRelay implements WpCube01BleCallback {
    public final WpCube01BleManager manager;
    public final int requestId;

    public ChipIdRelay(WpCube01BleManager manager, int requestId) {
        this.manager = manager;
        this.requestId = requestId;
    }

    @Override
    public final void onChipIdRead(int h, int m, int l) {
        manager.mainHandler.removeCallbacksAndMessages(manager.handlerToken);
        manager.onChipIdRead(requestId, h, m, l);
    }
}
