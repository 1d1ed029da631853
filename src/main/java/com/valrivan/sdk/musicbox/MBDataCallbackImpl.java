/*
 * No-op implementation of IMBDataCallback in which all four callbacks ignore their arguments, so a
 * subclass can override only the results it needs.
 */
package com.valrivan.sdk.musicbox;

public class MBDataCallbackImpl implements IMBDataCallback {

    @Override
    public void onMBDataReadResult(int cmd, int status, byte[] data) {

    }

    @Override
    public void onMBDataWriteResult(int cmd, int status) {

    }

    @Override
    public void onReadADCData(int cmd, int value) {

    }

    @Override
    public void onReadDACData(int cmd, int value) {

    }
}
