/*
 * Turns device operations into CX31993Protocol reports and sends them over one owned
 * CX31993Connection. Set and save methods send a single output report and return whether that
 * transfer succeeded. Get methods send a request report, then poll for the reply and pass the
 * bytes to a CX31993Protocol parser; they return null when the request cannot be sent.
 */
package com.cynevan.musicbox.manager.device.cx31993;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

public class CX31993DeviceApi {

    /**
     * Used only by readInputReport; the delay applies between attempts, not after the last one.
     */
    private static final int READ_RETRY_COUNT = 5;
    private static final int READ_RETRY_DELAY_MS = 30;

    private final CX31993Connection connection = new CX31993Connection();

    public void connect(UsbManager manager, UsbDevice device) {
        connection.connect(manager, device);
    }

    public boolean isConnected() {
        return connection.isConnected();
    }

    public void release() {
        connection.release();
    }

    /**
     * Returns false without sending when disconnected or when the report is not exactly
     * REPORT_LENGTH bytes long.
     */
    public boolean sendRawReport(byte[] data) {
        return connection.sendOutputReport(data);
    }

    /**
     * Polls through readResponse, so the reply may come from GET_REPORT or the interrupt endpoint;
     * it returns an empty array, never null, when nothing arrives.
     */
    public byte[] readInputReport() {
        return connection.readResponse(READ_RETRY_COUNT, READ_RETRY_DELAY_MS);
    }

    public boolean sendDefaultTestReport() {
        byte[] report = CX31993Protocol.buildDefaultTestReport();
        return sendRawReport(report);
    }

    // ---- EQ 设置 ----

    public boolean setDacEq(int groupId, int sampleRate, int bandIndex, int[] hex6) {
        // Needs at least six coefficient values: a null or shorter array returns false before
        // anything is sent, while a longer one is passed on unchanged.
        if (hex6 == null || hex6.length < 6) {
            return false;
        }
        byte[] report = CX31993Protocol.buildSetDacEqReport(groupId, sampleRate, bandIndex, hex6);
        return sendRawReport(report);
    }

    public boolean setDacPeq(int bandIndex, float gainDb, int freqHz, float q, int filterType) {
        byte[] report = CX31993Protocol.buildSetDacPeqReport(bandIndex, gainDb, freqHz, q, filterType);
        return sendRawReport(report);
    }

    public com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.PeqInfo getDacEq(int groupId) {
        byte[] req = CX31993Protocol.buildGetDacEqRequest(groupId);
        boolean sent = sendRawReport(req);
        if (!sent) {
            return null;
        }
        // The reply is read only after the request went out, and even an empty reply is handed to
        // the parser.
        byte[] response = readInputReport();
        return com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.parsePeqResponse(response);
    }

    public boolean setAdcEq(int groupId, int sampleRate, int bandIndex, int[] hex6) {
        if (hex6 == null || hex6.length < 6) {
            return false;
        }
        byte[] report = CX31993Protocol.buildSetAdcEqReport(groupId, sampleRate, bandIndex, hex6);
        return sendRawReport(report);
    }

    public boolean setAdcPeq(int bandIndex, float gainDb, int freqHz, float q, int filterType) {
        byte[] report = CX31993Protocol.buildSetAdcPeqReport(bandIndex, gainDb, freqHz, q, filterType);
        return sendRawReport(report);
    }

    public com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.PeqInfo getAdcEq(int groupId) {
        byte[] req = CX31993Protocol.buildGetAdcEqRequest(groupId);
        boolean sent = sendRawReport(req);
        if (!sent) {
            return null;
        }
        byte[] response = readInputReport();
        return com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.parsePeqResponse(response);
    }

    // ---- 增益偏移 ----

    public boolean setSpeakerOffset(float offsetDb) {
        byte[] report = CX31993Protocol.buildSetSpeakerOffsetReport(offsetDb);
        return sendRawReport(report);
    }

    public Float getSpeakerOffset() {
        byte[] req = CX31993Protocol.buildGetSpeakerOffsetRequest();
        boolean sent = sendRawReport(req);
        if (!sent) {
            return null;
        }
        byte[] response = readInputReport();
        return com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.parseOffsetResponse(response);
    }

    public boolean setMicrophoneOffset(float offsetDb) {
        byte[] report = CX31993Protocol.buildSetMicrophoneOffsetReport(offsetDb);
        return sendRawReport(report);
    }

    public Float getMicrophoneOffset() {
        byte[] req = CX31993Protocol.buildGetMicrophoneOffsetRequest();
        boolean sent = sendRawReport(req);
        if (!sent) {
            return null;
        }
        byte[] response = readInputReport();
        return com.cynevan.musicbox.manager.device.cx31993.CX31993Protocol.parseOffsetResponse(response);
    }

    public boolean saveDacEq() {
        // The flag is true here and false in saveAdcEq, the only difference between the two save
        // reports.
        return sendRawReport(CX31993Protocol.buildSaveEqReport(true));
    }

    public boolean saveAdcEq() {
        return sendRawReport(CX31993Protocol.buildSaveEqReport(false));
    }
}
