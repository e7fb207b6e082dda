package com.fenvetix.amber.util.ref;

import java.lang.ref.WeakReference;

/**
 * A weak reference with a {@link #finalizeReferent()} method, registered with
 * a {@link FinalizableReferenceQueue}. Without an explicit queue the shared
 * instance is used.
 */
public abstract class FinalizableWeakReference<T> extends
        WeakReference<T> implements FinalizableReference<T> {

    protected FinalizableWeakReference(T referent) {
        super(referent, FinalizableReferenceQueue.getInstance());
    }

    protected FinalizableWeakReference(T referent,
            FinalizableReferenceQueue queue) {
        // A null queue falls back to the shared instance instead of creating a reference that is
        // never enqueued.
        super(referent, queue == null ? FinalizableReferenceQueue.getInstance()
                : queue);
    }
}
