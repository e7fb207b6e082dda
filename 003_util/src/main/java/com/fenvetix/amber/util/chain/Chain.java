/*
 * Continuation handed to a command; exec passes args on to the rest of the chain.
 */
package com.fenvetix.amber.util.chain;

public interface Chain<T, E extends Throwable> {
	
	public void exec(T args) throws E;
}
