/*
 * Receives command outcomes: a write's tag and result code (setEqMode reports -4 for rejected
 * input), or a read status with the device info.
 */
package com.melnemex.sdk.dah8972;

import com.melnemex.sdk.dah8972.model.WpDah8972DeviceInfo;

public interface WpDah8972DeviceCallback {

    /** Write command result. */
    void onWriteResult(int tag, int resultCode);

    /** Read result. */
    void onDeviceInfoRead(int status, WpDah8972DeviceInfo info);
}
