/*
 * Handles watchdog messages on the given looper. It logs the message text and stores it as the
 * session's transfer error, which ends the transfer's wait at its next check.
 */
package ota.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class TimeoutMessageHandler extends Handler {
    public final UsbOtaSession driver;

    public TimeoutMessageHandler(UsbOtaSession driver, Looper looper) {
        super(looper);
        this.driver = driver;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        // 26: the session's watchdog fired; the running transfer stops with the message's text.
        if (msg.what == 26) {
            driver.logMessage(String.valueOf(msg.obj));
            // With no transfer state, the message is only logged.
            if (driver.otaState != null) {
                driver.otaState.error = String.valueOf(msg.obj);
            }
        }
    }
}
