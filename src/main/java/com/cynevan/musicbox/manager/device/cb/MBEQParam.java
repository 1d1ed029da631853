/*
 * Holds one equalizer band: an integer frequency, float gain and q, and an integer filter code.
 * The no-argument constructor leaves every field at zero.
 */
package com.cynevan.musicbox.manager.device.cb;

public class MBEQParam {
    public int freq;
    public float gain;
    public float q;
    public int filter;

    public MBEQParam() {

    }

    public MBEQParam(int freq, float gain, float q, int filter) {
        this.freq = freq;
        this.gain = gain;
        this.q = q;
        this.filter = filter;
    }

    @Override
    public String toString() {
        // The filter field is printed under the label "type".
        return "freq=" + freq + ", gain=" + gain + ", q=" + q + ", type=" + filter;
    }
}
