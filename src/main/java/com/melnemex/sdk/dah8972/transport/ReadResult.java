package com.melnemex.sdk.dah8972.transport;

/**
 * 同步读取的结果。
 */
public final class ReadResult {
    /** 0 成功, -2 发送失败, -1 超时 */
    public final int status;
    /** 成功时为 Reply，否则为 null */
    public final Reply reply;

    /**
     * reply is non-null only when status is 0.
     */
    public ReadResult(int status, Reply reply) {
        this.status = status;
        this.reply = reply;
    }
}
