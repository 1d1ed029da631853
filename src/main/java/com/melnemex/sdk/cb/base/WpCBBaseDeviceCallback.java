package com.melnemex.sdk.cb.base;

/**
 * Callback interface for CB Base device operations.
 * Implement this interface to receive async operation results.
 */
public interface WpCBBaseDeviceCallback {

    // ==================== ENC ====================

    /**
     * Callback when ENC status read result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param enc    ENC status
     */
    void onReadENCData(int status, int enc);

    /**
     * Callback when ENC status write result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param enc    ENC status value written
     */
    void onWriteENCData(int status, int enc);

    // ==================== DAC Operations ====================

    /**
     * Callback when DAC status read result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param dac    DAC status value
     */
    void onReadDACData(int status, int dac);

    // ==================== ADC Operations ====================

    /**
     * Callback when ADC status read result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param adc    ADC status value
     */
    void onReadADCData(int status, int adc);

    // ==================== 3D Mode Settings ====================

    /**
     * Callback when 3D Mode switch read result is received.
     *
     * @param status  Operation status (0=success, 1=error)
     * @param enabled true if 3D mode is enabled, false otherwise
     */
    void on3DModeSwitchResult(int status, boolean enabled);

    /**
     * Callback when 3D Mode type read result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param type   3D mode type
     */
    void on3DModeTypeResult(int status, int type);

    /**
     * Callback when 3D Mode gain read result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param gain    3D mode gain value
     */
    void on3DModeGainResult(int status, int gain);

    // ==================== Sound Track Mode ====================

    /**
     * Callback when sound track mode read result is received.
     *
     * @param status            Operation status (0=success, 1=error)
     * @param sound_track_mode  Sound track mode
     * @param left_sound_mode   Left channel sound mode
     * @param right_sound_mode  Right channel sound mode
     */
    void onReadSoundTrackModeData(int status, int sound_track_mode, int left_sound_mode, int right_sound_mode);

    /**
     * Callback when sound track mode write result is received.
     *
     * @param status       Operation status (0=success, 1=error)
     * @param sound_track  Sound track mode written
     */
    void onWriteSoundTrackModeData(int status, int sound_track);

    /**
     * Callback when left sound track mode read result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param sound_track Left channel sound track mode
     */
    void onReadLeftSoundTrackModeData(int status, int sound_track);

    /**
     * Callback when left sound track mode write result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param sound_track Left channel sound track mode written
     */
    void onWriteLeftSoundTrackModeData(int status, int sound_track);

    /**
     * Callback when right sound track mode read result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param sound_track Right channel sound track mode
     */
    void onReadRightSoundTrackModeData(int status, int sound_track);

    /**
     * Callback when right sound track mode write result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param sound_track Right channel sound track mode written
     */
    void onWriteRightSoundTrackModeData(int status, int sound_track);

    // ==================== Filter and Output Mode ====================

    /**
     * Callback when filter mode read result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param filter_mode Current filter mode
     */
    void onReadFilterModeData(int status, int filter_mode);

    /**
     * Callback when filter mode write result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param filter_mode Filter mode written
     */
    void onWriteFilterModeData(int status, int filter_mode);

    /**
     * Callback when output mode read result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param output_mode Current output mode
     */
    void onReadOutputModeData(int status, int output_mode);

    /**
     * Callback when output mode write result is received.
     *
     * @param status      Operation status (0=success, 1=error)
     * @param output_mode Output mode written
     */
    void onWriteOutputModeData(int status, int output_mode);

    // ==================== DAC Work Mode ====================

    /**
     * Callback when work mode read result is received.
     *
     * @param status    Operation status (0=success, 1=error)
     * @param work_mode Current work mode
     */
    void onReadWorkModeData(int status, int work_mode);

    /**
     * Callback when work mode write result is received.
     *
     * @param status    Operation status (0=success, 1=error)
     * @param work_mode Work mode written
     */
    void onWriteWorkModeData(int status, int work_mode);

    // ==================== MB (Main Board) Settings Data ====================

    /**
     * Callback when MB data read result is received.
     *
     * @param cmd         Command id of the read
     * @param status      Operation status (0=success, 1=error)
     * @param data        Read data bytes
     */
    void onMBDataReadResult(int cmd, int status, byte[] data);

    /**
     * Callback when MB data write result is received.
     *
     * @param cmd    Command id of the write
     * @param status Operation status (0=success, 1=error)
     */
    void onMBDataWriteResult(int cmd, int status);

    // ==================== Sound Position ====================

    /**
     * Callback when sound position read result is received.
     *
     * @param status  Operation status (0=success, 1=error)
     * @param channel Channel
     * @param angle   Angle in degrees
     */
    void onSoundPositionResult(int status, int channel, int angle);

    // ==================== Reverb Settings ====================

    /**
     * Callback when reverb settings (switch and level) read result is received.
     *
     * @param status  Operation status (0=success, 1=error)
     * @param enabled true if reverb is enabled, false otherwise
     * @param level   Reverb level
     */
    void onReverbSettingsResult(int status, boolean enabled, int level);

    /**
     * Callback when reverb switch read result is received.
     *
     * @param status  Operation status (0=success, 1=error)
     * @param enabled true if reverb is enabled, false otherwise
     */
    void onReverbSwitchResult(int status, boolean enabled);

    /**
     * Callback when reverb level read result is received.
     *
     * @param status Operation status (0=success, 1=error)
     * @param level  Reverb level
     */
    void onReverbLevelResult(int status, int level);

    // ==================== Restore Default Settings ====================

    /**
     * Callback when restore default effect settings result is received.
     *
     * @param status Operation status (0=success, 1=error)
     */
    void onRestoreDefaultEffectSettingsResult(int status);
}
