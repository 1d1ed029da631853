/*
 * One equalizer band, holding its center frequency as an int and its gain and q as floats.
 */
package com.valrivan.sdk.musicbox;

/**
 * EQ参数
 */
public class MBEQParam {
    public int freq; // 频率
    public float gain;  // 增益
    public float q;     // Q值

    @Override
    public String toString() {
        return " freq=" + freq + ",gain=" + gain + ",q=" + q;
    }

    /**
     * The no-argument constructor leaves freq, gain and q all at 0.
     */
    public MBEQParam() {

    }

    public MBEQParam(int freq, float gain, float q) {
        this.freq = freq;
        this.gain = gain;
        this.q = q;
    }
}
