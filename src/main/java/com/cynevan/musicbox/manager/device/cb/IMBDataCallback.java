/*
 * Callback contract for the results of reading and writing device settings. A generic pair carries
 * a command code, a result code and raw bytes. Each typed method reports one decoded setting,
 * covering converter values, modes, per-channel tracks, encoder, sound position, 3D and reverb
 * effects, and restoring defaults.
 */
package com.cynevan.musicbox.manager.device.cb;

public interface IMBDataCallback {

    /**
     * MBIC数据回调接口
     */
    void onMBDataReadResult(int cmd, int result, byte[] data);
    void onMBDataWriteResult(int cmd, int result);

    void onReadADCData(int result, int data);
    void onReadDACData(int result, int data);
    void onReadOutputModeData(int result, int format);
    void onWriteOutputModeData(int result, int format);
    void onReadWorkModeData(int result, int mode);
    void onWriteWorkModeData(int result, int mode);
    void onReadFilterModeData(int result, int effect);
    void onWriteFilterModeData(int result, int effect);
    /**
     * The read reports three values (pcm, dsd, idleSwitch), while the matching write reports a
     * single mode.
     */
    void onReadSoundTrackModeData(int result, int pcm, int dsd, int idleSwitch);
    void onWriteSoundTrackModeData(int result, int mode);
    
    void onReadENCData(int result, int encoderValue);
    void onWriteENCData(int result, int value);
    
    // 左右声道独立控制
    void onReadLeftSoundTrackModeData(int result, int mode);
    void onWriteLeftSoundTrackModeData(int result, int mode);
    void onReadRightSoundTrackModeData(int result, int mode);
    void onWriteRightSoundTrackModeData(int result, int mode);
    
    // 声场位置设置回调
    void onSoundPositionResult(int result, int pcm, int dsd);
    
    // 空间效果设置回调方法
    void on3DModeSwitchResult(int result, boolean success);
    void on3DModeTypeResult(int result, int success);
    void on3DModeGainResult(int result, int success);
    
    // 混响设置回调方法
    void onReverbSwitchResult(int result, boolean isOpen);
    void onReverbLevelResult(int result, int level);
    /**
     * Reports switch state and level together in one call, unlike the separate callbacks above.
     */
    void onReverbSettingsResult(int result, boolean isOpen, int level);
    
    // 恢复默认音效
    void onRestoreDefaultEffectSettingsResult(int result);
}
