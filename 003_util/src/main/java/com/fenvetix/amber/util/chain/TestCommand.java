/*
 * Command that traces ENTER, passes control on, then traces EXIT, unwinding in reverse order
 * through nested calls. Any failure from before, the downstream commands or after is traced and
 * then thrown again.
 */
package com.fenvetix.amber.util.chain;

public class TestCommand<T, E extends Throwable> implements Command<T, E> {

	public final void exec(T args, Chain<T, E> ctx) throws E {
		try {
			before(args, ctx);
			ctx.exec(args);
			after(args, ctx);
		} catch (Throwable e) {
			error(args, e, ctx);
		}
	}

	protected void before(T args, Chain<T, E> ctx) throws E {
		trace("ENTER " + ctx);
	}

	protected void after(T args, Chain<T, E> ctx) throws E {
		trace("EXIT " + ctx);
	}

	@SuppressWarnings("unchecked")
	protected void error(T args, Throwable e, Chain<T, E> ctx) throws E {
		trace("EXIT " + ctx + ", error: " + e);
		// Error and RuntimeException are thrown again as they are; anything else goes through an
		// unchecked cast to E.
		if (e instanceof Error)
			throw (Error) e;
		if (e instanceof RuntimeException)
			throw (RuntimeException) e;
		throw (E) e;
	}

	protected void trace(String msg) {
		System.out.println(msg);
	}
}
