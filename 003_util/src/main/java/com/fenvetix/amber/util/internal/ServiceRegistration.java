/*
 * Handle that fetches a registered service and can withdraw its registration.
 */
package com.fenvetix.amber.util.internal;

public interface ServiceRegistration<T> {
    T getService();

    void unregister();
}
