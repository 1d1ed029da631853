package com.melnemex.sdk.cb.base;

import com.melnemex.sdk.cb.base.internal.WpCBBaseDataSender;
import com.melnemex.sdk.common.WpDeviceConnection;

/**
 * Public API for MelneMex CB Base MB (Main Board) devices.
 * This class wraps the internal WpCBBaseDataSender implementation.
 *
 * Usage:
 * <pre>
 * WpCBBaseDeviceApi api = new WpCBBaseDeviceApi(connection);
 *
 * // Read ADC offset
 * api.readADCOffset(callback);
 *
 * // Set ADC offset
 * api.updateADCOffset(2.4f, callback);
 * </pre>
 */
@SuppressWarnings("unused")
public class WpCBBaseDeviceApi {

    /**
     * Every method below forwards to this sender unchanged. This class adds no argument checks,
     * queuing or threading, so ranges and callback timing depend on the sender.
     */
    private final WpCBBaseDataSender dataSender;

    /**
     * Create a new device API instance with the given connection.
     *
     * @param connection The WpDeviceConnection to use for communication
     */
    public WpCBBaseDeviceApi(WpDeviceConnection connection) {
        // The sender comes from getInstance() rather than being constructed here, and each new API
        // object hands it a connection. If getInstance() returns one shared sender, building a
        // second API object also moves the first onto the new connection.
        this.dataSender = WpCBBaseDataSender.getInstance();
        // This runs before any forwarding method can be reached, so every request goes over the
        // connection passed in here.
        this.dataSender.initWpDeviceConnection(connection);
    }

    // ==================== EQ Operations ====================

    /**
     * Update EQ data to DAC.
     *
     * @param filterIndex Filter index
     * @param freq        Filter frequency
     * @param gain        Filter gain
     * @param q           Filter Q value
     * @param filterType  Filter type
     * @param gainOffset  Gain offset
     * @param selectedIdx Selected EQ index
     * @param listener    Data listener callback
     */
    public void updateEQData(int filterIndex, int freq, double gain, double q, int filterType,
                             int gainOffset, int selectedIdx, WpCBBaseDeviceCallback listener) {
        // Sends one DAC EQ filter only. Applying it to the register and saving it to flash are
        // separate calls below. gain and q are doubles, while freq is a whole number.
        dataSender.updateEQData(filterIndex, freq, gain, q, filterType, gainOffset, selectedIdx, listener);
    }

    /**
     * Update EQ data to ADC.
     *
     * @param filterIndex Filter index
     * @param freq        Filter frequency
     * @param gain        Filter gain
     * @param q           Filter Q value
     * @param filterType  Filter type
     * @param gainOffset  Gain offset
     * @param selectedIdx Selected EQ index
     * @param listener    Data listener callback
     */
    public void updateAdcEQData(int filterIndex, int freq, double gain, double q, int filterType,
                                int gainOffset, int selectedIdx, WpCBBaseDeviceCallback listener) {
        // Takes the same arguments as updateEQData but targets the ADC side.
        dataSender.updateAdcEQData(filterIndex, freq, gain, q, filterType, gainOffset, selectedIdx, listener);
    }

    /**
     * Save EQ to DAC register.
     *
     * @param listener Data listener callback
     */
    public void updateEQ2Register(WpCBBaseDeviceCallback listener) {
        // This overload takes no channel; the one below names the channel to save.
        dataSender.updateEQ2Register(listener);
    }

    /**
     * Save EQ to DAC register for specific channel.
     *
     * @param channel  Target channel
     * @param listener Data listener callback
     */
    public void updateEQ2Register(int channel, WpCBBaseDeviceCallback listener) {
        dataSender.updateEQ2Register(channel, listener);
    }

    /**
     * Save ADC EQ to ADC register.
     *
     * @param listener Data listener callback
     */
    public void updateAdcEQ2Register(WpCBBaseDeviceCallback listener) {
        dataSender.updateAdcEQ2Register(listener);
    }

    /**
     * Save ADC EQ to ADC register for specific channel.
     *
     * @param channel  Target channel
     * @param listener Data listener callback
     */
    public void updateAdcEQ2Register(int channel, WpCBBaseDeviceCallback listener) {
        dataSender.updateAdcEQ2Register(channel, listener);
    }

    /**
     * Save EQ to flash.
     *
     * @param listener Data listener callback
     */
    public void saveEQ2Flash(WpCBBaseDeviceCallback listener) {
        // The flash save is a separate step from the register save. Pass a channel to limit it to
        // that channel.
        dataSender.saveEQ2Flash(listener);
    }

    /**
     * Save EQ to flash for specific channel.
     *
     * @param channel  Target channel
     * @param listener Data listener callback
     */
    public void saveEQ2Flash(int channel, WpCBBaseDeviceCallback listener) {
        dataSender.saveEQ2Flash(channel, listener);
    }

