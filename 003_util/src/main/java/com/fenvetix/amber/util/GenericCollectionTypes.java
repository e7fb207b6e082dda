/*
 * Resolves the class of one generic type argument. Spring's ResolvableType walks to the nested
 * level and views the type as source. An unresolved type variable falls back to
 * GenericTypes.getRawType.
 */
package com.fenvetix.amber.util;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Map;

import org.springframework.core.ResolvableType;

/**
 * 集合、数组与Map的元素类型解析，由spring-core的ResolvableType完成。
 */
public abstract class GenericCollectionTypes {

	/**
	 * 取type（嵌套到nestingLevel层）作为source时第typeIndex个类型参数的类型，如List&lt;X&gt;的X、
	 * Map&lt;K, X&gt;下标1的X；类型变量按typeVariableMap解析；无法解析时返回null。
	 * 
	 * @param typeIndexesPerLevel
	 *            各层选用的类型参数下标，未给出时取最后一个
	 * @param currentLevel
	 *            type所在的层
	 */
	public static Class<?> extractType(Type type, Class<?> source, int typeIndex,
			Map<TypeVariable<?>, Type> typeVariableMap, Map<Integer, Integer> typeIndexesPerLevel,
			int nestingLevel, int currentLevel) {
		// A type variable present in the map is replaced by its mapped type before resolving.
		if (type instanceof TypeVariable && typeVariableMap != null && typeVariableMap.containsKey(type)) {
			type = typeVariableMap.get(type);
		}
		// The nesting depth is relative to currentLevel. For example, nestingLevel 2 at
		// currentLevel 1 gives getNested(2), one level in, while equal levels give getNested(1),
		// the type itself.
		ResolvableType generic = ResolvableType.forType(type)
				.getNested(nestingLevel - currentLevel + 1, typeIndexesPerLevel).as(source).getGeneric(typeIndex);
		Class<?> resolved = generic.resolve();
		// Only when Spring cannot resolve a type variable is the map consulted. A raw type that is
		// not a Class yields null.
		if (resolved == null && generic.getType() instanceof TypeVariable) {
			Type raw = GenericTypes.getRawType(generic.getType(), typeVariableMap);
			return raw instanceof Class ? (Class<?>) raw : null;
		}
		return resolved;
	}
}
