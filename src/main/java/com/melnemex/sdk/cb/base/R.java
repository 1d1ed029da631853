package com.melnemex.sdk.cb.base;

public final class R {
    private R() {
    }
}
