/*
 * Holds equalizer settings and decodes them from the device's packed byte form. fromDeviceBytes
 * splits the input into fixed 10-byte bands and fills four parallel lists with one entry per band,
 * so index i in every list describes the same band.
 */
package com.melnemex.sdk.kt1213mt2000.model;

import java.util.ArrayList;
import java.util.List;

public class WpEqParams {


    public Integer eqSegments;   //eq segments
    public Integer enable;       //eq enable
    public Double offset;        //offset
    public List<Integer> filterTypes;  // filter types
    public List<Double> freqs;   //freqs
    public List<Double> gains;   //gains
    public List<Double> qs;      //qs

    public static WpEqParams fromDeviceBytes(byte[] eqBytes) {
        WpEqParams eq = new WpEqParams();

        // Input under 10 bytes, or null input, yields an empty model with every field null rather
        // than an error.
        if (eqBytes == null || eqBytes.length < 10) {                      // 每条eq固定10byte
            return eq;
        }

        // Bytes beyond a whole multiple of 10 are ignored; for example, 25 bytes gives 2 bands.
        int segments = eqBytes.length / 10;                                // 根据eqBytes的长度,分出有多少个eq
        eq.eqSegments = segments;
        // Decoded bands are always marked enabled, and offset is never set here.
        eq.enable = 1;
        eq.filterTypes = new ArrayList<>(segments);                             // 初始化
        eq.freqs = new ArrayList<>(segments);
        eq.gains = new ArrayList<>(segments);
        eq.qs = new ArrayList<>(segments);

        for(int i = 0; i < segments; i++) {

            int offset = i * 10;                                           //每段Eq初始Bytes的上标
            // 频率
            long freqRaw = (eqBytes[offset    ] & 0xFFL)
                    | ((eqBytes[offset + 1] & 0xFFL) << 8)
                    | ((eqBytes[offset + 2] & 0xFFL) << 16)
                    | ((eqBytes[offset + 3] & 0xFFL) << 24);
            // Little-endian unsigned 32-bit value in tenths, so raw 10000 becomes 1000.0.
            eq.freqs.add(freqRaw / 10.0);

            // Q值
            int qRaw = (eqBytes[offset + 4] & 0xFF)
                    | ((eqBytes[offset + 5] & 0xFF) << 8);
            // Unsigned 16-bit value in thousandths, so raw 707 becomes 0.707.
            eq.qs.add(qRaw / 1000.0);

            // 增益值
            int gainRaw = (eqBytes[offset + 6] & 0xFF)
                    | ((eqBytes[offset + 7] & 0xFF) << 8);
            // Gain is signed 16-bit: raw 0xFFEC (65516) becomes -20, which is stored as -2.0.
            if (gainRaw > 32767) gainRaw -= 65536;               // 转为有符号整数
            eq.gains.add(gainRaw / 10.0);

            // 滤波类型
            eq.filterTypes.add(eqBytes[offset + 8] & 0xFF);
        }

        return eq;
    }

}
