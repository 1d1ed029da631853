/*
 * Implements every callback of the device callback interface with an empty body. Callers can pass
 * it where results are ignored, as audition does, or subclass it and override only the methods
 * they need.
 */
package com.cynevan.musicbox.ui.device.bp1532;

import com.melnemex.sdk.bp1532.WpBP1532DeviceCallback;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceInfo;
import com.melnemex.sdk.bp1532.model.WpBP1532DeviceStatus;
import com.melnemex.sdk.bp1532.model.WpBP1532EqParams;

/**
 * {@link WpBP1532DeviceCallback} 的空实现适配器，供仅需关注部分回调的场景使用。
 */
public class BP1532DeviceCallbackAdapter implements WpBP1532DeviceCallback {

    /**
     * A public no-argument constructor allows direct instantiation.
     */
    public BP1532DeviceCallbackAdapter() {
    }

    @Override
    public void onDeviceInfoRead(int result, WpBP1532DeviceInfo deviceInfo) {
    }

    @Override
    public void onDeviceStatusRead(int result, WpBP1532DeviceStatus status) {
    }

    @Override
    public void onCurrentEqSlotRead(int result, int slot) {
    }

    @Override
    public void onEqConfigRead(int result, WpBP1532EqParams params) {
    }

    /**
     * Write acknowledgements carry the command and a result code. Here they are ignored unless a
     * subclass overrides this method.
     */
    @Override
    public void onWriteResult(int command, int result) {
    }

    @Override
    public void onSoundModeReported(int currentMode) {
    }

    @Override
    public void onSoundModeRead(int result, int mode) {
    }

    @Override
    public void onCustomEqReported(int slot) {
    }

    @Override
    public void onMicGainRead(int result, int mic18db) {
    }
}
