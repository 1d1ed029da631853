/*
 * Ties a USB connection to the session that owns it; only the owner is kept.
 */
package ota.internal;

import android.hardware.usb.UsbDeviceConnection;

public final class CdcDriver {

    public final UsbOtaSession owner;


    public CdcDriver(UsbDeviceConnection connection, UsbOtaSession owner) {
        this.owner = owner;
    }
}
