package com.melnemex.sdk.cube01.protocol;

/**
 * SDK 内部日志输出 SPI。
 * level 取值：0=DEBUG, 1=ERROR（与 {@link Cube01Log} 共用）。
 */
public interface LogSink {
    /**
     * Called on whatever thread logs; Cube01Log always passes the tag "WpCube01BleSdk".
     */
    void log(int level, String tag, String message);
}
