package com.melnemex.sdk.cb1100au;

public final class R {
    private R() {
        // 防止外部实例化
    }
}
