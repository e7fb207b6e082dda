/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform.api;

import com.fenvetix.amber.transform.util.DictionaryFilter;

/**
 * An element whose decoded field values pass a filter.
 */
public interface Fields {

    void setTransformFilter(DictionaryFilter filter);
}
