/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform;

import java.io.InputStream;

/**
 * Opens element definitions by location; null when there is none.
 */
public interface SourceLoader {

    InputStream getInputStream(String location);
}
