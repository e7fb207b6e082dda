/*
 * Each instance starts its own daemon thread, which blocks on remove and hands each enqueued
 * reference to cleanUp. The shared instance is created, and its thread started, when the class
 * loads.
 */
package com.fenvetix.amber.util.ref;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reference queue whose daemon thread calls {@link FinalizableReference#finalizeReferent()}
 * on each reference the collector enqueues.
 */
public class FinalizableReferenceQueue extends ReferenceQueue<Object> {

    private static final Logger log = LoggerFactory.getLogger(FinalizableReferenceQueue.class);

    private static final FinalizableReferenceQueue INSTANCE = new FinalizableReferenceQueue();

    public static FinalizableReferenceQueue getInstance() {
        return INSTANCE;
    }

    public FinalizableReferenceQueue() {
        Thread thread = new Thread(FinalizableReferenceQueue.class.getSimpleName()) {
            @Override
            public void run() {
                while (true) {
                    try {
                        cleanUp(remove());
                    } catch (InterruptedException e) {
                        // keeps waiting; the daemon thread ends with the JVM
                    }
                }
            }
        };
        // Daemon, so the endless loop never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Catching Throwable keeps the loop alive when a cleanup fails. A reference that is not a
     * FinalizableReference fails its cast here and is logged.
     */
    private void cleanUp(Reference<?> reference) {
        try {
            ((FinalizableReference<?>) reference).finalizeReferent();
        } catch (Throwable t) {
            log.error("Error cleaning up after reference.", t);
        }
    }
}
