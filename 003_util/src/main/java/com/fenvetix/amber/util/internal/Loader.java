/*
 * Hides whether classes and services come from an OSGi framework or from plain Java; isOsgi tells
 * which. Bundles are passed as Object, so the interface itself names no OSGi type.
 */
package com.fenvetix.amber.util.internal;

import java.util.Collection;
import java.util.Dictionary;

public interface Loader {

    boolean isOsgi();

    Object getBundle(Class<?> clazz);

    Class<?> forName(String className, ClassLoader loader) throws ClassNotFoundException;

    ClassLoader getBundleClassLoader(Object bundle, ClassLoader parent);

    <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties);

    <S> ServiceReference<S> getServiceReference(Class<S> clazz);

    <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter);
}
