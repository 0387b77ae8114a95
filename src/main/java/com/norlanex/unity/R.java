package com.norlanex.unity;

public final class R {
    private R() {
    }
}
