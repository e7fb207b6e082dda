/*
 * Provides class loading and a service registry for when no OSGi framework runs. Each registration
 * appends a {class, service} pair to one shared list and its unregister removes that pair again.
 * Lookups scan the list in order.
 */
package com.fenvetix.amber.util.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The loader outside OSGi: classes come from the given class loader, and services are kept in
 * memory in the order they were registered. Filters are not evaluated here, so
 * getServiceReferences gives every service registered under the class.
 */
public class StdLoader implements Loader {

    /**
     * Copy-on-write, so a lookup iterates a snapshot while other threads register or unregister.
     */
    private final List<Object[]> services = new CopyOnWriteArrayList<Object[]>();

    @Override
    public boolean isOsgi() {
        return false;
    }

    @Override
    public Object getBundle(Class<?> clazz) {
        return null;
    }

    @Override
    public Class<?> forName(String className, ClassLoader loader) throws ClassNotFoundException {
        // A null loader falls back to the thread's context class loader, then to this class's own
        // loader.
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = StdLoader.class.getClassLoader();
        }
        // Passing true runs the class's static initializers on load.
        return Class.forName(className, true, loader);
    }

    @Override
    public ClassLoader getBundleClassLoader(Object bundle, ClassLoader parent) {
        return parent;
    }

    @Override
    public <S> ServiceRegistration<S> registerService(final Class<S> clazz, final S service,
            Dictionary<String, ?> properties) {
        // Each registration gets a new array, and list removal compares arrays by identity.
        // Registering one service twice therefore gives two entries, and each unregister drops
        // only its own.
        final Object[] entry = new Object[] { clazz, service };
        services.add(entry);
        return new ServiceRegistration<S>() {
            @Override
            public S getService() {
                return service;
            }

            @Override
            public void unregister() {
                services.remove(entry);
            }
        };
    }

    @Override
    public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
        Collection<ServiceReference<S>> refs = getServiceReferences(clazz, null);
        // The earliest registration still present wins, and the result is null when there is none.
        return refs.isEmpty() ? null : refs.iterator().next();
    }

    @Override
    public <S> Collection<ServiceReference<S>> getServiceReferences(final Class<S> clazz, String filter) {
        Collection<ServiceReference<S>> refs = new ArrayList<ServiceReference<S>>();
        for (final Object[] entry : services) {
            // The class must match by identity, so a service registered under an interface is not
            // found through its implementation class or through a supertype.
            if (entry[0] == clazz) {
                refs.add(new ServiceReference<S>() {
                    @Override
                    public S getService() {
                        return clazz.cast(entry[1]);
                    }

                    @Override
                    public void release() {
                    }
                });
            }
        }
        return refs;
    }
}
