/*
 * Joins several class loaders behind one. A class the parent loader cannot find, and any resource,
 * is looked up in each added loader in turn, and the first hit is returned.
 */
package com.fenvetix.amber.util.internal;

import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class CombinedLoader extends ClassLoader {

    /**
     * A HashSet, so a loader added twice is kept once, and loaders are tried in no guaranteed
     * order, not necessarily the order they were added.
     */
    Set<ClassLoader> loaders = new HashSet<ClassLoader>();

    public void addLoader(final ClassLoader loader) {
        if (loader == null) {
            return;
        }

        loaders.add(loader);

    }

    /**
     * Classes from the bootstrap loader report a null loader, which the other overload ignores.
     */
    public void addLoader(final Class<?> clazz) {
        addLoader(clazz.getClassLoader());
    }

    @Override
    public Class<?> findClass(final String name) throws ClassNotFoundException {

        // A miss in one loader is swallowed; ClassNotFoundException is thrown only after every
        // loader has failed.
        for (final ClassLoader loader : loaders) {
            try {
                return loader.loadClass(name);
            } catch (final ClassNotFoundException cnfe) {}
        }

        throw new ClassNotFoundException(name);

    }

    @Override
    public URL getResource(final String name) {

        URL url;
        for (final ClassLoader loader : loaders) {
            url = loader.getResource(name);
            if (url != null) {
                return url;
            }
        }

        return null;
    }
}
