/*
 * A single-method function computing a V from an A.
 */
package com.fenvetix.amber.util;

public interface Computable<A, V> {
	V compute(A arg);

}
