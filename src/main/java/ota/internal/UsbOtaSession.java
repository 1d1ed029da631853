/*
 * Holds the state of one USB update session and owns two handlers on the main looper, one for
 * timeouts and one for callbacks. resetTimeout restarts the single pending timeout message.
 * finalize clears that message, drops the driver and session references, and wakes any threads
 * waiting on lock.
 */
package ota.internal;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Looper;

public final class UsbOtaSession {

    public Context context;

    public UsbDevice usbDevice;

    public UsbDeviceConnection connection;



    public OtaState otaState;

    public UsbTransfer transport;

    public UsbSession usbSession;

    public CdcDriver cdcDriver;

    public final Object lock;

    public final TimeoutHandler timeoutHandler;

    public final TimeoutMessageHandler callbackHandler;

    public UsbOtaSession() {
        lock = new Object();
        // The timeout handler forwards expiries to callbackHandler, so both must exist before any
        // timeout can fire.
        timeoutHandler = new TimeoutHandler(this, Looper.getMainLooper());
        callbackHandler = new TimeoutMessageHandler(this, Looper.getMainLooper());
        logMessage("BESImplVersion: BES lib V2.2BESImplTimeStamp：20191031");
    }

    public final void resetTimeout(int seconds) {
        timeoutHandler.removeMessages(1);
        // A value of 100 only cancels the timeout; any other value schedules a new one 15 seconds
        // out, whatever seconds holds.
        if (seconds != 100) {
            timeoutHandler.sendEmptyMessageDelayed(1, 15000L);
        }
    }

    @Override
    public final void finalize() {
        timeoutHandler.removeMessages(1);
        if (cdcDriver != null) {
            Logger.writeLog("", StorageUtils.otaFileName, "BesCdcDriver release()");
            cdcDriver = null;
        }
        if (usbSession != null) {
            usbSession = null;
        }
        try {
            synchronized (lock) {
                lock.notifyAll();
            }
            return;
        } catch (Exception e) {
            logMessage(e.getMessage());
        }
    }

    public final void logMessage(String message) {
        // Null messages are dropped rather than logged.
        if (message != null) {
            Logger.writeLog("", StorageUtils.otaFileName, message);
        }
    }
}
