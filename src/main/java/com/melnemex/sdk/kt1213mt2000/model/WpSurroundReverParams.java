/*
 * Holds surround and reverb settings as boxed fields that stay null until set. These cover the
 * per-channel volumes, the wet and dry mix levels, and the reverb time and room size, alongside a
 * track flag and trackCh.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpSurroundReverParams {
    public Integer enable;        // 环绕声总开关
    public Integer revMode;
    public Double value;
    public Double frontLVol;
    public Double frontRVol;
    public Double centerVol;
    public Double lfeVol;
    public Double baekLVol;
    public Double baekRVol;
    public Double virtualWet;
    public Double virtualDry;
    public Double revWet;
    public Double revDry;
    public Double reverbTime;
    public Double roomSize;
    public Double srdLVol;
    public Double srdRVol;
    public Double rev2Decay;
    public Double rev2Damping;
    public Boolean track;
    public Integer trackCh;
}
