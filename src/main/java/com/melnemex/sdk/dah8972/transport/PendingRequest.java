package com.melnemex.sdk.dah8972.transport;

import java.util.concurrent.CountDownLatch;

/**
 * 请求-回调对：发送时入队，收到 Reply 时按 cmd 匹配出队。
 * 调用线程内部 await 等待。
 */
public final class PendingRequest {
    /** 发出的命令 */
    public final int cmd;
    /** deadline 之后的请求已超时，不再参与匹配 */
    public final long deadline;
    /** Reply 到达或队列清空时 countDown，同步等待端被唤醒 */
    public final CountDownLatch latch = new CountDownLatch(1);
    /** 匹配到的 Reply 放在这里，同步读取端一并取走 */
    public volatile Reply response;

    /**
     * deadline is an absolute wall-clock time in milliseconds. The latch starts at 1, so only the
     * first countDown has any effect.
     */
    public PendingRequest(int cmd, long deadline) {
        this.cmd = cmd;
        this.deadline = deadline;
    }
}
