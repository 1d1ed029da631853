/*
 * Receives the outcome of each asynchronous Cube01 command. status carries the RESULT_ codes of
 * WpCube01BleDeviceApi. When status is not RESULT_OK, the read-value arguments hold placeholders:
 * 0, 0.0, false, null or an empty array.
 */
package com.melnemex.sdk.cube01;

import com.melnemex.sdk.cube01.model.WpCube01EqGroup;

/**
 * Cube01 异步结果回调；所有方法均有空的默认实现。
 */
public interface WpCube01BleCallback {
    /**
     * Empty defaults let an implementer override only the results it waits for.
     */
    default void onWriteResult(int command, int status) {}

    default void onChipIdRead(int status, int qid, int uid) {}

    default void onGainOffsetRead(int command, int status, double gain) {}

    default void onEqGroupRead(int status, WpCube01EqGroup group) {}

    default void onFwVersionRead(int status, byte[] payload) {}

    default void onCs43131FilterRead(int status, int value) {}

    default void onChannelBalanceRead(int status, int ch, double gain) {}

    default void onChannelBalanceRawRead(int status, int ch, int raw14) {}

    default void onDacGainLevelRead(int status, int level) {}

    default void onWorkModeRead(int status, int mode) {}

    default void onEncStatusRead(int status, boolean encEnabled) {}
}
