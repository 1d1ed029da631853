package com.melnemex.sdk.common;

public final class R {
    private R() {}
}
