/*
 * Holds compressor settings as nullable boxed fields, so an unset value stays null rather than
 * defaulting to zero.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpCompressorParams {
    public Integer enable;               // 启用
    public Integer comp;                 // comp
    public Integer soft;                 // comp soft
    public Integer trackCh;              // trackCh
    public Boolean track;
    public Double pointDb;
    public Double compRatio;
    public Double expandRatio;
    public Double gATMs;
    public Double gRTMs;
    public Double aveMs;
}
