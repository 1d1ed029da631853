package com.cynevan.musicbox.ui.device.adc;

/**
 * ADC 曲线叠加计算：
 * 最终幅值 = adcGain(dB) + PEQ(dB)
 */
public final class AdcEQCurveCalculator {

    private AdcEQCurveCalculator() {
    }

    /**
     * 合成整体频响（dB）
     *
     * @param peqResponseDb PEQ 叠加后的频响 (dB)
     * @param adcGainDb ADC 增益 (dB)
     */
    public static float combineAmplitude(double peqResponseDb, float adcGainDb) {
        // Decibels add: 3 dB ADC gain with -1.5 dB PEQ gives 1.5 dB.
        return adcGainDb + (float) peqResponseDb;
    }
}
