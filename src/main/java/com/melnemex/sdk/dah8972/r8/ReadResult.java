package com.melnemex.sdk.dah8972.r8;

/**
 * 同步读取的结果。
 */
public final class ReadResult {
    /** 0 成功, -2 发送失败, -1 超时 */
    public final int status;
    /** 成功时为 Reply2，否则为 null */
    public final Reply2 reply;

    /**
     * reply is non-null only when status is 0.
     */
    public ReadResult(int status, Reply2 reply) {
        this.status = status;
        this.reply = reply;
    }
}
