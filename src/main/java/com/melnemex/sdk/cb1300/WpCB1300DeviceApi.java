/*
 * Public entry point for controlling a CB1300 device: every method passes its arguments unchanged
 * to the WpCB1300DataSender returned by getInstance. The constructor gives that sender the
 * connection before any request can be made. Nothing here checks input or keeps state beyond the
 * sender reference, and each request takes a WpCB1300DeviceCallback from the caller.
 */
package com.melnemex.sdk.cb1300;

import com.melnemex.sdk.cb1300.internal.WpCB1300DataSender;
import com.melnemex.sdk.common.WpDeviceConnection;

public class WpCB1300DeviceApi {

    /**
     * Field initializers run before the constructor body, so dataSender is already set when the
     * constructor hands it the connection.
     */
    private final WpCB1300DataSender dataSender = WpCB1300DataSender.getInstance();

    public WpCB1300DeviceApi(WpDeviceConnection wpDeviceConnection) {
        dataSender.initWpDeviceConnection(wpDeviceConnection);
    }

    /**
     * Filter index, filter values, offset and selected index are forwarded as given. Range checks,
     * if any, happen in the sender.
     */
    public void updateEQData(int filterIndex, int freq, double gain, double q, int filterType,
                             int offset, int selectedIdx, WpCB1300DeviceCallback callback) {
        dataSender.updateEQData(filterIndex, freq, gain, q, filterType, offset, selectedIdx, callback);
    }

    /**
     * Takes the same parameters as updateEQData but goes to the sender's ADC EQ method; the DAC
     * and ADC variants come in parallel pairs through to the flash and reset calls below.
     */
    public void updateAdcEQData(int filterIndex, int freq, double gain, double q, int filterType, int offset, int selectedIdx, WpCB1300DeviceCallback callback) {
        dataSender.updateAdcEQData(filterIndex, freq, gain, q, filterType, offset, selectedIdx, callback);
    }

    /**
     * The overloads without eqType leave the choice of EQ set to the sender, while the eqType
     * overloads pass the caller's value through.
     */
    public void updateEQ2Register(WpCB1300DeviceCallback callback) {
        dataSender.updateEQ2Register(callback);
    }

    public void updateEQ2Register(int eqType, WpCB1300DeviceCallback callback) {
        dataSender.updateEQ2Register(eqType, callback);
    }

    public void updateAdcEQ2Register(WpCB1300DeviceCallback callback) {
        dataSender.updateAdcEQ2Register(callback);
    }

    public void updateAdcEQ2Register(int eqType, WpCB1300DeviceCallback callback) {
        dataSender.updateAdcEQ2Register(eqType, callback);
    }

    /**
     * saveEQ2Flash and saveAdcEQ2Flash mirror the register updates above, each with and without an
     * eqType.
     */
    public void saveEQ2Flash(WpCB1300DeviceCallback callback) {
        dataSender.saveEQ2Flash(callback);
    }

    public void saveEQ2Flash(int eqType, WpCB1300DeviceCallback callback) {
        dataSender.saveEQ2Flash(eqType, callback);
    }

    public void saveAdcEQ2Flash(WpCB1300DeviceCallback callback) {
        dataSender.saveAdcEQ2Flash(callback);
    }

    public void saveAdcEQ2Flash(int eqType, WpCB1300DeviceCallback callback) {
        dataSender.saveAdcEQ2Flash(eqType, callback);
    }

    /**
     * Reset takes only a callback; neither the DAC nor the ADC reset has an eqType overload.
     */
    public void resetEQ2Default(WpCB1300DeviceCallback callback) {
        dataSender.resetEQ2Default(callback);
    }

    public void resetAdcEQ2Default(WpCB1300DeviceCallback callback) {
        dataSender.resetAdcEQ2Default(callback);
    }

    /**
     * The ADC offset is passed as a float while the DAC offset below is an int, so fractional ADC
     * values reach the sender as given.
     */
    public void updateADCOffset(float offset, WpCB1300DeviceCallback callback) {
        dataSender.updateADCOffset(offset, callback);
    }

    public void readADCOffset(WpCB1300DeviceCallback callback) {
        dataSender.readADCOffset(callback);
    }

    public void updateDACOffset(int offset, WpCB1300DeviceCallback callback) {
        dataSender.updateDACOffset(offset, callback);
    }

    public void readDACOffset(WpCB1300DeviceCallback callback) {
        dataSender.readDACOffset(callback);
    }

    /**
     * retryCount is forwarded untouched; how many attempts it allows, and what happens at 0 or
     * below, is up to the sender.
     */
    public void readFwVersionWithRetry(int retryCount, WpCB1300DeviceCallback callback) {
        dataSender.readFwVersionWithRetry(retryCount, callback);
    }

