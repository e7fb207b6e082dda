/*
 * Contract for handing Runnable tasks off to run, optionally with a name passed alongside.
 */
package com.fenvetix.amber.util;

public interface ThreadPool {

    public void exec(Runnable runable);

    public void exec(Runnable runable, String name);
}
