package com.ironsource.adqualitysdk.sdk.proxy;

/**
 * Shared state of ProxyFactory's string decoding: the lock it holds and its running index.
 */
final class DecodeState {
    static final Object lock = new Object();
    static int index;

    private DecodeState() {
    }
}
