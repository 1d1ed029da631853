/*
 * Sends framed commands over a BleChannelAdapter and lets a caller block until a reply with an
 * expected code arrives. request registers one queue under each expected response code in a map
 * guarded by lock, writes the frame, then polls the queue. onReceive is fed each incoming
 * notification: it parses it and offers the raw bytes to whatever queue is registered for its
 * command code. close sets closed, wakes every waiter with an empty array and shuts down the
 * single daemon executor. After close, or when the channel is not ready, send returns false and
 * request returns null.
 */
package com.melnemex.sdk.cube01.protocol;

import com.melnemex.sdk.cube01.BleChannelAdapter;

import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 轻量同步命令工具。
 *
 * 职责：
 * 维护“命令码 -> 等待响应”的请求表，发送命令后等待对应返回码的响应。
 */
public final class BleSession {
    private final Object lock = new Object();
    private final HashMap requests = new HashMap();
    /**
     * Typed as ConnectionStatus, but the constructor only ever stores a BleChannelAdapter here, so
     * every use casts it back.
     */
    public final ConnectionStatus connection;
    public final ExecutorService executor;
    /**
     * Volatile so that close on one thread is seen by send and request on other threads.
     */
    public volatile boolean closed;

    public BleSession(BleChannelAdapter channel) {
        this.connection = channel;
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "cube01-cmd");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    /**
     * 发送 fire-and-forget 命令。
     * 这类命令不等设备确认码，因此直接写出后返回布尔结果。
     */
    public boolean send(int cmd, byte[] payload) {
        if (closed || connection == null || !((BleChannelAdapter) connection).isReady()) return false;
        byte[] frame = Cube01Codec.buildFrame(Cube01Codec.TYPE_COMMAND, cmd, payload);
        Cube01Log.debug("TX: " + Cube01Codec.toHex(frame));
        boolean ok = ((BleChannelAdapter) connection).write(frame);
        // The 50 ms pause runs whether or not the write succeeded, so consecutive sends are spaced
        // at least that far apart. An interrupt cuts the pause short and sets the flag again.
        try {
            Thread.sleep(50L);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        return ok;
    }

    /**
     * 发送带响应的同步命令。
     * responseCmds 指定本次调用允许接收的返回码集合；超时返回 null。
     */
    public byte[] request(int cmd, byte[] payload, long timeoutMs, int... responseCmds) {
        if (closed || connection == null || !((BleChannelAdapter) connection).isReady()) return null;
        // The queue is registered before the frame is written, so a reply arriving right after the
        // write already finds it. All codes in responseCmds share this one queue, and put replaces
        // any queue already registered under the same code.
        LinkedBlockingQueue queue = new LinkedBlockingQueue();
        synchronized (lock) {
            for (int responseCmd : responseCmds) {
                requests.put(Integer.valueOf(responseCmd), queue);
            }
        }
        try {
            // Request frames carry TYPE_RESPONSE (0x80) in the type byte, while send uses
            // TYPE_COMMAND (0x01).
            byte[] frame = Cube01Codec.buildFrame(Cube01Codec.TYPE_RESPONSE, cmd, payload);
            Cube01Log.debug("TX: " + Cube01Codec.toHex(frame));
            if (!((BleChannelAdapter) connection).write(frame)) return null;
            try {
                // Returns null on timeout, the empty array that close offers, or the full received
                // frame as queued by onReceive.
                return (byte[]) queue.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            } finally {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
        } finally {
            synchronized (lock) {
                for (int responseCmd : responseCmds) {
                    // The two-argument remove deletes an entry only while it still maps to this
                    // queue, so a later request's registration under the same code is kept.
                    requests.remove(Integer.valueOf(responseCmd), queue);
                }
            }
        }
    }

    /**
     * 交付一帧设备通知数据。
     * 按帧的返回码唤醒正在等待该返回码的同步调用；无人等待或无法解析的数据直接丢弃。
     */
    public void onReceive(byte[] raw) {
        BleResponse response = Cube01Codec.parseResponse(raw);
        // Frames that fail to parse are dropped before logging; a valid frame with no waiter is
        // logged and then dropped.
        if (response == null) return;
        Cube01Log.debug("RX: " + Cube01Codec.toHex(raw));
        LinkedBlockingQueue queue;
        synchronized (lock) {
            queue = (LinkedBlockingQueue) requests.get(Integer.valueOf(response.command));
        }
        // The whole buffer is handed over, as callers parse it again with parseResponse.
        if (queue != null) queue.offer(raw);
    }

    /**
     * 关闭 session。
     * 会唤醒所有正在等待的同步调用方，再停止独立命令线程。
     */
    public void close() {
        closed = true;
        synchronized (lock) {
            // Offering a zero-length array wakes each blocked poll, so a waiting request returns
            // an empty array rather than null.
            for (LinkedBlockingQueue queue : (Collection<LinkedBlockingQueue>) requests.values()) {
                queue.offer(new byte[0]);
            }
            requests.clear();
        }
        executor.shutdown();
    }
}
