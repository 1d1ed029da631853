/*
 * Wraps a USB bulk connection to the device, with the interface and two bulk endpoints held in
 * public fields; isConnected requires all of them. Synchronous write and read run bulkTransfer on
 * the calling thread. writeAsync and readAsync hand work to one single-thread queue, so queued
 * operations run one at a time in order. release closes the connection, clears the endpoints and
 * shuts down the queue, after which both async methods return without queuing anything.
 */
package com.valrivan.sdk.musicbox;

import com.cynevan.musicbox.manager.device.LogUtil;
import com.cynevan.musicbox.manager.device.ThreadUtil;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.cynevan.musicbox.manager.device.HexUtil;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;

public class MBConnection {
    public UsbManager usbManager;
    public UsbDevice usbDevice;
    public UsbDeviceConnection usbDeviceConnection;
    //接口，管理端点
    public UsbInterface usbInterface;
    //输入端点（读取的数据）和输出端点（发送的数据）
    public UsbEndpoint usbInEndpoint;
    public UsbEndpoint usbOutEndpoint;

    //单线程队列，收发消息都是耗时的，在子线程完成
    private ExecutorService workQueue = null;

    MBConnection() {
        workQueue = ThreadUtil.newSingleQueueTask();
    }

    public void release() {
        if (usbDeviceConnection != null) {
            if (usbInterface != null) {
                usbDeviceConnection.releaseInterface(usbInterface);
                usbDeviceConnection.close();
                usbDeviceConnection = null;
                usbInterface = null;
            }
        }
        if (usbInEndpoint != null) {
            usbInEndpoint = null;
        }
        if (usbOutEndpoint != null) {
            usbOutEndpoint = null;
        }
        if (workQueue != null) {
            // shutdownNow drops queued tasks and interrupts the running one; nulling the field
            // makes later async calls return early.
            workQueue.shutdownNow();
            workQueue = null;
        }
    }

    public boolean isConnected() {
        return usbDevice != null && usbDeviceConnection != null && usbInterface != null && usbOutEndpoint != null && usbInEndpoint != null;
    }

    /**
     * 延时50ms，使连续的写入之间保持一定间隔
     */
    private void delay() {
        // This runs on the worker thread after each async write, so the next queued task starts no
        // sooner than 50 ms later.
        ThreadUtil.sleep(50);
    }

    /**
     * 数据写到端点
     *
     * @param data 要写入的数据
     * @return 是否写入成功
     */
    public boolean write(byte[] data) {
        return write(data, 0);
    }

    public boolean write(byte[] data, int timeout) {
        LogUtil.d("[Host->Device] data: " + HexUtil.byteArrayToHexString(data));
        // The fields are copied to locals so that a concurrent release nulling them between the
        // check and the transfer does not affect the values used.
        UsbDeviceConnection conn = usbDeviceConnection;
        UsbEndpoint outEndpoint = usbOutEndpoint;
        if (!isConnected() || workQueue == null || conn == null || outEndpoint == null) {
            return false;
        }
        // A timeout of 0 makes bulkTransfer wait without limit. The result is the byte count sent,
        // or negative on failure, so any non-negative count counts as success, a short transfer
        // included.
        int ret = conn.bulkTransfer(outEndpoint, data, data.length, timeout);
        return ret >= 0;
    }

    public void writeAsync(Runnable runnable) {
        if (!isConnected() || workQueue == null) {
            return;
        }
        workQueue.execute(runnable);
    }
    /**
     * 数据写到端点，异步
     *
     * @param data 数据
     */
    public void writeAsync(final int cmd, final byte[] data, final IMBDataCallback cb) {
        LogUtil.d("[Host->Device] cmd: " + cmd + ", data: " + HexUtil.formatHexString(data, true));
        if (!isConnected() || workQueue == null) {
            // In this path the callback runs on the caller's thread; in the queued path below it
            // runs on the worker thread.
            notifyWriteResult(cmd, MBConstants.RESULT_NOT_CONNECTED, cb);
            return;
        }
        // The data is copied so the caller may reuse or change its array while the write waits in
        // the queue.
        final byte[] wdata = Arrays.copyOfRange(data, 0, data.length);
        workQueue.execute(new Runnable() {
            @Override
            public void run() {
                UsbDeviceConnection conn = usbDeviceConnection;
                UsbEndpoint outEndpoint = usbOutEndpoint;
                // Checked again because release may run between queuing and execution.
                if (!isConnected() || conn == null || outEndpoint == null) {
                    notifyWriteResult(cmd, MBConstants.RESULT_NOT_CONNECTED, cb);
                    return;
                }
                int ret = conn.bulkTransfer(outEndpoint, wdata, wdata.length, 1000);
                if (ret >= 0) {
                    notifyWriteResult(cmd, MBConstants.RESULT_OK, cb);
                } else {
                    notifyWriteResult(cmd, MBConstants.RESULT_FAILED, cb);
                }
                delay();
            }
        });
    }

    /**
     * 从端点读取数据
     *
     * @param length 要读取的长度
     * @return 读取到的数据
     */
    public byte[] read(int length) {
        return read(length, 0);
    }

    public byte[] read(int length, int timeout) {
        UsbDeviceConnection conn = usbDeviceConnection;
        UsbEndpoint inEndpoint = usbInEndpoint;
        if (!isConnected() || conn == null || inEndpoint == null) {
            return new byte[0];
        }
        byte[] data = new byte[length];
        // Example: length 64 with 20 bytes received returns a 20-byte copy; a failure or a
        // disconnection returns an empty array, never null.
        int ret = conn.bulkTransfer(inEndpoint, data, length, timeout);
        if (ret < 0) {
            return new byte[0];
        } else if (ret < length) {
            return Arrays.copyOfRange(data, 0, ret);
        } else {
            return data;
        }
    }

    /**
     * Reads share the queue with writes, so a read queued after a write runs only after that write
     * and its 50 ms delay.
     */
    public void readAsync(Runnable runnable) {
        if (!isConnected() || workQueue == null) {
            return;
        }
        workQueue.execute(runnable);
    }

    /**
     * 数据写入结果的通知。
     * @param cmd 指令
     * @param result 结果：0 成功，1 失败，-1 未连接
     * @param cb 回调通知
     */
    private void notifyWriteResult(final int cmd, final int result, final IMBDataCallback cb) {
        LogUtil.d("[Host->Device] cmd: " + cmd + ", result: " + result);
        if (cb != null) {
            cb.onMBDataWriteResult(cmd, result);
        }
    }

    /**
     * 读取数据的结果通知。
     * @param cmd 指令
     * @param result 结果
     * @param data 数据
     */
    private void notifyReadResult(int cmd, int result, byte[] data, IMBDataCallback cb) {
        LogUtil.d("[Device->Host] cmd: " + cmd + ", result: " + result + ", data: " + HexUtil.byteArrayToHexString(data));
        if (cb != null) {
            cb.onMBDataReadResult(cmd, result, data);
        }
    }
}
