/*
 * Evaluates and assigns expressions against a stack object; DEFAULT is JxELService.INSTANCE.
 */
package com.fenvetix.amber.util;

import java.util.Map;

/**
 * 表达式解析
 */
public interface Expression {
	Expression DEFAULT = JxELService.INSTANCE;
	<T> T getValue(String expression, Object stack, Map<String,Object> vars);
	void setValue(String expression, Object stack, Object newVal);
}
