/*
 * Builds command chains out of TestCommand and runs them, printing the chain layout and each
 * command's ENTER and EXIT lines.
 */
package com.fenvetix.amber.util.chain;

import java.util.LinkedHashMap;
import java.util.Map;

public class Test {

	public static void main(String[] args) throws Throwable {
		test0();
		test1();
	}

	static void test1() throws Throwable {
		CommandChain<Object, Throwable> cc = new CommandChain<Object, Throwable>(
				new Handler<Object, Throwable>() {
					@Override
					public void handle(Object args) throws Throwable {
						System.out.println("exec root command, args: " + args);
					}
				});
		// LinkedHashMap keeps a to e in order, so the commands run a through e, then root prints
		// the args.
		Map<String, Command<Object, Throwable>> cmds = new LinkedHashMap<String, Command<Object, Throwable>>();
		cmds.put("a", new TestCommand<Object, Throwable>());
		cmds.put("b", new TestCommand<Object, Throwable>());
		cmds.put("c", new TestCommand<Object, Throwable>());
		cmds.put("d", new TestCommand<Object, Throwable>());
		cmds.put("e", new TestCommand<Object, Throwable>());
		cc.setCommands(cmds);
		System.out.println(cc);
		cc.exec("data");
	}

	static void test0() throws Throwable {
		// test add node
		Command<Object, Throwable> cmd = new TestCommand<Object, Throwable>();
		// With a null root, nothing runs after the last command calls on.
		CommandChain<Object, Throwable> chain = new CommandChain<Object, Throwable>(
				null);
		// One command instance serves under every name; TestCommand keeps no state, so sharing it
		// changes nothing.
		chain.append("A", cmd);
		chain.append("B", cmd);
		chain.append("C", cmd);
		chain.append("D", cmd);
		chain.append("E", cmd);
		System.out.println(chain);
		// Traced through the inserts, the last print shows 00->A0->A->AA->B->C->D->E0->E->EE.
		chain.append("AA", cmd, "A");
		System.out.println(chain);
		chain.prepend("A0", cmd, "A");
		System.out.println(chain);
		chain.prepend("E0", cmd, "E");
		chain.append("EE", cmd);
		chain.prepend("00", cmd);
		System.out.println(chain);
		chain.exec(null);
	}
}
