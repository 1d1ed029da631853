/*
 * Plain data holder for one EQ filter group, filled field by field by Cube01Codec.parseEqGroup
 * from a device payload; toString leaves out the coeff and rawPayload arrays.
 */
package com.melnemex.sdk.cube01.model;

/**
 * 单组 EQ 参数。
 */
public class WpCube01EqGroup {

    /** true=Mic EQ, false=Audio EQ */
    public boolean adc;

    public int filterIdx;
    public byte[] coeff;
    /** Hz */
    public int freq;
    /**
     * Decoded from an unsigned Q8.8 field, so a raw 384 gives 1.5.
     */
    public double q;
    /** dB */
    public double gain;
    public int filterType;
    public int offset;
    public int eqNum;

    public byte[] rawPayload;

    @Override
    public String toString() {
        return "WpCube01EqGroup{" +
               "adc=" + adc +
               ", filterIdx=" + filterIdx +
               ", freq=" + freq +
               ", q=" + q +
               ", gain=" + gain +
               ", filterType=" + filterType +
               ", offset=" + offset +
               ", eqNum=" + eqNum +
               '}';
    }
}
