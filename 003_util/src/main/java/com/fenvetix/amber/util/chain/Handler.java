/*
 * Last action of a CommandChain, run once the final command calls on.
 */
package com.fenvetix.amber.util.chain;

public interface Handler<T, E extends Throwable> {

	public void handle(T args) throws E;
}
