package com.melnemex.sdk.kt1213mt2000;

public final class R {
    private R() {
    }
}
