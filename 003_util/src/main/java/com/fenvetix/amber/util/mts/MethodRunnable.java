/*
 * Runs one method taking no arguments on a fixed target as a Runnable, invoking it reflectively on
 * each run and discarding its return value.
 */
package com.fenvetix.amber.util.mts;

import com.fenvetix.amber.util.Reflections;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

public class MethodRunnable implements Runnable {

    private final Object target;

    private final Method method;

    public MethodRunnable(Object target, Method method) {
        this.target = target;
        this.method = method;
        Reflections.makeAccessible(method);
    }

    public MethodRunnable(Object target, String methodName) throws NoSuchMethodException {
        this.target = target;
        // getMethod finds only public methods with no parameters, inherited ones included;
        // otherwise it throws NoSuchMethodException.
        this.method = target.getClass().getMethod(methodName);
        Reflections.makeAccessible(method);
    }
    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    @Override
    public void run() {
        try {
            method.invoke(target);
        } catch (InvocationTargetException ex) {
            // The exception thrown by the method itself is unwrapped from
            // InvocationTargetException before being passed on.
            Reflections.rethrowRuntimeException(ex.getTargetException());
        } catch (IllegalAccessException ex) {
            // IllegalAccessException is checked, so it is wrapped to fit Runnable.run.
            throw new UndeclaredThrowableException(ex);
        }
    }
}
