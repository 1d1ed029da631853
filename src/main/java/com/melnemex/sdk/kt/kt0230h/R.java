package com.melnemex.sdk.kt.kt0230h;

public final class R {
    private R() {}
}
