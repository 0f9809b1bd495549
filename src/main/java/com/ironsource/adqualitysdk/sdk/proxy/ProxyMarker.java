package com.ironsource.adqualitysdk.sdk.proxy;

/**
 * Marks the proxies that ProxyFactory makes, so that isProxy tells them from other proxies.
 */
public interface ProxyMarker {
}
