package com.melnemex.sdk.dah8972;

public final class R {
    private R() {
    }
}
