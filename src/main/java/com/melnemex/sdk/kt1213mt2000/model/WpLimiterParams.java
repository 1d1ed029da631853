/*
 * Holds limiter settings as nullable boxed values, so a caller can tell fields that were never set
 * apart from zero.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpLimiterParams {
    public Integer enable;
    public Integer soft;           // 是否启用软Limiter
    public Double pointDb;
    public Double pkATMs;
    public Double pkRTMs;
    public Double gAtMs;
    public Double gRtMs;
    public Double aveMs;
    public Integer pkLookAhead;
    public Integer peskrmsSel;
    public Double lookAheadHs;
    public Boolean track;
    public Integer trackCh;
}
