/*
 * Gives the app one shared entry point to the CX31993 device by wrapping a single CX31993DeviceApi
 * in a lazily created singleton. Each method forwards straight to that api, so all callers share
 * one USB connection and its state. initConnection must run before the send and get calls can
 * succeed, and calling it again replaces the previous link.
 */
package com.cynevan.musicbox.manager.device.cx31993;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CX31993DataSender {

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    private static volatile CX31993DataSender instance;

    private final CX31993DeviceApi api = new CX31993DeviceApi();

    private CX31993DataSender() {
    }

    public static CX31993DataSender getInstance() {
        // The unlocked first check avoids synchronizing once the instance exists; the second check
        // inside the lock stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (CX31993DataSender.class) {
                if (instance == null) {
                    instance = new CX31993DataSender();
                }
            }
        }
        return instance;
    }

    public void initConnection(UsbManager manager, UsbDevice usbDevice) {
        api.connect(manager, usbDevice);
    }

    /**
     * Releases the USB interface and connection; the singleton itself remains and can be
     * reconnected with initConnection.
     */
    public void clearConnection() {
        api.release();
    }

    public boolean isConnected() {
        return api.isConnected();
    }

    public boolean sendRawReport(byte[] data) {
        return api.sendRawReport(data);
    }

    public boolean sendDefaultTestReport() {
        return api.sendDefaultTestReport();
    }

    public boolean setDacEq(int groupId, int sampleRate, int bandIndex, int[] coefficients) {
        return api.setDacEq(groupId, sampleRate, bandIndex, coefficients);
    }

    public boolean setDacPeq(int bandIndex, float gainDb, int freqHz, float q, int filterType) {
        return api.setDacPeq(bandIndex, gainDb, freqHz, q, filterType);
    }

    public com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.PeqInfo getDacEq(int groupId) {
        return api.getDacEq(groupId);
    }

    public boolean setAdcEq(int groupId, int sampleRate, int bandIndex, int[] coefficients) {
        return api.setAdcEq(groupId, sampleRate, bandIndex, coefficients);
    }

    public boolean setAdcPeq(int bandIndex, float gainDb, int freqHz, float q, int filterType) {
        return api.setAdcPeq(bandIndex, gainDb, freqHz, q, filterType);
    }

    public com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.PeqInfo getAdcEq(int groupId) {
        return api.getAdcEq(groupId);
    }

    public boolean setSpeakerOffset(float offsetDb) {
        return api.setSpeakerOffset(offsetDb);
    }

    public Float getSpeakerOffset() {
        return api.getSpeakerOffset();
    }

    public boolean setMicrophoneOffset(float offsetDb) {
        return api.setMicrophoneOffset(offsetDb);
    }

    public Float getMicrophoneOffset() {
        return api.getMicrophoneOffset();
    }

    public boolean saveDacEq() {
        return api.saveDacEq();
    }

    public boolean saveAdcEq() {
        return api.saveAdcEq();
    }
}
