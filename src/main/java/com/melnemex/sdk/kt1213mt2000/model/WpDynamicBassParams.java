/*
 * Holds dynamic bass settings, using boxed types so that each field can stay null until it is set
 * or read.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpDynamicBassParams {
    public Integer enable;
    public Integer sideChainLPF;
    public Double aveMs;
    public Double qvSideChain;
    public Double fSidechain;
    public Double qvDirect;
    public Double fDirect;
    public Double gmaxDb;
    public Double thLowDb;
    public Double thHighDb;
    public Double ratio;
    public Integer trackCh;
    public Boolean track;
}
