/*
 * A chain step that gets args and the chain, and continues only by calling chain.exec.
 */
package com.fenvetix.amber.util.chain;

public interface Command<T, E extends Throwable> {

	public void exec(T args, Chain<T, E> chain) throws E;
}
