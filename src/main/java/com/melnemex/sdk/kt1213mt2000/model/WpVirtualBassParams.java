/*
 * Holds virtual bass settings, including a high-pass enable flag, as nullable boxed fields.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpVirtualBassParams {
    public Integer enable;
    public Integer hpfEn;
    public Double freq;
    public Double hpf;
    public Double intensity;
    public Double cutoff;
    public Double density;
    public Boolean track;
    public Integer trackCh;
}
