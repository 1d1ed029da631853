/*
 * Keeps one WpCube01BleManager in a static final field, created once when this class is
 * initialized.
 */
package com.melnemex.sdk.cube01;

public abstract class BleManagerHolder {
    public static final WpCube01BleManager bleManager = new WpCube01BleManager();
}
