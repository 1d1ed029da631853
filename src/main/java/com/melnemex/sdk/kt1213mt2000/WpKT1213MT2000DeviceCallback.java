package com.melnemex.sdk.kt1213mt2000;

import com.melnemex.sdk.kt1213mt2000.model.WpCompressorParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;
import com.melnemex.sdk.kt1213mt2000.model.WpLimiterParams;
import com.melnemex.sdk.kt1213mt2000.model.WpSurroundReverParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVirtualBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVolumeParams;

public interface WpKT1213MT2000DeviceCallback {

    void onFirmwareVersionRead(int index, String version);

    void onEqTagIdRead(int index, int tagId);

    void onEffectIndexRead(int index, int effectIndex);

    void onAdcEqTagIdRead(int index, int tagId);

    void onAinsRead(int index, int adcIns);

    void onEqRead(int index, WpEqParams params);

    void onVolumeRead(int index, WpVolumeParams params);

    void onLimiterRead(int index, WpLimiterParams params);

    void onCompressorRead(int index, WpCompressorParams params);

    void onSurroundReverRead(int index, WpSurroundReverParams params);

    void onVirtualBassRead(int index, WpVirtualBassParams params);

    void onWriteResult(int serial, int status);


    void onAdcGainRead(int index, int adc, int gainIndex);
}
