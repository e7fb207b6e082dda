/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A module: its beans by name and its resources, read through a class loader.
 */
public class Module {

    private final boolean dynamic;
    private final ClassLoader resources;
    private final Map<String, Object> beans = new LinkedHashMap<String, Object>();

    public Module(boolean dynamic, ClassLoader resources) {
        this.dynamic = dynamic;
        this.resources = resources;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public synchronized Object getBean(String name) {
        return beans.get(name);
    }

    public synchronized Object getBean(Class<?> type) {
        for (Object bean : beans.values()) {
            if (type.isInstance(bean)) {
                return bean;
            }
        }
        return null;
    }

    public synchronized Object registerBean(String name, Object bean) {
        beans.put(name, bean);
        return bean;
    }

    public InputStream getResourceStream(String path) {
        return resources.getResourceAsStream(path);
    }
}
