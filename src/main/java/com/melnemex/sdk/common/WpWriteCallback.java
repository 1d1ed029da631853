package com.melnemex.sdk.common;

/**
 * 写命令应答与读命令数据的回调。
 */
public interface WpWriteCallback {
    /** 写命令的应答结果。 */
    void wpOnWriteResult(int writeSeq, int status);

    /** 读命令返回的数据。 */
    void wpOnReadResult(int writeSeq, int status, byte[] payload);
}
