/*
 * Forwards every EQ, gain, monitor, flash and version request to a single WpKT0210DataSender taken
 * from getInstance, so each method here is a one-line delegation with no checks of its own. The
 * constructor must run first because it hands the USB connection and both endpoints to that
 * sender. Every instance shares the same sender, and each new instance initializes it again. Read
 * results are not returned; they reach the listener or callback passed in.
 */
package com.melnemex.sdk.kt.kt0210;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.melnemex.sdk.common.WpDeviceConnection;

import java.util.List;
import java.util.Map;

public class WpKT0210DeviceApi {
    /**
     * Shared sender from getInstance; every request goes through it.
     */
    private final WpKT0210DataSender dataSender;

    public WpKT0210DeviceApi(WpDeviceConnection deviceConnection,
                             UsbDeviceConnection usbDeviceConnection,
                             UsbEndpoint usbEndpointIn,
                             UsbEndpoint usbEndpointOut)  {
        // Initialize the singleton instance
        dataSender = WpKT0210DataSender.getInstance();
        // Points the shared sender at these USB handles before any request can be sent; the last
        // argument is passed as given.
        dataSender.initConnection(usbDeviceConnection, usbEndpointIn, usbEndpointOut, 999);
    }

    public void sendEqBands(List<Map<String, Object>> list, int EQChoice, boolean enabled) {
        dataSender.sendEqBands(list, EQChoice, enabled);
    }

    public void sendAdcEqBands(List<Map<String, Object>> list, int EQChoice, boolean enabled) {
        dataSender.sendAdcEqBands(list, EQChoice, enabled);
    }

    public void sendAdcDacEqBands(List<Map<String, Object>> list, int band) {
        dataSender.sendAdcDacEqBands(list, band);
    }

    /**
     * Returns at once; the result reaches the listener passed in.
     */
    public void readEqIndexAsync(WpKT0210DataSender.OnIndexReadListener listener) {dataSender.readEqIndexAsync(listener);}

    public void readDacEqAsync(WpKT0210DataSender.OnDacEqReadListener listener) {dataSender.readDacEqAsync(listener);}

    public void writeDacGain(float gain) {dataSender.writeDacGain(gain);}

    public void writeAdcDacGain(float gain) {dataSender.writeAdcDacGain(gain);}

    public void readDacGainAsync(WpKT0210DataSender.OnDacGainReadListener listener) {dataSender.readDacGainAsync(listener);}

    public void writeAdcGainDb(int gain) {dataSender.writeAdcGainDb(gain);}

    public void readAdcGainDb(WpKT0210DataSender.OnAdcGainDbReadListener listener) {dataSender.readAdcGainDb(listener);}

    public void writeMonitorStatus(boolean bTrans, WpKTMonitorCallback callback) {dataSender.writeMonitorStatus(bTrans, callback);}

    public void readMonitorStatus(WpKTMonitorCallback callback) {dataSender.readMonitorStatus(callback);}

    public void writeMonitorStatusWithCmd59(boolean bTrans, WpKTMonitorCallback callback) {dataSender.writeMonitorStatusWithCmd59(bTrans, callback);}

    public void readMonitorStatusWithCmd59(WpKTMonitorCallback callback) {dataSender.readMonitorStatusWithCmd59(callback);}

    public void saveToFlash() {dataSender.saveToFlash();}

    public void saveAdcToFlash() {dataSender.saveAdcToFlash();}

    public void eraseFlash() {dataSender.eraseFlash();}

    public void readKTDeviceVersion(WpKT0210DataSender.OnDeviceVersionReadListener listener) {dataSender.readKTDeviceVersion(listener);}

}
