/*
 * Turns generic declarations into plain types: getTypeVariableMap gathers the bindings of a
 * class's type variables, and getRawType resolves a variable through such a map, then strips type
 * arguments.
 */
package com.fenvetix.amber.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

import org.springframework.core.GenericTypeResolver;

/**
 * 泛型类型解析。
 */
public abstract class GenericTypes {

	/**
	 * 类及其父类、接口上声明的类型变量到实际类型的映射，由spring-core的GenericTypeResolver完成。
	 */
	@SuppressWarnings({ "deprecation", "unchecked", "rawtypes" })
	public static Map<TypeVariable<?>, Type> getTypeVariableMap(Class<?> clazz) {
		// The result is a new HashMap, so callers may change it without touching the map Spring
		// returned.
		return new HashMap<TypeVariable<?>, Type>((Map) GenericTypeResolver.getTypeVariableMap(clazz));
	}

	/**
	 * 类型变量按映射解析（映射中没有时取其上界），参数化类型取其原始类型。
	 */
	public static Type getRawType(Type genericType, Map<TypeVariable<?>, Type> typeVariableMap) {
		Type resolvedType = genericType;
		if (genericType instanceof TypeVariable) {
			Type mapped = typeVariableMap == null ? null : typeVariableMap.get(genericType);
			// An unbounded variable falls back to Object, and a bound such as List<String> is
			// parameterized, so it becomes List below. A mapped value is used as is, even when it
			// is itself a type variable.
			resolvedType = mapped != null ? mapped : ((TypeVariable<?>) genericType).getBounds()[0];
		}
		if (resolvedType instanceof ParameterizedType) {
			return ((ParameterizedType) resolvedType).getRawType();
		}
		return resolvedType;
	}
}
