/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform;

/**
 * A message layout built from a definition; elements are also Encoders and Decoders.
 */
public interface Element {

    String getName();
}
