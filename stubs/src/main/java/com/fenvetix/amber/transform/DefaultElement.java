/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform;

import com.fenvetix.amber.transform.api.Fields;
import com.fenvetix.amber.transform.api.TransformContext;
import com.fenvetix.amber.transform.util.DictionaryFilter;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of fixed-width UTF-8 fields, right-padded with spaces, and at most one sub-element
 * that takes the rest of the message from its factory.
 */
class DefaultElement implements Element, Encoder, Decoder, ElementFactoryAware, Fields {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final String name;
    private final List<String> definition;
    private ElementFactory factory;
    private DictionaryFilter filter;

    DefaultElement(String name, List<String> definition, ElementFactory factory) {
        this.name = name;
        this.definition = definition;
        this.factory = factory;
    }

    public String getName() {
        return name;
    }

    public void setElementFactory(ElementFactory factory) {
        this.factory = factory;
    }

    public void setTransformFilter(DictionaryFilter filter) {
        this.filter = filter;
    }

    public Object encode(Object in, TransformContext context) throws TransformException {
        Map<?, ?> map = (Map<?, ?>) in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String line : definition) {
            if (line.startsWith("@")) {
                byte[] sub = (byte[]) ((Encoder) sub(line)).encode(in, context);
                out.write(sub, 0, sub.length);
                continue;
            }
            String[] field = line.split("\\s+");
            int width = Integer.parseInt(field[1]);
            Object value = map.get(field[0]);
            byte[] bytes = (value == null ? "" : value.toString()).getBytes(UTF8);
            if (bytes.length > width) {
                throw new TransformException("field " + field[0] + " longer than " + width);
            }
            byte[] padded = Arrays.copyOf(bytes, width);
            Arrays.fill(padded, bytes.length, width, (byte) ' ');
            out.write(padded, 0, width);
        }
        return out.toByteArray();
    }

    /**
     * Decodes into the context's output, which the fields decoded so far are in when a
     * sub-element is asked for.
     */
    @SuppressWarnings("unchecked")
    public Object decode(Object in, TransformContext context) throws TransformException {
        byte[] bytes = (byte[]) in;
        if (context.getOutput() == null) {
            context.setOutput(new LinkedHashMap<String, Object>());
        }
        Map<String, Object> output = (Map<String, Object>) context.getOutput();
        TransformContext previous = TransformContext.get();
        TransformContext.set(context);
        try {
            int pos = 0;
            for (String line : definition) {
                if (line.startsWith("@")) {
                    ((Decoder) sub(line)).decode(Arrays.copyOfRange(bytes, pos, bytes.length), context);
                    pos = bytes.length;
                    continue;
                }
                String[] field = line.split("\\s+");
                int width = Integer.parseInt(field[1]);
                if (pos + width > bytes.length) {
                    throw new TransformException("message too short for field " + field[0]);
                }
                String value = new String(bytes, pos, width, UTF8).trim();
                pos += width;
                output.put(field[0], filter == null ? value : filter.filter(field[0], value));
            }
        } finally {
            TransformContext.set(previous);
        }
        return output;
    }

    private Element sub(String line) throws TransformException {
        Element element = factory.getElement(line.substring(1).trim());
        if (element == null) {
            throw new TransformException("no element: " + line);
        }
        return element;
    }
}
