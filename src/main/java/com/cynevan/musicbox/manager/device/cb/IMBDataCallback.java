package com.cynevan.musicbox.manager.device.cb;

public interface IMBDataCallback {

    /**
     * MBIC数据回调接口
     */
    void onMBDataReadResult(int operationId, int registerAddress, byte[] data);
    void onMBDataWriteResult(int operationId, int registerAddress);

    void onReadADCData(int operationId, int data);
    void onReadDACData(int operationId, int data);
    void onReadOutputModeData(int operationId, int format);
    void onWriteOutputModeData(int operationId, int format);
    void onReadWorkModeData(int operationId, int mode);
    void onWriteWorkModeData(int operationId, int mode);
    void onReadFilterModeData(int operationId, int effect);
    void onWriteFilterModeData(int operationId, int effect);
    void onReadSoundTrackModeData(int operationId, int pcm, int dsd, int idleSwitch);
    void onWriteSoundTrackModeData(int operationId, int mode);
    
    void onReadENCData(int operationId, int encoderValue);
    void onWriteENCData(int operationId, int value);
    
    // 左右声道独立控制
    void onReadLeftSoundTrackModeData(int operationId, int mode);
    void onWriteLeftSoundTrackModeData(int operationId, int mode);
    void onReadRightSoundTrackModeData(int operationId, int mode);
    void onWriteRightSoundTrackModeData(int operationId, int mode);
    
    // 声场位置设置回调
    void onSoundPositionResult(int operationId, int pcm, int dsd);
    
    // 空间效果设置回调方法
    void on3DModeSwitchResult(int operationId, boolean success);
    void on3DModeTypeResult(int operationId, int success);
    void on3DModeGainResult(int operationId, int success);
    
    // 混响设置回调方法
    void onReverbSwitchResult(int operationId, boolean isOpen);
    void onReverbLevelResult(int operationId, int level);
    void onReverbSettingsResult(int operationId, boolean isOpen, int level);
    
    // 恢复默认音效
    void onRestoreDefaultEffectSettingsResult(int operationId);
}
