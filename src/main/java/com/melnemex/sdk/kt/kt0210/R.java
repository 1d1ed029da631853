package com.melnemex.sdk.kt.kt0210;

public final class R {
    private R() {}
}
