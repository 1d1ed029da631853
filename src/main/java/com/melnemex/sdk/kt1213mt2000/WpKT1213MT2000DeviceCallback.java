/*
 * Callback interface through which device reads report back. Each read callback carries a status
 * code plus the decoded value or parameter model, while writes report only the command and status.
 */
package com.melnemex.sdk.kt1213mt2000;

import com.melnemex.sdk.kt1213mt2000.model.WpCompressorParams;
import com.melnemex.sdk.kt1213mt2000.model.WpEqParams;
import com.melnemex.sdk.kt1213mt2000.model.WpLimiterParams;
import com.melnemex.sdk.kt1213mt2000.model.WpSurroundReverParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVirtualBassParams;
import com.melnemex.sdk.kt1213mt2000.model.WpVolumeParams;

public interface WpKT1213MT2000DeviceCallback {

    void onFirmwareVersionRead(int status, String version);

    void onEqTagIdRead(int status, int tagId);

    void onEffectIndexRead(int status, int effectIndex);

    void onAdcEqTagIdRead(int status, int tagId);

    void onAinsRead(int status, int adcIns);

    void onEqRead(int status, WpEqParams params);

    void onVolumeRead(int status, WpVolumeParams params);

    void onLimiterRead(int status, WpLimiterParams params);

    void onCompressorRead(int status, WpCompressorParams params);

    void onSurroundReverRead(int status, WpSurroundReverParams params);

    void onVirtualBassRead(int status, WpVirtualBassParams params);

    /**
     * This one callback serves every write, so cmd is what tells the caller which write the status
     * belongs to.
     */
    void onWriteResult(int cmd, int status);


    /**
     * Reports the gain index together with the ADC it was read for.
     */
    void onAdcGainRead(int status, int adc, int gainIndex);
}
