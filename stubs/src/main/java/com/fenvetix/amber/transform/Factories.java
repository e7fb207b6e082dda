/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Element factories by URI ("scheme:location"); every scheme is served by a
 * DefaultElementFactory.
 */
public final class Factories {

    private static final Map<String, ElementFactory> SHARED = new ConcurrentHashMap<String, ElementFactory>();

    private Factories() {
    }

    /**
     * @param shared
     *            true gives the one factory kept for the URI's scheme, false a new one
     */
    public static ElementFactory getFactoryByURI(String uri, boolean shared) {
        if (!shared) {
            return new DefaultElementFactory();
        }
        String scheme = uri.substring(0, Math.max(uri.indexOf(':'), 0));
        ElementFactory factory = SHARED.get(scheme);
        if (factory == null) {
            factory = new DefaultElementFactory();
            SHARED.put(scheme, factory);
        }
        return factory;
    }

    /**
     * The location after the scheme; a name without a scheme is its own location.
     */
    public static String getSuffix(String uri) {
        return uri.substring(uri.indexOf(':') + 1);
    }
}
