/*
 * Provides a do-nothing WpCB1300DeviceCallback in which every method body is empty, so an instance
 * can be passed wherever a callback is required and each result is dropped. Read callbacks receive
 * a status plus the decoded values. Write callbacks receive a result plus the value that was
 * written. Because the class is package-private and not final, a subclass in the same package can
 * override only the events it cares about and inherit empty bodies for the rest.
 */
package com.melnemex.sdk.cb1300.internal;

import com.melnemex.sdk.cb1300.WpCB1300DeviceCallback;

class WpCB1300DataCallbackImpl implements WpCB1300DeviceCallback {

    /**
     * Generic read result that carries the command code and raw bytes rather than a decoded value;
     * here the bytes are ignored.
     */
    @Override
    public void onMBDataReadResult(int cmd, int status, byte[] data) {}

    @Override
    public void onMBDataWriteResult(int cmd, int status) {}

    @Override
    public void onReadADCData(int status, int data) {}

    @Override
    public void onReadDACData(int status, int data) {}

    @Override
    public void onReadENCData(int status, int data) {}

    @Override
    public void onReadFilterModeData(int status, int data) {}

    @Override
    public void onReadLeftSoundTrackModeData(int status, int data) {}

    @Override
    public void onReadOutputModeData(int status, int data) {}

    @Override
    public void onReadRightSoundTrackModeData(int status, int data) {}

    /**
     * The only read callback that carries three values (balance plus the left and right channel
     * controls); all three are dropped.
     */
    @Override
    public void onReadSoundTrackModeData(int status, int balanceValue, int leftChannelControl, int rightChannelControl) {}

    @Override
    public void onReadWorkModeData(int status, int data) {}

    @Override
    public void onWriteENCData(int result, int data) {}

    @Override
    public void onWriteFilterModeData(int result, int data) {}

    @Override
    public void onWriteLeftSoundTrackModeData(int result, int data) {}

    @Override
    public void onWriteOutputModeData(int result, int data) {}

    @Override
    public void onWriteRightSoundTrackModeData(int result, int data) {}

    @Override
    public void onWriteSoundTrackModeData(int result, int data) {}

    @Override
    public void onWriteWorkModeData(int result, int data) {}

    /**
     * Status-only callbacks such as this one carry no payload, so an empty body discards nothing
     * beyond the status.
     */
    @Override
    public void onRestoreDefaultEffectSettingsResult(int status) {}

    @Override
    public void onReverbSwitchResult(int status, boolean isOpenModel) {}

    @Override
    public void onReverbLevelResult(int status, int level) {}

    @Override
    public void onSoundPositionResult(int status, int channel, int angle) {}

    @Override
    public void onReverbSettingsResult(int status, boolean isOpenModel, int level) {}

    @Override
    public void on3DModeSwitchResult(int status, boolean isOpen) {}

    @Override
    public void on3DModeTypeResult(int status, int type) {}

    @Override
    public void on3DModeGainResult(int status, int gain) {}
}
