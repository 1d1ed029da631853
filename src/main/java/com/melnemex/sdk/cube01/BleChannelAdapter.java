package com.melnemex.sdk.cube01;

import com.melnemex.sdk.cube01.protocol.ConnectionStatus;

/**
 * BleSession 使用的 BLE 通道：由 {@link WpCube01BleManager} 基于已连接的 GATT 写特征实现。
 */
public interface BleChannelAdapter extends ConnectionStatus {

    /** 通道是否可写（GATT 已连接且写特征可用）。 */
    boolean isReady();

    /**
     * 写出一帧数据。
     *
     * @return 写入被设备确认（或无响应写已发起）时返回 true
     */
    boolean write(byte[] frame);
}