    /**
     * segment is forwarded as given, with no range check here.
     */
    public void readEQData(int segment, WpCB1300DeviceCallback callback) {
        dataSender.readEQData(segment, callback);
    }

    public void readAdcEQData(int segment, WpCB1300DeviceCallback callback) {
        dataSender.readAdcEQData(segment, callback);
    }

    /**
     * The ENC and monitor switches take booleans on write, and their reads take only a callback.
     */
    public void writeENCStatus(boolean status, WpCB1300DeviceCallback callback) {
        dataSender.writeENCStatus(status, callback);
    }

    public void writeMonitorStatus(boolean status, WpCB1300DeviceCallback callback) {
        dataSender.writeMonitorStatus(status, callback);
    }

    public void readMonitorStatus(WpCB1300DeviceCallback callback) {
        dataSender.readMonitorStatus(callback);
    }

    public void readENCStatus(WpCB1300DeviceCallback callback) {
        dataSender.readENCStatus(callback);
    }

    /**
     * Work, output and filter modes are plain ints with no check here, and each has a matching
     * read.
     */
    public void writeDACWorkMode(int mode, WpCB1300DeviceCallback callback) {
        dataSender.writeDACWorkMode(mode, callback);
    }

    public void readDACWorkMode(WpCB1300DeviceCallback callback) {
        dataSender.readDACWorkMode(callback);
    }

    public void writeOutputMode(int mode, WpCB1300DeviceCallback callback) {
        dataSender.writeOutputMode(mode, callback);
    }

    public void readOutputMode(WpCB1300DeviceCallback callback) {
        dataSender.readOutputMode(callback);
    }

    public void writeFilterMode(int mode, WpCB1300DeviceCallback callback) {
        dataSender.writeFilterMode(mode, callback);
    }

    public void readFilterMode(WpCB1300DeviceCallback callback) {
        dataSender.readFilterMode(callback);
    }

    /**
     * One write sets the sound control mode, while reading it back uses two calls, one for the
     * left side and one for the right.
     */
    public void writeSoundControlData(int mode, WpCB1300DeviceCallback callback) {
        dataSender.writeSoundControlData(mode, callback);
    }

    public void readLeftSoundControlData(WpCB1300DeviceCallback callback) {
        dataSender.readLeftSoundControlData(callback);
    }

    public void readRightSoundControlData(WpCB1300DeviceCallback callback) {
        dataSender.readRightSoundControlData(callback);
    }

    /**
     * Takes only a callback, and nothing is checked here before forwarding.
     */
    public void clearDeviceData(WpCB1300DeviceCallback callback) {
        dataSender.clearDeviceData(callback);
    }

    /**
     * Switch and level go out together in one call and are read back together; the callback
     * interface has a combined reverb result as well as separate switch and level results.
     */
    public void writeReverbSettings(boolean switchState, int level, WpCB1300DeviceCallback callback) {
        dataSender.writeReverbSettings(switchState, level, callback);
    }

    public void readReverbSettings(WpCB1300DeviceCallback callback) {
        dataSender.readReverbSettings(callback);
    }

    /**
     * The 3D effect has three separate settings, switch, type and gain, each with its own write
     * and read.
     */
    public void write3DModeSwitch(boolean status, WpCB1300DeviceCallback callback) {
        dataSender.write3DModeSwitch(status, callback);
    }

    public void read3DModeSwitch(WpCB1300DeviceCallback callback) {
        dataSender.read3DModeSwitch(callback);
    }

    public void write3DModeType(int type, WpCB1300DeviceCallback callback) {
        dataSender.write3DModeType(type, callback);
    }

    public void read3DModeType(WpCB1300DeviceCallback callback) {
        dataSender.read3DModeType(callback);
    }

    public void write3DModeGain(int gain, WpCB1300DeviceCallback callback) {
        dataSender.write3DModeGain(gain, callback);
    }

    public void read3DModeGain(WpCB1300DeviceCallback callback) {
        dataSender.read3DModeGain(callback);
    }

    /**
     * Write takes a UI channel (1-8) and an angle (0-359); read takes the channel alone.
     */
    public void writeSoundSourcePosition(int channel, int angle, WpCB1300DeviceCallback callback) {
        dataSender.writeSoundSourcePosition(channel, angle, callback);
    }

    public void readSoundSourcePosition(int channel, WpCB1300DeviceCallback callback) {
        dataSender.readSoundSourcePosition(channel, callback);
    }

    /**
     * Takes only a callback; which effect settings it restores is decided by the sender.
     */
    public void restoreDefaultEffectSettings(WpCB1300DeviceCallback callback) {
        dataSender.restoreDefaultEffectSettings(callback);
    }
}
