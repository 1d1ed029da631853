/*
 * Outcome of FrameProcessor.request: a status code plus the reply, where response is set only when
 * status is 0.
 */
package com.melnemex.sdk.bp1532.transport;

/**
 * 发送请求的结果
 */
public final class WriteResult {
    /**
     * 状态码
     * 0 收到响应
     * -1 超时
     * -2 发送失败
     */
    public final int status;

    /** 响应帧，发送成功收到响应才非空，其余情况为空。 */
    public final ResponseFrame response;
    
    public WriteResult(int status, ResponseFrame response) {
        this.status = status;
        this.response = response;
    }
}
