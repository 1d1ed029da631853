package ota.internal;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * The CDC interfaces of an OTA device: the data interface with its bulk IN/OUT pair, and the
 * communication interface that takes the CDC class requests (the data interface when the device
 * has none).
 */
public final class UsbSession {

    /** 921600 baud, 1 stop bit, no parity, 8 data bits. */
    private static final byte[] LINE_CODING = {0x00, 0x10, 0x0E, 0x00, 0x00, 0x00, 0x08};

    public final UsbDeviceConnection connection;
    public final UsbInterface dataInterface;
    public final UsbInterface controlInterface;
    public final UsbEndpoint inEndpoint;
    public final UsbEndpoint outEndpoint;

    private UsbSession(UsbDeviceConnection connection, UsbInterface dataInterface,
                       UsbInterface controlInterface, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        this.connection = connection;
        this.dataInterface = dataInterface;
        this.controlInterface = controlInterface;
        this.inEndpoint = inEndpoint;
        this.outEndpoint = outEndpoint;
    }

    /**
     * Picks the first CDC data interface (class 0x0A) with a bulk IN and a bulk OUT endpoint, or
     * else the first interface of any class with such a pair, claims it, and sends
     * SET_LINE_CODING and SET_CONTROL_LINE_STATE (DTR and RTS). Returns null when the device has
     * no bulk pair or a claim or a request fails.
     */
    public static UsbSession open(UsbDevice device, UsbDeviceConnection connection) {
        UsbInterface data = null;
        UsbInterface control = null;
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                if (control == null) {
                    control = intf;
                }
                continue;
            }
            UsbEndpoint bulkIn = null;
            UsbEndpoint bulkOut = null;
            for (int j = 0; j < intf.getEndpointCount(); j++) {
                UsbEndpoint ep = intf.getEndpoint(j);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    if (bulkIn == null) {
                        bulkIn = ep;
                    }
                } else if (bulkOut == null) {
                    bulkOut = ep;
                }
            }
            if (bulkIn == null || bulkOut == null) {
                continue;
            }
            boolean cdcData = intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA;
            if (data == null || (cdcData && data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA)) {
                data = intf;
                in = bulkIn;
                out = bulkOut;
            }
        }
        if (data == null) {
            return null;
        }
        if (control == null) {
            control = data;
        }
        if (!connection.claimInterface(data, true)) {
            return null;
        }
        UsbSession session = new UsbSession(connection, data, control, in, out);
        if (control != data && !connection.claimInterface(control, true)) {
            session.close();
            return null;
        }
        // SET_LINE_CODING, then SET_CONTROL_LINE_STATE with DTR and RTS set.
        if (connection.controlTransfer(0x21, 0x20, 0, control.getId(), LINE_CODING, LINE_CODING.length, 1000) < 0
                || connection.controlTransfer(0x21, 0x22, 0x03, control.getId(), null, 0, 1000) < 0) {
            session.close();
            return null;
        }
        return session;
    }

    public void close() {
        connection.releaseInterface(dataInterface);
        if (controlInterface != dataInterface) {
            connection.releaseInterface(controlInterface);
        }
    }
}
