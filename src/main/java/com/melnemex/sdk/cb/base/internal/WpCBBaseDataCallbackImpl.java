/*
 * Gives every WpCBBaseDeviceCallback method an empty body, so code in this package can extend it
 * and override only the results it needs; anything not overridden is dropped, failure statuses
 * included. The class is package-private, so callers outside the internal package implement the
 * interface themselves.
 */
package com.melnemex.sdk.cb.base.internal;

import com.melnemex.sdk.cb.base.WpCBBaseDeviceCallback;

class WpCBBaseDataCallbackImpl implements WpCBBaseDeviceCallback {

    @Override
    public void onReadENCData(int status, int enc) {
    }

    @Override
    public void onWriteENCData(int status, int enc) {
    }

    @Override
    public void onReadDACData(int status, int dac) {
    }

    @Override
    public void onReadADCData(int status, int adc) {
    }

    /**
     * Work, output and filter modes each have separate read and write methods, so handling both
     * directions of one setting means overriding two.
     */
    @Override
    public void onReadWorkModeData(int status, int work_mode) {
    }

    @Override
    public void onWriteWorkModeData(int status, int work_mode) {
    }

    @Override
    public void onReadOutputModeData(int status, int output_mode) {
    }

    @Override
    public void onWriteOutputModeData(int status, int output_mode) {
    }

    @Override
    public void onReadSoundTrackModeData(int status, int sound_track_mode, int left_sound_mode, int right_sound_mode) {
    }

    @Override
    public void onWriteSoundTrackModeData(int status, int sound_track) {
    }

    @Override
    public void onReadLeftSoundTrackModeData(int status, int sound_track) {
    }

    @Override
    public void onWriteLeftSoundTrackModeData(int status, int sound_track) {
    }

    @Override
    public void onReadRightSoundTrackModeData(int status, int sound_track) {
    }

    @Override
    public void onWriteRightSoundTrackModeData(int status, int sound_track) {
    }

    @Override
    public void onReadFilterModeData(int status, int filter_mode) {
    }

    @Override
    public void onWriteFilterModeData(int status, int filter_mode) {
    }

    /**
     * The byte array is never touched here, so a null or empty payload cannot fail in this
     * default.
     */
    @Override
    public void onMBDataReadResult(int cmd, int status, byte[] data) {
    }

    /**
     * Only this method and onMBDataReadResult carry a command id, letting one override tell apart
     * results for different commands.
     */
    @Override
    public void onMBDataWriteResult(int cmd, int status) {
    }

    @Override
    public void on3DModeSwitchResult(int status, boolean enabled) {
        // Default empty implementation
    }

    @Override
    public void on3DModeTypeResult(int status, int type) {
        // Default empty implementation
    }

    @Override
    public void on3DModeGainResult(int status, int gain) {
        // Default empty implementation
    }

    /**
     * Combined reverb results arrive here, separate from the switch-only and level-only callbacks
     * below, so overriding one of them does not catch the others.
     */
    @Override
    public void onReverbSettingsResult(int status, boolean enabled, int level) {
        // Default empty implementation
    }

    @Override
    public void onReverbSwitchResult(int status, boolean enabled) {
        // Default empty implementation
    }

    @Override
    public void onReverbLevelResult(int status, int level) {
        // Default empty implementation
    }

    @Override
    public void onRestoreDefaultEffectSettingsResult(int status) {
        // Default empty implementation
    }

    @Override
    public void onSoundPositionResult(int status, int channel, int angle) {
        // Default empty implementation
    }

}
