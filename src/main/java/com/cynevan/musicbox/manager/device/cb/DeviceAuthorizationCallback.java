/*
 * Callback contract reporting how USB device authorization ended: granted, refused for a device,
 * or no device found.
 */
package com.cynevan.musicbox.manager.device.cb;

import android.hardware.usb.UsbDevice;

public interface DeviceAuthorizationCallback {
    void onAuthorizationSuccess(UsbDevice device);
    void onAuthorizationFailure(UsbDevice device);
    void onNoDeviceFound();

}
