package com.fenvetix.amber.util.ref;

import java.lang.ref.PhantomReference;

/**
 * A phantom reference with a {@link #finalizeReferent()} method, registered
 * with a {@link FinalizableReferenceQueue}. Without an explicit queue the
 * shared instance is used.
 */
public abstract class FinalizablePhantomReference<T> extends
        PhantomReference<T> implements FinalizableReference<T> {

    protected FinalizablePhantomReference(T referent) {
        super(referent, FinalizableReferenceQueue.getInstance());
    }

    protected FinalizablePhantomReference(T referent,
            FinalizableReferenceQueue queue) {
        // A null queue falls back to the shared instance; a phantom reference with no queue could
        // never be acted on.
        super(referent, queue == null ? FinalizableReferenceQueue.getInstance()
                : queue);
    }
}
