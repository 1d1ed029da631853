/*
 * Adapts the BLE manager to the SDK transport: outgoing packets go straight to the manager's write
 * channel, and notify data from the GATT layer is passed to the SDK listener on the receive
 * executor instead of the calling thread.
 */
package com.cynevan.musicbox.manager.device.dah8972;

import com.melnemex.sdk.dah8972.WpDah8972PacketListener;
import com.melnemex.sdk.dah8972.WpDah8972Transport;

import java.util.concurrent.Executor;

/**
 * 将 {@link Dah8972BleManager} 封装为 {@link WpDah8972Transport}，供 SDK 使用。
 */
public class Dah8972GattTransport implements WpDah8972Transport {

    private final Dah8972BleManager bleManager;
    private final Executor rxExecutor;

    private volatile WpDah8972PacketListener packetListener;

    public Dah8972GattTransport(Dah8972BleManager bleManager, Executor rxExecutor) {
        this.bleManager = bleManager;
        this.rxExecutor = rxExecutor;
    }

    @Override
    public boolean wpSend(byte[] data) {
        return bleManager.writeChannel(data);
    }

    @Override
    public void wpSetPacketListener(WpDah8972PacketListener listener) {
        this.packetListener = listener;
    }

    /**
     * 由 GATT 层在 notify 时调用；转发到 {@link #rxExecutor}。
     */
    void onNotifyData(final byte[] value) {
        // Skips queueing a task when no listener is registered.
        if (packetListener == null) {
            return;
        }
        rxExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Re-reads the volatile listener inside the task, since it may be replaced or
                // cleared between queueing and running.
                WpDah8972PacketListener l = packetListener;
                if (l != null) {
                    l.onDah8972Packet(value);
                }
            }
        });
    }

    /**
     * 连接断开时由 GATT 层调用，目前不做处理。
     */
    void onDisconnected() {
    }
}
