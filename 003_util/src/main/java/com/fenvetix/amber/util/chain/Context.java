package com.fenvetix.amber.util.chain;

final class Context<T, E extends Throwable> implements Chain<T, E> {

	private Node<T, E> node;// current node
	private Handler<T, E> root;

	public Context(Node<T, E> node, Handler<T, E> root) {
		this.node = node;
		this.root = root;
	}

	/**
	 * Moves node forward before invoking the next command, so one Context walks the whole chain,
	 * and moves it back when that command returns, so each command sees its own node on exit.
	 * After the last node it calls root instead.
	 */
	public void exec(T args) throws E {
		if (node == null)
			return;
		Node<T, E> current = node;
		Node<T, E> next = node.next;
		if (next != Node.TAIL) {
			node = next;
			try {
				next.cmd.exec(args, this);
			} finally {
				node = current;
			}
		} else if (root != null) {
			root.handle(args);
		}
	}

	@Override
	public String toString() {
		return '#' + ((node == null) ? "$" : node.name);
	}
}
