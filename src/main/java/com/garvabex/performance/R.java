package com.garvabex.performance;

public final class R {
    private R() {
    }
}
