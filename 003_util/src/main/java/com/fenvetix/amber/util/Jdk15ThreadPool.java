/*
 * Wraps a ThreadPoolExecutor whose size, queue capacity, keep-alive, rejection handler and thread
 * name prefix are set as bean properties. The setters only take effect if they are called before
 * afterPropertiesSet, which builds the thread factory, the bounded queue and the executor in that
 * order. Calling exec before afterPropertiesSet has run hits a null executor. Each pool thread
 * reports uncaught exceptions back to this object, which logs them, and destroy starts an orderly
 * shutdown.
 */
package com.fenvetix.amber.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class Jdk15ThreadPool implements ThreadPool,
        Thread.UncaughtExceptionHandler, InitializingBean, DisposableBean {

    private static final Logger log = LoggerFactory
            .getLogger(Jdk15ThreadPool.class);

    /**
     * Default is eight threads per processor, so a 4-processor machine gets 32; the value is used
     * as both core and maximum size, so the pool stays fixed.
     */
    private int poolSize = Runtime.getRuntime().availableProcessors() * 8;
    /**
     * In seconds; since core equals maximum and core timeout is not enabled, no thread is ever
     * idle beyond the core count, so this has no visible effect.
     */
    private int keepAliveTime = 180;
    /**
     * Capacity of the bounded queue: once all threads are busy and 1024 tasks wait, the next task
     * goes to the rejection handler.
     */
    private int workQueueSize = 1024;
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;

    /**
     * CallerRunsPolicy runs a rejected task on the submitting thread, which slows producers
     * instead of dropping work; after shutdown it discards the task.
     */
    private RejectedExecutionHandler handler = new ThreadPoolExecutor.CallerRunsPolicy();
    private String name;

    public void exec(Runnable runable) {
        executor.execute(runable);
    }

    public void exec(Runnable runable, String name) {
        // The task is wrapped in ThreadRenamingRunnable together with the given name before it is
        // queued.
        executor.execute(new ThreadRenamingRunnable(runable, name));
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // init thread factory
        ThreadFactory threadFactory = null;
        // Without a configured name, threads are prefixed "defaultPool", e.g. "defaultPool::1".
        if (name == null) {
            threadFactory = new SimpleThreadFactory("defaultPool");
        } else {
            threadFactory = new SimpleThreadFactory(name);
        }
        // init queue
        workQueue = new ArrayBlockingQueue<Runnable>(workQueueSize, false);
        // init executor
        executor = new ThreadPoolExecutor(poolSize, poolSize, keepAliveTime,
                TimeUnit.SECONDS, workQueue, threadFactory, handler);
    }

    public int getPoolSize() {
        return poolSize;
    }

    /**
     * Despite the parameter name this sets both core and maximum size, and only before
     * afterPropertiesSet builds the executor.
     */
    public void setPoolSize(int corePoolSize) {
        this.poolSize = corePoolSize;
    }

    public int getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(int keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    /**
     * Returns null until afterPropertiesSet has created the queue.
     */
    public BlockingQueue<Runnable> getWorkQueue() {
        return workQueue;
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }

    public void setWorkQueueSize(int workQueueSize) {
        this.workQueueSize = workQueueSize;
    }

    public int getWorkQueueSize() {
        return workQueueSize;
    }

    public RejectedExecutionHandler getHandler() {
        return handler;
    }

    public void setHandler(RejectedExecutionHandler handler) {
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Numbers threads from 1 under the pool's prefix and gives every thread the same settings
     * whatever thread creates it.
     */
    private final class SimpleThreadFactory implements ThreadFactory {
        final ThreadGroup group;
        final AtomicInteger threadNumber = new AtomicInteger(1);
        final String namePrefix;

        SimpleThreadFactory(String name) {
            SecurityManager s = System.getSecurityManager();
            // With a security manager present its thread group is used; otherwise the group of the
            // thread that builds the factory.
            group = (s != null) ? s.getThreadGroup() : Thread.currentThread()
                    .getThreadGroup();
            namePrefix = name + "::";
        }

        public Thread newThread(Runnable r) {
            // A stack size of 0 leaves the stack size to the JVM default.
            Thread t = new Thread(group, r, namePrefix
                    + threadNumber.getAndIncrement(), 0);
            // Daemon flag and priority would otherwise be inherited from the creating thread, so
            // they are reset to non-daemon and normal priority.
            if (t.isDaemon())
                t.setDaemon(false);
            if (t.getPriority() != Thread.NORM_PRIORITY)
                t.setPriority(Thread.NORM_PRIORITY);
            // A task submitted via execute that throws ends in uncaughtException below.
            t.setUncaughtExceptionHandler(Jdk15ThreadPool.this);
            return t;
        }
    }

    /**
     * Only logs; the executor replaces the dead worker on its own.
     */
    public void uncaughtException(Thread thread, Throwable throwable) {
        log.error("Uncaught Exception in thread " + thread.getName(), throwable);
    }

    @Override
    public void destroy() throws Exception {
        // The null check lets destroy run even if afterPropertiesSet never did; shutdown lets
        // queued tasks finish but does not wait for them.
        if (executor != null) {
            executor.shutdown();
        }
    }
}
