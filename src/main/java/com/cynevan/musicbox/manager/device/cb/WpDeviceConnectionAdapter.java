/*
 * Adapts MBConnection to the SDK's WpDeviceConnection interface. Each wp method forwards to the
 * matching MBConnection call. A null connection yields false, an empty array, or a write result of
 * -1.
 */
package com.cynevan.musicbox.manager.device.cb;

import com.cynevan.musicbox.manager.device.ThreadUtil;
import com.melnemex.sdk.common.WpDeviceConnection;
import com.melnemex.sdk.common.WpWriteCallback;

public class WpDeviceConnectionAdapter implements WpDeviceConnection{
    private final MBConnection mbConnection;

    public WpDeviceConnectionAdapter(MBConnection mbConnection) {
        this.mbConnection = mbConnection;
    }

    @Override
    public boolean wpWrite(byte[] wpData, int wpTimeoutMs) {
        if (mbConnection == null) {
            return false;
        }
        return mbConnection.write(wpData, wpTimeoutMs);
    }

    @Override
    public byte[] wpRead(int wpLength, int wpTimeoutMs) {
        if (mbConnection == null) {
            return new byte[0];
        }
        return mbConnection.read(wpLength, wpTimeoutMs);
    }

    /**
     * Runs the synchronous write with a 3000 ms timeout on MBConnection's queue, through
     * readAsync, and maps success to 0 and failure to -1. If the link is down, readAsync drops the
     * task and the callback is never invoked.
     */
    @Override
    public void wpWriteAsync(int wpCmd, byte[] wpData, WpWriteCallback wpCallback) {
        if (mbConnection == null) {
            if (wpCallback != null) {
                wpCallback.wpOnWriteResult(wpCmd, -1);
            }
            return;
        }

        mbConnection.readAsync(
                new Runnable() {
                    @Override
                    public void run() {
                        boolean result = wpWrite(wpData, 3000);
                        if (wpCallback != null) {
                            wpCallback.wpOnWriteResult(wpCmd, result ? 0 : -1);
                        }
                        // Adds the same 50 ms gap after each write as MBConnection's own async
                        // write path.
                        ThreadUtil.sleep(50);
                    }
                });
    }

    @Override
    public void wpReadAsync(Runnable wpRunnable) {
        if (mbConnection != null && wpRunnable != null) {
            mbConnection.readAsync(wpRunnable);
        }
    }

    @Override
    public void wpRelease() {
        if (mbConnection != null) {
            mbConnection.release();
        }
    }

    @Override
    public boolean wpIsConnected() {
        if (mbConnection == null) {
            return false;
        }
        return mbConnection.isConnected();
    }
}
