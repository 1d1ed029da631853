/*
 * Implements every IMBDataCallback method with an empty body, so all events are ignored. A
 * listener can subclass it and override only the events it handles. MBConnection reaches
 * onMBDataWriteResult through notifyWriteResult and onMBDataReadResult through notifyReadResult.
 */
package com.cynevan.musicbox.manager.device.cb;

public class MBDataCallbackImpl implements IMBDataCallback {
    /**
     * cmd is one of the MB_CMD_* codes, and result is RESULT_OK, RESULT_FAILED or
     * RESULT_NOT_CONNECTED.
     */
    @Override
    public void onMBDataWriteResult(int cmd, int result) {
    }

    /**
     * data carries the bytes logged alongside the result.
     */
    @Override
    public void onMBDataReadResult(int cmd, int result, byte[] data) {
    }

    @Override
    public void onReadWorkModeData(int result, int data) {
    }

    @Override
    public void onWriteWorkModeData(int result, int data) {
    }

    @Override
    public void onReadFilterModeData(int result, int data) {
    }

    @Override
    public void onWriteFilterModeData(int result, int data) {
    }

    @Override
    public void onReadOutputModeData(int result, int data) {
    }

    @Override
    public void onWriteOutputModeData(int result, int data) {
    }

    @Override
    public void onReadDACData(int result, int data) {
    }

    @Override
    public void onReadADCData(int result, int data) {
    }

    @Override
    public void onReadENCData(int result, int data) {
    }

    @Override
    public void onWriteENCData(int result, int data) {
    }

    /**
     * Delivers three values in one call, whereas the left and right variants below each carry a
     * single value.
     */
    @Override
    public void onReadSoundTrackModeData(int result, int data1, int data2, int data3) {
    }

    @Override
    public void onReadLeftSoundTrackModeData(int result, int data) {
    }

    @Override
    public void onReadRightSoundTrackModeData(int result, int data) {
    }

    @Override
    public void onWriteSoundTrackModeData(int result, int data) {
    }

    @Override
    public void onWriteLeftSoundTrackModeData(int result, int data) {
    }

    @Override
    public void onWriteRightSoundTrackModeData(int result, int data) {
    }

    @Override
    public void onRestoreDefaultEffectSettingsResult(int result) {
    }

    /**
     * Receives position and angle together in one result.
     */
    @Override
    public void onSoundPositionResult(int result, int position, int angle) {
    }

    @Override
    public void onReverbSwitchResult(int result, boolean enabled) {
    }

    /**
     * Carries both the switch state and the level, while the callbacks before and after carry only
     * one of them.
     */
    @Override
    public void onReverbSettingsResult(int result, boolean enabled, int reverbLevel) {
    }

    @Override
    public void onReverbLevelResult(int result, int reverbLevel) {

    }

    @Override
    public void on3DModeSwitchResult(int result, boolean enabled) {
    }

    @Override
    public void on3DModeTypeResult(int result, int index) {
    }

    @Override
    public void on3DModeGainResult(int result, int gain) {
    }
}
