package com.melnemex.sdk.kt.h20;

public final class R {

    private R() {
        // Prevent instantiation
    }
}
