/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds elements from definitions that its source loader opens by the element's name. A
 * definition has a line per field, "name width" (a fixed width in bytes), or "@location" for a
 * sub-element that takes the rest of the message; '#' starts a comment.
 */
public class DefaultElementFactory implements ElementFactory {

    private SourceLoader sourceLoader;
    private final Map<String, Element> elements = new ConcurrentHashMap<String, Element>();

    public void setSourceLoader(SourceLoader sourceLoader) {
        this.sourceLoader = sourceLoader;
        elements.clear();
    }

    /**
     * @return null when the source loader has no definition of that name
     */
    public Element getElement(String name) {
        Element element = elements.get(name);
        if (element == null) {
            InputStream in = sourceLoader.getInputStream(name);
            if (in == null) {
                return null;
            }
            element = new DefaultElement(name, read(in), this);
            elements.put(name, element);
        }
        return element;
    }

    private static List<String> read(InputStream in) {
        List<String> lines = new ArrayList<String>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            for (String line; (line = reader.readLine()) != null;) {
                line = line.trim();
                if (line.length() > 0 && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read element definition", e);
        }
        return lines;
    }
}
