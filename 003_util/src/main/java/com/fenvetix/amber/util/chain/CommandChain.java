/*
 * Keeps commands as a singly linked list of Node starting at start and ending at Node.TAIL, which
 * is null. Each public insert first rejects a null command, a null name or a name already in the
 * list, then links a new node at the end, at the front, or next to a named node. exec hands the
 * first command a fresh Context, which walks the rest of the list as each command calls on, and
 * runs root after the last one.
 */
package com.fenvetix.amber.util.chain;

import java.util.Map;

/**
 * The CommandChain to trigger command objects one by one. It looks like
 * a chain of responsibility, but the chain can stop unlimited downstream. 
 */
public final class CommandChain<T, E extends Throwable> implements Chain<T, E> {

	/**
	 * May be null; the walk then simply ends after the last command.
	 */
	private Handler<T, E> root;// triggered after all the commands done

	/**
	 * Null (Node.TAIL) means the chain is empty.
	 */
	private Node<T, E> start = null;// the start command

	public CommandChain(Handler<T, E> root) {
		this.root = root;
	}

	/**
	 * Commands are appended in the map's iteration order, so a LinkedHashMap keeps the given
	 * order; a name clash throws midway and leaves the earlier entries appended.
	 */
	public void setCommands(Map<String, Command<T, E>> commands) {
		for (Map.Entry<String, Command<T, E>> e : commands.entrySet()) {
			append(e.getKey(), e.getValue());
		}
	}

	/**
	 * Linear scan over all nodes, so each insert costs time proportional to the chain length.
	 */
	void check(Command<T, E> cmd, String name) {
		if (cmd == null)
			throw new IllegalArgumentException("command is null");
		if (name == null)
			throw new IllegalArgumentException("command's name is null");
		for (Node<T, E> n = start; n != Node.TAIL; n = n.next) {
			if (name.equals(n.name))
				throw new IllegalArgumentException("duplicated command: "
						+ name);
		}
	}

	/**
	 * Append a command as the last command.
	 */
	public void append(String name, Command<T, E> cmd) {
		check(cmd, name);
		appendNode(new Node<T, E>(name, cmd));
	}

	/**
	 * Walks to the last node; previous stays null only for an empty list, and then the new node
	 * becomes start.
	 */
	private void appendNode(Node<T, E> node) {
		Node<T, E> previous = null;
		Node<T, E> n = start;
		while (n != Node.TAIL) {
			previous = n;
			n = n.next;
		}
		if (previous == null) {
			node.next = n;
			start = node;
		} else {
			// Here previous.next is always TAIL, so the new node ends the list.
			Node<T, E> next = previous.next;
			previous.next = node;
			node.next = next;
		}
	}

	/**
	 * Append a command after the command {position}.
	 */
	public void append(String name, Command<T, E> cmd, String position) {
		check(cmd, name);
		appendNode(position, new Node<T, E>(name, cmd));
	}

	/**
	 * Inserts right after the named node; names are unique, so the first match is the only one,
	 * and an unknown position throws without changing the list.
	 */
	private void appendNode(String position, Node<T, E> node) {
		Node<T, E> found = null;
		for (Node<T, E> n = start; n != Node.TAIL; n = n.next) {
			if (position.equals(n.name)) {
				found = n;
				break;
			}
		}
		if (found != null) {
			Node<T, E> next = found.next;
			found.next = node;
			node.next = next;
		} else
			throw new IllegalArgumentException("no node found: " + position);
	}

	/**
	 * Prepend a command as the first command.
	 */
	public void prepend(String name, Command<T, E> cmd) {
		check(cmd, name);
		prependNode(new Node<T, E>(name, cmd));
	}

	private void prependNode(Node<T, E> node) {
		node.next = start;
		start = node;
	}

	/**
	 * Prepend a command before the command {position}.
	 */
	public void prepend(String name, Command<T, E> cmd, String position) {
		check(cmd, name);
		prependNode(position, new Node<T, E>(name, cmd));
	}

	/**
	 * previous is kept so the new node can be linked in front of found; when found is the first
	 * node, start is moved instead.
	 */
	private void prependNode(String position, Node<T, E> node) {
		Node<T, E> found = null;
		Node<T, E> previous = null;
		for (Node<T, E> n = start; n != Node.TAIL; n = n.next) {
			if (position.equals(n.name)) {
				found = n;
				break;
			}
			previous = n;
		}
		if (found != null) {
			if(previous != null)
				previous.next = node;
			else
				start = node;
			node.next = found;
		} else
			throw new IllegalArgumentException("no node found: " + position);
	}

	/**
	 * Clone this chain.
	 */
	@Override
	public CommandChain<T, E> clone() {
		// The copy shares root and the Command objects but has its own nodes, so inserting into
		// one chain leaves the other unchanged.
		CommandChain<T, E> copy = new CommandChain<T, E>(root);
		for (Node<T, E> n = start; n != Node.TAIL; n = n.next) {
			copy.appendNode(new Node<T, E>(n.name, n.cmd));
		}
		return copy;
	}

	@Override
	public void exec(T o) throws E {
		// An empty chain returns without calling root at all.
		if (start == Node.TAIL)
			return;
		// Each call gets its own Context, so separate runs do not share the position that Context
		// moves along.
		start.cmd.exec(o, new Context<T, E>(start, root));
	}

	/**
	 * Lists names up to but not including the node named tail; for A, B, C with tail "C" it gives
	 * "name(A->B)".
	 */
	public String toString(String name, String tail) {
		StringBuffer buffer = new StringBuffer(name).append("(");
		for (Node<T, E> n = start; n != Node.TAIL; n = n.next) {
			if (n.name.equals(tail))
				break;
			buffer.append(n.name).append("->");
		}
		// Trims the trailing "->" only when at least one name was added past "name(".
		if (buffer.length() > name.length() + 1) {
			buffer.setLength(buffer.length() - 2);
		}
		return buffer.append(")").toString();
	}

	@Override
	public String toString() {
		// A null tail never equals a name, so every node is listed.
		return toString(getClass().getSimpleName(), null);
	}
}
