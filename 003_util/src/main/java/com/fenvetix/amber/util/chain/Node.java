/*
 * Linked-list cell pairing a command with its unique name; TAIL, which is null, marks the end.
 */
package com.fenvetix.amber.util.chain;

final class Node<T, E extends Throwable> {
	// sentinel node for empty
	final static Node<?, ?> TAIL = null;
	final String name;
	final Command<T, E> cmd;
	Node<T, E> next;

	public Node(String name, Command<T, E> command) {
		this.name = name;
		this.cmd = command;
	}

	@Override
	public String toString() {
		return "Node#" + name;
	}
}
