/*
 * One waiting request: the sender blocks on the one-count latch, the receive path fills response
 * before releasing it, and deadlineMs decides expiry during matching.
 */
package com.melnemex.sdk.bp1532.transport;

import java.util.concurrent.CountDownLatch;

/**
 * 发送消息等待回调实体
 */
public final class PendingRequest {
    /** 请求截止时间（毫秒时间戳） */
    public final long deadlineMs;
    /** 计数闭锁器 */
    public final CountDownLatch latch = new CountDownLatch(1);
    /** 解析后的响应帧 */
    public volatile ResponseFrame response;

    public PendingRequest(long deadlineMs) {
        this.deadlineMs = deadlineMs;
    }
}
