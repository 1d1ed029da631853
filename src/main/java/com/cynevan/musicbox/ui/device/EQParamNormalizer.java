/*
 * Produces a complete EQ band array for a device. It starts from the provider's defaults for the
 * scheme and band count, then overlays each caller value that passes a validity check. Invalid
 * fields, null entries and bands beyond the input length keep their defaults, and input bands
 * beyond the band count are ignored.
 */
package com.cynevan.musicbox.ui.device;

import com.cynevan.musicbox.manager.device.cb.MBEQParam;

/**
 * 统一 EQ 参数归一化：先按型号填充默认频段、Q、滤波器，再套用传入参数。
 */
public final class EQParamNormalizer {

    private EQParamNormalizer() {
    }

    /**
     * 归一化后的 EQ 参数数组，长度等于 expectedBands（expectedBands<=0 时按型号取段数）。
     * 若传入存在，逐段：freq>0/gain 有限/q>0 且有限/filter>=0 时覆盖；否则保留当前型号默认值。
     */
    public static MBEQParam[] normalize(MBEQParam[] eqData, String schemeNo, int expectedBands) {
        // For example, expectedBands 0 with scheme 17 gives 5 bands, and expectedBands 7 gives 7
        // log-spaced bands whatever the scheme.
        int bandCount = expectedBands > 0 ? expectedBands
                : EQDefaultDataProvider.getSegmentsBySchemeNo(schemeNo);
        EQDefaultDataProvider.EQDefaultData defaultData = EQDefaultDataProvider.getDefaultData(schemeNo, bandCount);
        MBEQParam[] out = new MBEQParam[bandCount];
        for (int i = 0; i < bandCount; i++) {
            out[i] = new MBEQParam();
            // Math.round turns the float table frequency into a whole value for freq.
            out[i].freq = Math.round(defaultData.freqs[i]);
            out[i].gain = defaultData.gains[i];
            out[i].q = defaultData.qs[i];
            out[i].filter = defaultData.filterTypes[i];
        }
        if (eqData != null) {
            int copyLen = Math.min(eqData.length, bandCount);
            for (int i = 0; i < copyLen; i++) {
                if (eqData[i] == null) {
                    continue;
                }
                if (eqData[i].freq > 0) {
                    out[i].freq = eqData[i].freq;
                }
                // NaN or infinite gains are rejected, but any finite gain overrides the default,
                // including 0 and negative values.
                if (Float.isFinite(eqData[i].gain)) {
                    out[i].gain = eqData[i].gain;
                }
                if (eqData[i].q > 0 && Float.isFinite(eqData[i].q)) {
                    out[i].q = eqData[i].q;
                }
                // Negative filters, such as the -1 unset value, keep the default type.
                if (eqData[i].filter >= 0) {
                    // 型号 30 的滤波器类型 4 换成 0
                    if ("30".equals(schemeNo) && eqData[i].filter == 4) {
                        out[i].filter = 0;
                    } else {
                        out[i].filter = eqData[i].filter;
                    }
                }
            }
        }
        return out;
    }
}
