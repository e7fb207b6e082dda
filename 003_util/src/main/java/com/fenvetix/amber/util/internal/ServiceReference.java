/*
 * Handle whose getService fetches a service and whose release gives it back.
 */
package com.fenvetix.amber.util.internal;

public interface ServiceReference<T> {
    T getService();

    void release();
}
