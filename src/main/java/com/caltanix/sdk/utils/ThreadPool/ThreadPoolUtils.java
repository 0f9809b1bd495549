package com.caltanix.sdk.utils.ThreadPool;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's shared thread pools, one per type, made on first use.
 */
public class ThreadPoolUtils {
    public enum PoolType {
        /**
         * Short CPU-bound work: as many threads as processors (at least two).
         */
        Cpu(Math.max(2, Runtime.getRuntime().availableProcessors()));

        final int threads;

        PoolType(int threads) {
            this.threads = threads;
        }
    }

    private static final Map<PoolType, ExecutorService> pools = new EnumMap<>(PoolType.class);

    public static synchronized ExecutorService getPoolProxy(final PoolType type) {
        ExecutorService pool = pools.get(type);
        if (pool == null) {
            pool = Executors.newFixedThreadPool(type.threads, r -> {
                Thread thread = new Thread(r, "CGSDK-" + type.name());
                thread.setDaemon(true);
                return thread;
            });
            pools.put(type, pool);
        }
        return pool;
    }
}
