/*
 * Groups one settings model per effect stage into a single bundle; any stage left null is simply
 * absent.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpEffectParams {
    public WpEqParams eqParams;
    public WpVolumeParams volumeParams;

    public WpLimiterParams limiterParams;
    public WpCompressorParams compressorParams;
    public WpSurroundReverParams surroundReverParams;
    public WpVirtualBassParams virtualBassParams;
    public WpDynamicBassParams dynamicBassParams;
}
