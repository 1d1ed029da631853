/*
 * Holds three volume values and a track flag, each of which can be null.
 */
package com.melnemex.sdk.kt1213mt2000.model;

public class WpVolumeParams {
    public Double volF;
    public Double volFL;
    public Double volFR;
    public Boolean track;
}