    /**
     * Save ADC EQ to flash.
     *
     * @param listener Data listener callback
     */
    public void saveAdcEQ2Flash(WpCBBaseDeviceCallback listener) {
        dataSender.saveAdcEQ2Flash(listener);
    }

    /**
     * Save ADC EQ to flash for specific channel.
     *
     * @param channel  Target channel
     * @param listener Data listener callback
     */
    public void saveAdcEQ2Flash(int channel, WpCBBaseDeviceCallback listener) {
        dataSender.saveAdcEQ2Flash(channel, listener);
    }

    /**
     * Reset EQ2 to default settings.
     *
     * @param listener Data listener callback
     */
    public void resetEQ2Default(WpCBBaseDeviceCallback listener) {
        dataSender.resetEQ2Default(listener);
    }

    /**
     * Reset ADC EQ2 to default settings.
     *
     * @param listener Data listener callback
     */
    public void resetAdcEQ2Default(WpCBBaseDeviceCallback listener) {
        dataSender.resetAdcEQ2Default(listener);
    }

    // ==================== Calibration ====================

    /**
     * Write ADC offset value.
     *
     * @param offset   ADC offset value
     * @param listener Data listener callback
     */
    public void updateADCOffset(float offset, WpCBBaseDeviceCallback listener) {
        // The ADC offset is a float, while updateDACOffset takes an int, so the two values are not
        // interchangeable.
        dataSender.updateADCOffset(offset, listener);
    }

    /**
     * Read ADC offset value.
     *
     * @param listener Data listener callback
     */
    public void readADCOffset(WpCBBaseDeviceCallback listener) {
        dataSender.readADCOffset(listener);
    }

    /**
     * Write DAC offset value.
     *
     * @param offset   DAC offset value
     * @param listener Data listener callback
     */
    public void updateDACOffset(int offset, WpCBBaseDeviceCallback listener) {
        dataSender.updateDACOffset(offset, listener);
    }

    /**
     * Read DAC offset value.
     *
     * @param listener Data listener callback
     */
    public void readDACOffset(WpCBBaseDeviceCallback listener) {
        dataSender.readDACOffset(listener);
    }

    // ==================== Identification ====================

    /**
     * Read firmware version with retry.
     *
     * @param retry    Number of retries
     * @param listener Data listener callback
     */
    public void readFwVersionWithRetry(int retry, WpCBBaseDeviceCallback listener) {
        // retry is passed through with no check, so its meaning at zero or below is set by the
        // sender.
        dataSender.readFwVersionWithRetry(retry, listener);
    }

    /**
     * Read chip ID.
     *
     * @param listener Data listener callback
     */
    public void readChipId(WpCBBaseDeviceCallback listener) {
        dataSender.readChipId(listener);
    }

    // ==================== EQ Reading ====================

    /**
     * Read EQ data.
     *
     * @param index    Index to read
     * @param listener Data listener callback
     */
    public void readEQData(int index, WpCBBaseDeviceCallback listener) {
        // index is forwarded with no range check.
        dataSender.readEQData(index, listener);
    }

    /**
     * Read ADC EQ data.
     *
     * @param index    Index to read
     * @param listener Data listener callback
     */
    public void readAdcEQData(int index, WpCBBaseDeviceCallback listener) {
        dataSender.readAdcEQData(index, listener);
    }

    // ==================== Status Operations ====================

    /**
     * Write ENC status.
     *
     * @param enable   Enable or disable ENC
     * @param listener Data listener callback
     */
    public void writeENCStatus(boolean enable, WpCBBaseDeviceCallback listener) {
        dataSender.writeENCStatus(enable, listener);
    }

    /**
     * Write monitor status.
     *
     * @param enable   Monitor status to write
     * @param listener Data listener callback
     */
    public void writeMonitorStatus(boolean enable, WpCBBaseDeviceCallback listener) {
        dataSender.writeMonitorStatus(enable, listener);
    }

    /**
     * Read monitor status.
     *
     * @param listener Data listener callback
     */
    public void readMonitorStatus(WpCBBaseDeviceCallback listener) {
        dataSender.readMonitorStatus(listener);
    }

    /**
     * Read ENC status.
     *
     * @param listener Data listener callback
     */
    public void readENCStatus(WpCBBaseDeviceCallback listener) {
        dataSender.readENCStatus(listener);
    }

    /**
     * Write DAC work mode.
     *
     * @param mode     Work mode
     * @param listener Data listener callback
     */
    public void writeDACWorkMode(int mode, WpCBBaseDeviceCallback listener) {
        dataSender.writeDACWorkMode(mode, listener);
    }

    /**
     * Read DAC work mode.
     *
     * @param listener Data listener callback
     */
    public void readDACWorkMode(WpCBBaseDeviceCallback listener) {
        dataSender.readDACWorkMode(listener);
    }

    /**
     * Write output mode.
     *
     * @param mode     Output mode
     * @param listener Data listener callback
     */
    public void writeOutputMode(int mode, WpCBBaseDeviceCallback listener) {
        dataSender.writeOutputMode(mode, listener);
    }

