/*
 * Tests that ProxyFactory.createProxy wraps a target so the handler runs before each call is
 * forwarded, and that isProxy recognises only the factory's own proxies.
 */
package com.ironsource.adqualitysdk.sdk.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ProxyFactoryTest {
    @Test
    public void forwardsToTheTargetAfterTheCallbackAndTellsProxiesApart() {
        List<String> seen = new ArrayList<>();
        List<String> target = new ArrayList<>();
        @SuppressWarnings("unchecked")
        List<String> proxy = (List<String>) ProxyFactory.createProxy(List.class, target,
                (p, method, args) -> seen.add(method.getName() + ":" + target.size()));

        // The handler logs the target's size at call time: "add:0" shows it ran before add reached
        // the target, and "size:1" shows that the add then landed.
        proxy.add("reward");
        assertEquals(1, proxy.size());
        assertEquals("[add:0, size:1]", seen.toString());
        assertEquals("[reward]", target.toString());

        assertTrue(ProxyFactory.isProxy(proxy));
        assertFalse(ProxyFactory.isProxy(target));
        assertFalse(ProxyFactory.isProxy(null));
        // A JDK proxy built without the factory is not counted, nor is a plain object or null.
        Runnable other = (Runnable) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Runnable.class}, (p, m, a) -> null);
        assertFalse(ProxyFactory.isProxy(other));
    }
}
