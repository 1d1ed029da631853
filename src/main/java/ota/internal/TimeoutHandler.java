/*
 * Runs on the looper it is given. It turns a message whose what is 1 into a "time out" message
 * with code 26, sent through the owning session's callback handler.
 */
package ota.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public final class TimeoutHandler extends Handler {
    public final UsbOtaSession driver;

    public TimeoutHandler(UsbOtaSession driver, Looper looper) {
        super(looper);
        this.driver = driver;
    }

    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == 1) {
            driver.callbackHandler.obtainMessage(26, "time out").sendToTarget();
        }
    }
}
