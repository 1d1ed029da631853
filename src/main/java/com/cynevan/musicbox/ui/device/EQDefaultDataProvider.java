/*
 * Builds flat default EQ settings, with every gain 0 and every Q 0.75, for a device. Callers
 * either derive the band count from the scheme number with getSegmentsBySchemeNo or pass one
 * directly, and the default filter type comes from the scheme or from the band count.
 * buildDefaultData fills the arrays and takes frequencies from a fixed table for 5, 6, 8, 10 or 15
 * bands; any other count gets frequencies spread logarithmically from 20 Hz to 20 kHz. The result
 * is an EQDefaultData holder named PURE with zero offset.
 */
package com.cynevan.musicbox.ui.device;

import java.util.Arrays;

/***我们的专业音效*/
public class EQDefaultDataProvider {

    // 预定义标准频段表（单位：Hz）
    private static final float[] FREQS_5 = {200, 500, 2500, 5000, 10000};
    private static final float[] FREQS_6 = {200, 500, 1000, 2500, 5000, 10000};
    private static final float[] FREQS_8 = {50, 200, 500, 1000, 2500, 5000, 10000, 15000};
    private static final float[] FREQS_10 = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Each table's length equals the band count of its case in buildDefaultData, and the tables
     * are cloned there so callers cannot change the shared arrays.
     */
    private static final float[] FREQS_15 = {31, 62, 125, 250, 500, 1000, 2000, 4000, 6000, 8000, 9000, 10000, 11000, 13000, 16000};

    /**
     * 获取EQ默认数据（根据schemeNo自动获取段数）
     *
     * @param schemeNo 设备型号
     * @return 对应段数的默认EQ数据
     */
    public static EQDefaultData getDefaultData(String schemeNo) {
        // Null or unrecognised scheme numbers resolve to 8 bands here.
        int segment = getSegmentsBySchemeNo(schemeNo);
        return getDefaultData(schemeNo, segment);
    }

    /**
     * 根据设备型号和段数获取 EQ 默认数据。
     */
    public static EQDefaultData getDefaultData(String schemeNo, int segment) {
        // KT 和 BP1532 默认类型 0，其他默认类型 2
        int defaultFilterType = isKTDevice(schemeNo) || isBP1532Device(schemeNo)
                ? 0
                : 2;

        return buildDefaultData(segment, defaultFilterType);
    }

    /**
     * 根据段数生成 EQ 默认数据；未指定 filterType 时按段数推断（8/10 段为 2，其他为 0）
     */
    public static EQDefaultData getDefaultData(int segment, Integer filterType) {
        // A null filterType means the type is inferred: 8 and 10 bands use type 2 and every other
        // count uses type 0. This can differ from the scheme overload, where scheme 30 gets 10
        // bands but type 0.
        int defaultFilterType;
        if (filterType != null) {
            defaultFilterType = filterType;
        } else if (segment == 8 || segment == 10) {
            defaultFilterType = 2;
        } else {
            defaultFilterType = 0;
        }
        return buildDefaultData(segment, defaultFilterType);
    }

    private static EQDefaultData buildDefaultData(int segment, int filterType) {
        // Zero or negative counts throw IllegalArgumentException before any array is allocated.
        if (segment <= 0) {
            throw new IllegalArgumentException("EQ段数必须大于0");
        }

        EQDefaultData defaultData = new EQDefaultData();
        defaultData.gains = new float[segment];
        defaultData.qs = new float[segment];
        defaultData.filterTypes = new Integer[segment];

        Arrays.fill(defaultData.gains, 0);
        Arrays.fill(defaultData.qs, 0.75f);
        Arrays.fill(defaultData.filterTypes, filterType);

        switch (segment) {
            case 5:
                defaultData.freqs = FREQS_5.clone();
                break;
            case 6:
                defaultData.freqs = FREQS_6.clone();
                break;
            case 8:
                defaultData.freqs = FREQS_8.clone();
                break;
            case 10:
                defaultData.freqs = FREQS_10.clone();
                break;
            case 15:
                defaultData.freqs = FREQS_15.clone();
                break;
            default:
                // Counts without a table, such as 3 or 12, get computed frequencies.
                defaultData.freqs = generateLogFrequencies(segment);
                break;
        }
        return defaultData;
    }

    /**
     * 生成对数分布的频率序列（20Hz ~ 20kHz，四舍五入到整数）
     */
    private static float[] generateLogFrequencies(int segments) {
        float[] freqs = new float[segments];
        // With one band, segments - 1 would be zero and make the step infinite, so a single band
        // is set to 1 kHz instead.
        if (segments == 1) {
            // 单段情况：取1kHz
            freqs[0] = 1000;
            return freqs;
        }

        double logMin = Math.log10(20);
        double logMax = Math.log10(20000);
        // Example for 3 bands: step = (4.301 - 1.301) / 2 = 1.5, giving 20, 632 and 20000 Hz.
        double step = (logMax - logMin) / (segments - 1);

        for (int i = 0; i < segments; i++) {
            double logFreq = logMin + i * step;
            freqs[i] = (float) Math.round(Math.pow(10, logFreq)); // 四舍五入到整数
        }
        return freqs;
    }

    /**
     * 根据设备型号推算EQ段数
     *
     * @param schemeNo 设备型号编号
     * @return EQ段数 (5/6/8/10)
     */
    public static int getSegmentsBySchemeNo(String schemeNo) {
        // Null falls back to the same 8 bands as unknown schemes.
        if (schemeNo == null) {
            return 8;
        }
        if ("17".equals(schemeNo)) {
            return 5; // 17-5段EQ
        } else if (
                "19".equals(schemeNo) ||
                "22".equals(schemeNo) ||
                "23".equals(schemeNo) ||
                "999".equals(schemeNo)) {
            return 6; // 19/22/23/999-6段EQ
        } else if (
                "16".equals(schemeNo) ||
                "18".equals(schemeNo) ||
                "24".equals(schemeNo) ||
                "25".equals(schemeNo) ||
                "30".equals(schemeNo)
                ) {
            // Scheme 30 is in the KT set but gets 10 bands, not 5 or 6.
            return 10; // 16/18/24/25/30-10段EQ
        } else {
            return 8; // 其他设备默认8段EQ
        }
    }

    /**
     * Calling equals on the literal makes a null schemeNo return false.
     */
    public static boolean isKTDevice(String schemeNo) {
        return "17".equals(schemeNo)
                || "19".equals(schemeNo)
                || "22".equals(schemeNo)
                || "23".equals(schemeNo)
                || "30".equals(schemeNo)
                || "999".equals(schemeNo);
    }

    /**
     * Scheme 25 also gets 10 bands from getSegmentsBySchemeNo.
     */
    public static boolean isBP1532Device(String schemeNo) {
        return "25".equals(schemeNo);
    }

    /**
     * EQ默认数据封装类
     */
    public static class EQDefaultData {
        public String eqNameCn= "纯净";
        public String eqNameEn= "PURE";

        /**
         * freqs, gains, qs and filterTypes are parallel arrays of the same length when built by
         * buildDefaultData, and index i describes band i.
         */
        public float[] freqs;   // 频率 (Hz)
        public float[] gains;   // 增益 (dB)
        public float[] qs;      // Q值
        public Integer[] filterTypes; // 滤波器类型
        public float offset =0;

        /**
         * The count comes from freqs, so an instance whose freqs was never set reports 0.
         */
        public int getBandCount() {
            return freqs != null ? freqs.length : 0;
        }
    }
}
