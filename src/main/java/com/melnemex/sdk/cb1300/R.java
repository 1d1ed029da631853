package com.melnemex.sdk.cb1300;

public final class R {
    private R() {
    }
}