    /**
     * Read output mode.
     *
     * @param listener Data listener callback
     */
    public void readOutputMode(WpCBBaseDeviceCallback listener) {
        dataSender.readOutputMode(listener);
    }

    /**
     * Write filter mode.
     *
     * @param mode     Filter mode
     * @param listener Data listener callback
     */
    public void writeFilterMode(int mode, WpCBBaseDeviceCallback listener) {
        dataSender.writeFilterMode(mode, listener);
    }

    /**
     * Read filter mode.
     *
     * @param listener Data listener callback
     */
    public void readFilterMode(WpCBBaseDeviceCallback listener) {
        dataSender.readFilterMode(listener);
    }

    /**
     * Write sound control data.
     *
     * @param mode     Sound control mode
     * @param listener Data listener callback
     */
    public void writeSoundControlData(int mode, WpCBBaseDeviceCallback listener) {
        // A single mode value is written here, but the reads are split into left and right calls,
        // each with its own callback.
        dataSender.writeSoundControlData(mode, listener);
    }

    /**
     * Read left sound control data.
     *
     * @param listener Data listener callback
     */
    public void readLeftSoundControlData(WpCBBaseDeviceCallback listener) {
        dataSender.readLeftSoundControlData(listener);
    }

    /**
     * Read right sound control data.
     *
     * @param listener Data listener callback
     */
    public void readRightSoundControlData(WpCBBaseDeviceCallback listener) {
        dataSender.readRightSoundControlData(listener);
    }

    /**
     * Clear device data.
     *
     * @param listener Data listener callback
     */
    public void clearDeviceData(WpCBBaseDeviceCallback listener) {
        dataSender.clearDeviceData(listener);
    }

    // ==================== Reverb Settings ====================

    /**
     * Write reverb settings (switch and level).
     *
     * @param enable   Enable or disable reverb
     * @param level    Reverb level
     * @param listener Data listener callback
     */
    public void writeReverbSettings(boolean enable, int level, WpCBBaseDeviceCallback listener) {
        // Switch and level are always sent together. WpCBBaseCmd gives the reverb switch and the
        // reverb level the same code, 0x26.
        dataSender.writeReverbSettings(enable, level, listener);
    }

    /**
     * Read reverb settings (switch and level).
     *
     * @param listener Data listener callback
     */
    public void readReverbSettings(WpCBBaseDeviceCallback listener) {
        dataSender.readReverbSettings(listener);
    }

    // ==================== 3D Mode Settings ====================

    /**
     * Write 3D mode switch.
     *
     * @param enable   Enable or disable 3D mode
     * @param listener Data listener callback
     */
    public void write3DModeSwitch(boolean enable, WpCBBaseDeviceCallback listener) {
        dataSender.write3DModeSwitch(enable, listener);
    }

    /**
     * Read 3D mode switch.
     *
     * @param listener Data listener callback
     */
    public void read3DModeSwitch(WpCBBaseDeviceCallback listener) {
        dataSender.read3DModeSwitch(listener);
    }

    /**
     * Write 3D mode type.
     *
     * @param type     3D mode type
     * @param listener Data listener callback
     */
    public void write3DModeType(int type, WpCBBaseDeviceCallback listener) {
        dataSender.write3DModeType(type, listener);
    }

    /**
     * Read 3D mode type.
     *
     * @param listener Data listener callback
     */
    public void read3DModeType(WpCBBaseDeviceCallback listener) {
        dataSender.read3DModeType(listener);
    }

    /**
     * Write 3D mode gain/intensity.
     *
     * @param gain     3D mode gain value
     * @param listener Data listener callback
     */
    public void write3DModeGain(int gain, WpCBBaseDeviceCallback listener) {
        dataSender.write3DModeGain(gain, listener);
    }

    /**
     * Read 3D mode gain/intensity.
     *
     * @param listener Data listener callback
     */
    public void read3DModeGain(WpCBBaseDeviceCallback listener) {
        dataSender.read3DModeGain(listener);
    }

    /**
     * Write sound source position (channel and angle).
     *
     * @param channel  Channel to write
     * @param angle    Angle in degrees (0-359)
     * @param listener Data listener callback
     */
    public void writeSoundSourcePosition(int channel, int angle, WpCBBaseDeviceCallback listener) {
        dataSender.writeSoundSourcePosition(channel, angle, listener);
    }

    /**
     * Read sound source position.
     *
     * @param channel  Channel to read
     * @param listener Data listener callback
     */
    public void readSoundSourcePosition(int channel, WpCBBaseDeviceCallback listener) {
        dataSender.readSoundSourcePosition(channel, listener);
    }

    /**
     * Restore default effect settings.
     *
     * @param listener Data listener callback
     */
    public void restoreDefaultEffectSettings(WpCBBaseDeviceCallback listener) {
        // The result arrives through onRestoreDefaultEffectSettingsResult, which carries only a
        // status.
        dataSender.restoreDefaultEffectSettings(listener);
    }

}
