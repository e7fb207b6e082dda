package com.fenvetix.amber.util.ref;

/**
 * Reference with a {@link #finalizeReferent()} method.
 */
public interface FinalizableReference<T> {
    /**
     * Invoked after the garbage collector reclaims the referent.
     */
    void finalizeReferent();
}
