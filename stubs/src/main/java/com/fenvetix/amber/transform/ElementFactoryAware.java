/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.transform;

/**
 * An element that takes its sub-elements from a factory.
 */
public interface ElementFactoryAware {

    void setElementFactory(ElementFactory factory);
}
