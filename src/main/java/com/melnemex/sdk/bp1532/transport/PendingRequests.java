/*
 * Tracks waiting requests and the sequence counter. Each sequence has a FIFO queue of waiters, and
 * order lists sequences by when their queue was created. enqueue, remove and clearAll lock this
 * object. FrameProcessor also locks it while allocating sequences and matching replies, editing
 * queues and order directly and calling hasUnexpired, which takes no lock itself.
 */
package com.melnemex.sdk.bp1532.transport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 发送消息等待回调集合
 */
public final class PendingRequests {
    /** 发送消息等待回调实体集合 */
    public final HashMap<Integer, ArrayDeque<PendingRequest>> queues = new HashMap<>();
    /** 队列顺序 */
    public final ArrayList<Integer> order = new ArrayList<>();
    /** 最近分配的 sequence */
    public int nextSequence = 0;

    /**
     * 入列消息发送回调
     * @param sequence 序列号
     * @param timeoutMs 超时时间（毫秒）
     * @return 添加到队列的回调
     */
    public synchronized PendingRequest enqueue(final int sequence, final long timeoutMs) {
        // The deadline is absolute wall-clock time: a start of 10000 with a 1500 ms timeout
        // expires after 11500.
        final PendingRequest reqItem = new PendingRequest(System.currentTimeMillis() + timeoutMs);
        ArrayDeque<PendingRequest> q = queues.get(sequence);
        if (q == null) {
            q = new ArrayDeque<>();
            queues.put(sequence, q);
        }
        q.addLast(reqItem);
        // A sequence appears in order once, even with several waiters, and keeps the position it
        // had when its queue was created.
        if (!order.contains(sequence)) {
            order.add(sequence);
        }
        return reqItem;
    }

    /**
     * 移除回调
     * @param sequence 序列号
     * @param reqItem 要移除的回调
     */
    public synchronized void remove(final int sequence, final PendingRequest reqItem) {
        ArrayDeque<PendingRequest> q = queues.get(sequence);
        if (q != null) {
            q.remove(reqItem);
            if (q.isEmpty()) {
                queues.remove(sequence);
                // The cast to Integer makes the list remove by value rather than by index.
                order.remove((Integer) sequence);
            }
        }
    }

    /**
     * 清除所有回调集合
     */
    public synchronized void clearAll() {
        for (ArrayDeque<PendingRequest> q : queues.values()) {
            for (PendingRequest p : q) {
                // Released latches leave response null, which request reports as -2.
                p.latch.countDown();
            }
        }
        queues.clear();
        order.clear();
        // Resetting the counter to 0 makes the next automatic sequence 1.
        nextSequence = 0;
        TransportLog.logDebug("已清空待处理回调并重置 sequence");
    }

    /**
     * 判断是否存在没有过期的回调对象
     * @param sequence 序列号
     * @param now 当前时间（毫秒）
     * @return 存在未过期的回调返回 true
     */
    public boolean hasUnexpired(int sequence, long now) {
        ArrayDeque<PendingRequest> q = queues.get(sequence);
        if (q == null) return false;
        for (PendingRequest p : q) {
            // The >= test keeps a request live at exactly its deadline, matching the < test used
            // when pruning expired heads.
            if (p.deadlineMs >= now) return true;
        }
        return false;
    }
}
