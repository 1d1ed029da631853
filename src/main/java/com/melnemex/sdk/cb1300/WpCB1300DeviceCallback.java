/*
 * Callback interface through which CB1300 requests report their results. Every method passes an
 * int result first, except the two MB methods, which put the command id before it. It is an
 * interface with no default methods, so an implementer must supply all 26 methods even if it sends
 * only a few requests.
 */
package com.melnemex.sdk.cb1300;

public interface WpCB1300DeviceCallback {

    void onWriteENCData(int result, int encStatus);

    void onReadENCData(int result, int encStatus);

    void onWriteWorkModeData(int result, int workMode);

    void onReadWorkModeData(int result, int workMode);

    void onWriteOutputModeData(int result, int outputMode);

    void onReadOutputModeData(int result, int outputMode);

    void onWriteSoundTrackModeData(int result, int soundTrackMode);

    /**
     * The sound-track read reports three values at once, balance plus left and right channel
     * control, while its write reports a single mode.
     */
    void onReadSoundTrackModeData(int result, int balanceValue, int leftChannelControl, int rightChannelControl);

    void onWriteFilterModeData(int result, int filterMode);

    void onReadFilterModeData(int result, int filterMode);

    void onWriteLeftSoundTrackModeData(int result, int soundTrackMode);

    void onReadLeftSoundTrackModeData(int result, int soundTrackMode);

    void onWriteRightSoundTrackModeData(int result, int soundTrackMode);

    void onReadRightSoundTrackModeData(int result, int soundTrackMode);

    void onReadDACData(int result, int data);

    void onReadADCData(int result, int data);

    /**
     * cmd is the id of the read, and values holds the raw bytes read.
     */
    void onMBDataReadResult(int cmd, int result, byte[] values);

    /**
     * Write counterpart of the read above: it carries only the command id and result, with no
     * data.
     */
    void onMBDataWriteResult(int cmd, int result);

    /**
     * Reverb has a combined result carrying both switch and level, alongside separate switch-only
     * and level-only results.
     */
    void onReverbSettingsResult(int result, boolean reverb, int level);

    void onReverbSwitchResult(int result, boolean reverb);

    void onReverbLevelResult(int result, int level);

    void on3DModeSwitchResult(int result, boolean mode3DSwitch);

    void on3DModeTypeResult(int result, int mode3DType);

    void on3DModeGainResult(int result, int mode3DGain);

    void onSoundPositionResult(int result, int channel, int angle);

    void onRestoreDefaultEffectSettingsResult(int result);
}
