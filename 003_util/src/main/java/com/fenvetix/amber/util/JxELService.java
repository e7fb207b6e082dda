/*
 * Reads and writes values along a dot-separated path. walk steps through Map keys or bean getters,
 * getValue walks from stack and then from vars, and setValue walks to the parent of the last
 * segment and stores there.
 */
package com.fenvetix.amber.util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;

import org.springframework.beans.BeanUtils;

/**
 * 点分路径表达式：逐级经由Map的键或Bean的属性取值与赋值，如 a.b、values.d。
 */
public class JxELService implements Expression {

	public static final JxELService INSTANCE = new JxELService();

	/**
	 * 先在stack上求值，stack上没有值时再在vars上求值；路径中途为null时结果为null。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T getValue(String expression, Object stack, Map<String, Object> vars) {
		String[] steps = Strings.delimitedListToStringArray(expression, ".");
		Object value = walk(stack, steps, steps.length);
		// A null from stack, whether the value is missing or stored as null, sends the lookup to
		// vars.
		if (value == null && vars != null) {
			value = walk(vars, steps, steps.length);
		}
		return (T) value;
	}

	/**
	 * 写入路径的最后一级。
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setValue(String expression, Object stack, Object newVal) {
		String[] steps = Strings.delimitedListToStringArray(expression, ".");
		// Stops one step short: values.e reaches the values map, and a one-segment path such as
		// name gives count 0, so the target is stack itself.
		Object target = walk(stack, steps, steps.length - 1);
		String last = steps[steps.length - 1];
		if (target instanceof Map) {
			((Map<String, Object>) target).put(last, newVal);
			return;
		}
		PropertyDescriptor pd = target == null ? null : BeanUtils.getPropertyDescriptor(target.getClass(), last);
		if (pd == null || pd.getWriteMethod() == null) {
			throw new IllegalArgumentException("Cannot write [" + expression + "] on " + stack);
		}
		invoke(pd.getWriteMethod(), target, newVal);
	}

	/**
	 * A step without a matching key or readable property yields null rather than an error, and the
	 * loop ends at the first null.
	 */
	private Object walk(Object obj, String[] steps, int count) {
		for (int i = 0; i < count && obj != null; i++) {
			if (obj instanceof Map) {
				obj = ((Map<?, ?>) obj).get(steps[i]);
			} else {
				PropertyDescriptor pd = BeanUtils.getPropertyDescriptor(obj.getClass(), steps[i]);
				obj = (pd == null || pd.getReadMethod() == null) ? null : invoke(pd.getReadMethod(), obj);
			}
		}
		return obj;
	}

	private Object invoke(Method method, Object target, Object... args) {
		Reflections.makeAccessible(method);
		try {
			return method.invoke(target, args);
		} catch (Exception e) {
			// Spring rethrows the failure unchecked, as the target's own RuntimeException or Error
			// where the invoked method threw one.
			Reflections.handleReflectionException(e);
			return null;
		}
	}
}
