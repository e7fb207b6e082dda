/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.core.Context;

/**
 * One step that turns a payload into another.
 */
public interface Transform {

    boolean support(Object in);

    Object transform(Object in, Context context) throws AmberException;
}
