/*
 * Wraps one Android USB bulk link: outside code fills the public device, connection, interface and
 * endpoint fields, and isConnected requires all five device-side fields to be non-null. The
 * synchronous write and read calls run bulkTransfer on the caller's thread. writeAsync and
 * readAsync post work to a single executor, so queued transfers run in submission order. release
 * closes the connection, clears the endpoints and shuts the executor down. The executor is never
 * recreated, so async calls made after release are dropped or reported as not connected.
 */
package com.cynevan.musicbox.manager.device.cb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cynevan.musicbox.manager.device.HexUtil;
import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.ThreadUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

public class MBConnection {
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbDeviceConnection usbDeviceConnection;
    public UsbInterface usbInterface;
    public UsbEndpoint usbInEndpoint;
    public UsbEndpoint usbOutEndpoint;

    /**
     * Created once per instance and set to null by release; nothing here rebuilds it.
     */
    private ExecutorService workQueue = ThreadUtil.newSingleQueueTask();

    /**
     * Shares the instance lock with the transfer block in writeAsync, so the connection is not
     * closed in the middle of a queued write. shutdownNow interrupts the running task and discards
     * pending ones, so their callbacks never fire. usbDevice is left set.
     */
    public synchronized void release() {
        // The interface is only released when both the connection and the interface are present; a
        // connection with no interface stays open here.
        if (usbDeviceConnection != null && usbInterface != null) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbDeviceConnection.close();
            usbDeviceConnection = null;
            usbInterface = null;
        }
        if (usbInEndpoint != null) {
            usbInEndpoint = null;
        }
        if (usbOutEndpoint != null) {
            usbOutEndpoint = null;
        }

        if (workQueue != null) {
            workQueue.shutdownNow();
            workQueue = null;
        }
    }

    public boolean isConnected() {
        return usbDevice != null && usbDeviceConnection != null &&
                usbInterface != null && usbOutEndpoint != null && usbInEndpoint != null;
    }

    /**
     * Runs after each async write on the queue thread, so the next queued task starts at least 50
     * ms after the previous write's callback.
     */
    private void delay() {
        ThreadUtil.sleep(50);
    }

    public boolean write(byte[] data) {
        return write(data, 0);
    }

    /**
     * A timeout of 0 makes bulkTransfer wait without limit. The result is true for any
     * non-negative count, including a partial or zero-byte transfer.
     */
    public boolean write(byte[] data, int timeout) {
        LogUtil.d("[Host->Device] data: " + HexUtil.byteArrayToHexString(data));
        // Fields are read once: release() on another thread may null them during the call.
        UsbDeviceConnection conn = usbDeviceConnection;
        UsbEndpoint out = usbOutEndpoint;
        // isConnected re-reads the fields, but the transfer itself uses only the local copies, so
        // a concurrent release cannot null them between the check and the call.
        if (isConnected() && workQueue != null && conn != null && out != null) {
            int ret = conn.bulkTransfer(out, data, data.length, timeout);
            return ret >= 0;
        }
        return false;
    }

    /**
     * A task posted while disconnected is silently dropped, with no result reported.
     */
    public synchronized void writeAsync(Runnable task) {
        if (isConnected() && workQueue != null) {
            workQueue.execute(task);
        }
    }

    /**
     * Reports RESULT_NOT_CONNECTED at once on the caller's thread if disconnected. Otherwise the
     * result arrives later on the queue thread.
     */
    public void writeAsync(int cmd, byte[] data, IMBDataCallback cb) {
        LogUtil.d("[Host->Device] cmd: " + cmd + ", data: " + HexUtil.formatHexString(data, true));
        if (!isConnected() || workQueue == null) {
            notifyWriteResult(cmd, MBConstants.RESULT_NOT_CONNECTED, cb);
            return;
        }

        // Copies the buffer so the caller may reuse or change its array before the queued transfer
        // runs.
        byte[] wdata = Arrays.copyOfRange(data, 0, data.length);
        workQueue.execute(new Runnable() {
            @Override
            public void run() {
                boolean connected;
                int len = -1;
                // Checking the connection and transferring under the lock keeps release from
                // running in between. A release before the task runs yields RESULT_NOT_CONNECTED.
                synchronized (MBConnection.this) {
                    connected = isConnected();
                    if (connected) {
                        len = usbDeviceConnection.bulkTransfer(
                                usbOutEndpoint, wdata, wdata.length, 1000);
                    }
                }
                if (!connected) {
                    notifyWriteResult(cmd, MBConstants.RESULT_NOT_CONNECTED, cb);
                    return;
                }

                if (len >= 0) {
                    notifyWriteResult(cmd, MBConstants.RESULT_OK, cb);
                } else {
                    notifyWriteResult(cmd, MBConstants.RESULT_FAILED, cb);
                }

                delay();
            }
        });
    }

    public byte[] read(int len) {
        return read(len, 0);
    }

    /**
     * Returns an empty array when disconnected or when bulkTransfer fails. A short read is
     * trimmed, for example len 64 with ret 10 gives a 10-byte array.
     */
    public byte[] read(int len, int timeout) {
        UsbDeviceConnection conn = usbDeviceConnection;
        UsbEndpoint in = usbInEndpoint;
        if (!isConnected() || conn == null || in == null) {
            return new byte[0];
        }

        byte[] buffer = new byte[len];
        int ret = conn.bulkTransfer(in, buffer, len, timeout);
        if (ret < 0) {
            return new byte[0];
        }

        if (ret < len) {
            return Arrays.copyOfRange(buffer, 0, ret);
        }

        return buffer;
    }

    /**
     * Not synchronized. The catch covers a queue that release shut down between the null check and
     * execute.
     */
    public void readAsync(Runnable task) {
        ExecutorService queue = workQueue;
        if (isConnected() && queue != null) {
            try {
                queue.execute(task);
            } catch (RejectedExecutionException e) {
                LogUtil.e("Task rejected from work queue: " + e.getMessage());
            }
        }
    }

    private void notifyWriteResult(int cmd, int result, IMBDataCallback cb) {
        LogUtil.d("[Host->Device] cmd: " + cmd + ", result: " + result);
        // A null callback is allowed; the result is then only logged.
        if (cb != null) {
            cb.onMBDataWriteResult(cmd, result);
        }
    }

    private void notifyReadResult(int cmd, int result, byte[] data,
                                  IMBDataCallback cb) {
        LogUtil.d("[Device->Host] cmd: " + cmd + ", result: " + result + ", data: " + HexUtil.byteArrayToHexString(data));
        if (cb != null) {
            cb.onMBDataReadResult(cmd, result, data);
        }
    }
}
