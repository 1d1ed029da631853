package com.melnemex.sdk.cube01;

public final class R {
    private R() {}
}
