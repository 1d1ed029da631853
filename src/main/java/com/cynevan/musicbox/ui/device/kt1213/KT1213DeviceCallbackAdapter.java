/*
 * Gives every method of the device callback interface an empty body, so a caller can pass an
 * instance wherever a callback is required and override only the results it needs. audition passes
 * a plain instance, so the results of its writes are dropped.
 */
package com.cynevan.musicbox.ui.device.kt1213;

import com.melnemex.sdk.kt1213mt2000.WpKT1213MT2000DeviceCallback;
import com.melnemex.sdk.kt1213mt2000.model.WpCompressorParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;
import com.melnemex.sdk.kt1213mt2000.model.WpLimiterParams;
import com.melnemex.sdk.kt1213mt2000.model.WpSurroundReverParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVirtualBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVolumeParams;

/**
 * 空实现，子类按需覆盖。
 */
public class KT1213DeviceCallbackAdapter implements WpKT1213MT2000DeviceCallback {

    /**
     * sendAll's writes report here; write errors are ignored unless a subclass overrides this
     * method.
     */
    @Override
    public void onWriteResult(int writeCmdCode, int writeErrcode) {
    }

    @Override
    public void onEqTagIdRead(int errcode, int tagId) {
    }

    @Override
    public void onAdcEqTagIdRead(int errcode, int tagId) {
    }

    @Override
    public void onVolumeRead(int errcode, WpVolumeParams params) {
    }

    @Override
    public void onCompressorRead(int errcode, WpCompressorParams params) {
    }

    @Override
    public void onAdcGainRead(int errcode, int gainDb, int enabled) {
    }

    @Override
    public void onVirtualBassRead(int errcode, WpVirtualBassParams params) {
    }

    @Override
    public void onLimiterRead(int errcode, WpLimiterParams params) {
    }

    @Override
    public void onSurroundReverRead(int errcode, WpSurroundReverParams params) {
    }

    @Override
    public void onEqRead(int errcode, WpEqParams params) {
    }

    @Override
    public void onFirmwareVersionRead(int errcode, String version) {
    }

    @Override
    public void onAinsRead(int errcode, int value) {
    }

    @Override
    public void onEffectIndexRead(int errcode, int value) {
    }
}
