/*
 * Manages one USB HID link to a CX31993 device. connect picks the first HID-class interface and
 * its first interrupt IN endpoint, opens the device and claims that interface. After that, output
 * reports go out and input reports come back as HID class control transfers, and readResponse
 * polls GET_REPORT first, falling back to the interrupt endpoint when one exists. Every transfer
 * depends on the fields that connect fills, so isConnected must be true first; connect always
 * calls release before anything else, so reconnecting drops the old link.
 */
package com.cynevan.musicbox.manager.device.cx31993;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Arrays;

public class CX31993Connection {

    private static final String TAG = "CX31993Connection";

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    /**
     * Stays null when the HID interface has no interrupt IN endpoint; connect still succeeds then,
     * and only the interrupt read path is unavailable.
     */
    private UsbEndpoint usbInEndpoint;

    /**
     * Set true only at the end of a fully successful connect; isConnected also requires
     * usbDeviceConnection, so both must hold.
     */
    private boolean connected = false;

    public void connect(UsbManager manager, UsbDevice device) {
        // Dropping any earlier link first means a failed connect leaves the object disconnected
        // rather than holding a stale connection.
        release();
        if (manager == null || device == null) {
            Log.w(TAG, "connect: manager or device is null");
            return;
        }
        // Stored before the checks below, so getUsbDevice returns this device even when connect
        // later fails.
        this.usbManager = manager;
        this.usbDevice = device;

        UsbInterface hidInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // Only the first HID-class interface in index order is used, even if the device
            // exposes several.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                hidInterface = iface;
                break;
            }
        }
        if (hidInterface == null) {
            Log.w(TAG, "connect: no HID interface found");
            return;
        }
        this.usbInterface = hidInterface;

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getDirection() == UsbConstants.USB_DIR_IN
                    && ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                this.usbInEndpoint = ep;
                break;
            }
        }

        UsbDeviceConnection conn = manager.openDevice(device);
        if (conn == null) {
            Log.w(TAG, "connect: openDevice failed");
            return;
        }

        // Passing true as force lets Android detach a kernel driver bound to the interface so this
        // connection can own it.
        boolean claimed = conn.claimInterface(usbInterface, true);
        if (!claimed) {
            Log.w(TAG, "connect: claimInterface failed");
            // The opened connection is not yet stored in a field, so it must be closed here;
            // release would never see it.
            conn.close();
            return;
        }

        // A false return is only logged; the link is still marked connected below.
        boolean set = conn.setInterface(usbInterface);
        if (!set) {
            Log.w(TAG, "connect: setInterface returned false, continue anyway");
        }

        this.usbDeviceConnection = conn;
        this.connected = true;
        Log.d(TAG, "connect: success, interface=" + usbInterface.getId()
                + ", inEndpoint=" + (usbInEndpoint != null ? usbInEndpoint.getAddress() : "none"));
    }

    public boolean isConnected() {
        return connected && usbDeviceConnection != null;
    }

    public boolean sendOutputReport(byte[] data) {
        if (!isConnected()) {
            Log.w(TAG, "sendOutputReport: not connected");
            return false;
        }
        // Only reports of exactly REPORT_LENGTH bytes are sent; a null array is logged as length 0
        // and rejected.
        if (data == null || data.length != CX31993Protocol.REPORT_LENGTH) {
            Log.w(TAG, "sendOutputReport: invalid report length=" + (data == null ? 0 : data.length));
            return false;
        }
        // HID SET_REPORT, report type Output, report ID 1
        int wValue = CX31993Protocol.buildControlValue(CX31993Protocol.REPORT_TYPE_OUTPUT, CX31993Protocol.REPORT_ID);
        // wIndex carries the interface number because the request is addressed to the interface,
        // and the 3000 ms timeout bounds how long this call blocks.
        int result = usbDeviceConnection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_OUT | 0x01 /* recipient: interface */,
                CX31993Protocol.CTRL_REQUEST_SET_REPORT,
                wValue,
                usbInterface.getId(),
                data,
                data.length,
                3000
        );
        Log.d(TAG, "sendOutputReport: controlTransfer result=" + result
                + ", data=" + bytesToHex(data));
        // Any non-negative transferred count counts as success, even one smaller than data.length.
        return result >= 0;
    }

    /**
     * Formats each byte as two lowercase hex digits plus a space, e.g. {0x01, (byte) 0xFF} gives
     * "01 ff"; masking with 0xFF stops negative bytes from sign-extending, and trim drops the
     * trailing space.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    /**
     * Returns an empty array when disconnected or when the transfer fails, never null.
     */
    public byte[] readInputReport() {
        if (!isConnected()) {
            return new byte[0];
        }
        byte[] buffer = new byte[CX31993Protocol.REPORT_LENGTH];
        // HID GET_REPORT, report type Input, report ID 1
        int wValue = CX31993Protocol.buildControlValue(CX31993Protocol.REPORT_TYPE_INPUT, CX31993Protocol.REPORT_ID);
        int result = usbDeviceConnection.controlTransfer(
                UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 0x01 /* recipient: interface */,
                CX31993Protocol.CTRL_REQUEST_GET_REPORT,
                wValue,
                usbInterface.getId(),
                buffer,
                buffer.length,
                3000
        );
        if (result < 0) {
            Log.w(TAG, "readInputReport: controlTransfer failed, result=" + result);
            return new byte[0];
        }
        // Trimmed to the bytes actually received: a result of 0 yields an empty array, which
        // readResponse treats as no reply.
        return Arrays.copyOfRange(buffer, 0, result);
    }

    public byte[] readInterrupt(int timeoutMs) {
        if (!isConnected() || usbInEndpoint == null) {
            return new byte[0];
        }
        // The buffer holds one packet of this endpoint, so a single call returns at most one
        // packet.
        int len = usbInEndpoint.getMaxPacketSize();
        byte[] buffer = new byte[len];
        int result = usbDeviceConnection.bulkTransfer(usbInEndpoint, buffer, len, timeoutMs);
        if (result < 0) {
            return new byte[0];
        }
        return Arrays.copyOfRange(buffer, 0, result);
    }

    /**
     * Can be called with nothing open: each step is guarded and every field ends up null.
     */
    public void release() {
        connected = false;
        // releaseInterface and close run only when both were set, and their exceptions are
        // swallowed so the fields below are always cleared.
        if (usbDeviceConnection != null && usbInterface != null) {
            try {
                usbDeviceConnection.releaseInterface(usbInterface);
            } catch (Exception ignored) {
            }
            try {
                usbDeviceConnection.close();
            } catch (Exception ignored) {
            }
        }
        usbDeviceConnection = null;
        usbInterface = null;
        usbInEndpoint = null;
        usbDevice = null;
        usbManager = null;
    }

    public UsbDevice getUsbDevice() {
        return usbDevice;
    }

    public UsbDeviceConnection getUsbDeviceConnection() {
        return usbDeviceConnection;
    }

    /**
     * 读取响应：每次先用 GET_REPORT 读取，失败且有 Interrupt IN 端点时再用 interrupt 读取，
     * 仍失败则等待后重试。
     */
    public byte[] readResponse(int maxRetries, int retryDelayMs) {
        // With the DeviceApi values of 5 and 30 ms, this makes up to five GET_REPORT attempts,
        // each followed by a 500 ms interrupt read when an IN endpoint exists, with four sleeps
        // between them; a maxRetries of 0 or less skips the loop and returns an empty array.
        if (!isConnected()) {
            return new byte[0];
        }
        for (int i = 0; i < maxRetries; i++) {
            byte[] response = readInputReport();
            if (response != null && response.length > 0) {
                Log.d(TAG, "readResponse: success via GET_REPORT, len=" + response.length
                        + ", data=" + bytesToHex(response));
                return response;
            }

            if (usbInEndpoint != null) {
                byte[] interruptResponse = readInterrupt(500);
                if (interruptResponse != null && interruptResponse.length > 0) {
                    Log.d(TAG, "readResponse: success via interrupt IN, len=" + interruptResponse.length
                            + ", data=" + bytesToHex(interruptResponse));
                    return interruptResponse;
                }
            }

            // No sleep after the final attempt, since nothing follows it.
            if (i < maxRetries - 1) {
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and stops retrying at once.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        Log.w(TAG, "readResponse: failed after " + maxRetries + " retries");
        return new byte[0];
    }
}
