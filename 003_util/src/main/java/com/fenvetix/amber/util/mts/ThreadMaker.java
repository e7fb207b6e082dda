/*
 * Thread factory whose numbers come from one atomic counter, so concurrent calls never repeat a
 * number.
 */
package com.fenvetix.amber.util.mts;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads prefix + number, numbered from 1.
 */
public class ThreadMaker implements ThreadFactory {

    /**
     * Changing the prefix does not reset the count: after ThreadMaker-1, setting io- gives io-2.
     */
    private final AtomicInteger threadCount = new AtomicInteger();

    private volatile String threadNamePrefix = "ThreadMaker-";

    public void setThreadNamePrefix(String threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, threadNamePrefix + threadCount.incrementAndGet());
    }
}
