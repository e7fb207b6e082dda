package com.fenvetix.amber.util.internal;

import java.net.URL;

import org.osgi.framework.Bundle;

/**
 * Creates class loaders that take classes and resources from a bundle, and from the parent
 * loader when the bundle has none.
 */
public class ClassLoaderFactory {

    public ClassLoader createClassLoader(final Bundle bundle, final ClassLoader parent) {
        return new ClassLoader(parent) {
            @Override
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                return bundle.loadClass(name);
            }

            @Override
            protected URL findResource(String name) {
                return bundle.getResource(name);
            }

            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                try {
                    return findClass(name);
                } catch (ClassNotFoundException e) {
                    return super.loadClass(name, resolve);
                }
            }
        };
    }
}
