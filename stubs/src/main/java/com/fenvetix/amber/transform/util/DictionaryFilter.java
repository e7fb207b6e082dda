/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform.util;

/**
 * Maps a decoded field value, for example a code to its dictionary text.
 */
public interface DictionaryFilter {

    Object filter(String field, String value);
}
