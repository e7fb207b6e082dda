package com.fenvetix.amber.util.ref;

import java.lang.ref.SoftReference;

/**
 * A soft reference with a {@link #finalizeReferent()} method, registered with
 * a {@link FinalizableReferenceQueue}. Without an explicit queue the shared
 * instance is used.
 */
public abstract class FinalizableSoftReference<T> extends
        SoftReference<T> implements FinalizableReference<T> {

    protected FinalizableSoftReference(T referent) {
        super(referent, FinalizableReferenceQueue.getInstance());
    }

    protected FinalizableSoftReference(T referent,
            FinalizableReferenceQueue queue) {
        // A null queue falls back to the shared instance instead of creating a reference that is
        // never enqueued.
        super(referent, queue == null ? FinalizableReferenceQueue.getInstance()
                : queue);
    }
}
