/*
 * Matches incoming replies to waiting read requests and hands out frame sequence numbers. Requests
 * are bucketed by cmd in FIFO order. complete drops expired heads, gives the reply to the oldest
 * live request and counts down its latch, while cancel and clear remove requests from the other
 * side. Every method that touches pending or seq holds this instance's monitor, because replies
 * complete requests on the receiving thread while callers enqueue and cancel.
 */
package com.melnemex.sdk.dah8972.transport;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * 请求队列：按 cmd 将响应与待处理请求按 FIFO 匹配，并生成帧序号。
 */
public final class RequestQueue {

    /**
     * 待处理的请求，按 cmd 分桶。
     * Key = cmd，Value = 按发出顺序排列的 PendingRequest 队列。
     * 数据到达时直接按 cmd 命中对应桶，无需遍历。
     */
    public final HashMap<Integer, ArrayDeque<PendingRequest>> pending = new HashMap<>();
    /** seq 生成器：0..15 循环 */
    public int seq = 0;

    /** 生成下一个 seq。 */
    public synchronized int nextSeq() {
        // Cycles 1, 2, ... 15, 0, 1; after clear resets seq to 0, the next value is 1.
        seq = (seq + 1) & 0x0F;
        return seq;
    }

    /** 入队一个读取设备信息（cmd 0x27）的请求。 */
    public synchronized PendingRequest enqueue(long timeoutMillis) {
        PendingRequest pr = new PendingRequest(39, System.currentTimeMillis() + timeoutMillis);
        ArrayDeque<PendingRequest> queue = pending.get(pr.cmd);
        if (queue == null) {
            queue = new ArrayDeque<>();
            pending.put(pr.cmd, queue);
        }
        queue.addLast(pr);
        return pr;
    }

    /** 同步等待取消：从队列中移除，不再接收 Reply。 */
    public synchronized void cancel(PendingRequest pr) {
        ArrayDeque<PendingRequest> queue = pending.get(pr.cmd);
        if (queue != null) {
            queue.remove(pr);
            if (queue.isEmpty()) pending.remove(pr.cmd);
        }
    }

    /**
     * 通知队列：设备返回了数据，按 cmd 查找对应桶，按 FIFO 顺序匹配出队。
     *
     * @return 0 已匹配并通知，1 无对应待处理项
     */
    public int complete(Reply reply) {
        synchronized (this) {
            long now = System.currentTimeMillis();
            ArrayDeque<PendingRequest> queue = pending.get(reply.cmd);
            if (queue == null) return 1;
            // Only expired requests at the head are dropped; an expired one behind a live request
            // stays until it reaches the front.
            while (!queue.isEmpty() && queue.peekFirst().deadline < now) {
                queue.pollFirst();
            }
            if (queue.isEmpty()) {
                pending.remove(reply.cmd);
                DeviceLog.logWarn("cmd=0x" + String.format("%02X", reply.cmd) + " 的所有回调均已超时");
                return 1;
            }
            // FIFO：匹配最先发出的请求
            PendingRequest pr = queue.pollFirst();
            if (queue.isEmpty()) pending.remove(reply.cmd);
            // countDown 唤醒同步等待端
            pr.response = reply;
            pr.latch.countDown();
        }
        return 0;
    }

    /** 是否有未超时的待处理请求。 */
    public boolean hasPending() {
        synchronized (this) {
            long now = System.currentTimeMillis();
            for (ArrayDeque<PendingRequest> queue : pending.values()) {
                for (PendingRequest pr : queue) {
                    if (pr.deadline >= now) return true;
                }
            }
            return false;
        }
    }

    /**
     * 清空所有待处理回调，countDown 唤醒所有阻塞中的同步等待端。
     * 同时重置 seq 为 0。
     */
    public synchronized void clear() {
        // 先唤醒所有阻塞中的同步等待端线程
        // 再清空队列
        for (ArrayDeque<PendingRequest> queue : pending.values()) {
            // Latches are counted down without a response, which readDeviceInfoNow reports as -2.
            for (PendingRequest pr : queue) {
                // countDown 唤醒同步等待端，使其立即返回
                pr.latch.countDown();
            }
        }
        pending.clear();
        seq = 0;
        DeviceLog.logDebug("已清空待处理回调并重置 seq");
    }
}
