package com.fenvetix.amber.util.pojo;

import com.fenvetix.amber.util.Annotations;
import com.fenvetix.amber.util.Assert;
import com.fenvetix.amber.util.Classes;
import com.fenvetix.amber.util.GenericCollectionTypes;
import com.fenvetix.amber.util.GenericTypes;
import com.fenvetix.amber.util.ref.ReferenceMap;
import com.fenvetix.amber.util.ref.ReferenceType;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class that encapsulates the specification of a method parameter, i.e.
 * a {@link Method} or {@link Constructor} plus a parameter index and a nested
 * type index for a declared generic type. Useful as a specification object to
 * pass along.
 * 
 * <p>
 * In addition, Argument caches the arguments created per method or constructor.
 */
public class Argument implements UnitType {

	// Static factory methods

	/**
	 * Create the Arguments for the given method or constructor. For a method,
	 * index 0 describes the return type and the parameters follow.
	 * 
	 * @param methodOrConstructor
	 *            the Method or Constructor to specify
	 * @return the corresponding method parameter specification objects
	 */
	public static Argument[] forMethodOrConstructor(Object methodOrConstructor) {
		// Hits return the cached array itself, so every caller for the same member shares one set
		// of Argument instances and their mutable nesting state.
		Argument[] params = methodParameterCache
				.get(methodOrConstructor);
		if (params != null) {
			return params;
		}
		if (methodOrConstructor instanceof Method) {
			Method theMethod = (Method) methodOrConstructor;
			if (params == null) {
				// Methods get one slot more than their parameter count, because slot 0 describes
				// the return type. For example, two parameters give an array of length 3.
				params = new Argument[theMethod
						.getParameterTypes().length + 1];
				methodParameterCache.put(theMethod, params);
			}
			for (int i = 0; i < params.length; i++) {
				// Slot i maps to parameter index i - 1, so slot 0 gets index -1, which means the
				// return type.
				params[i] = new Argument(theMethod, i - 1);
			}
			return params;
		}
		if (methodOrConstructor instanceof Constructor) {
			Constructor<?> theConstructor = (Constructor<?>) methodOrConstructor;
			if (params == null) {
				// Constructors have no return slot, so slot i is parameter i.
				params = new Argument[theConstructor
						.getParameterTypes().length];
				methodParameterCache.put(theConstructor, params);
			}
			for (int i = 0; i < params.length; i++) {
				params[i] = new Argument(theConstructor, i);
			}
			return params;
		}
		throw new IllegalArgumentException("Given object ["
				+ methodOrConstructor
				+ "] is neither a Method nor a Constructor");
	}

	/**
	 * Factory method for resolving a argument type against the given class.
	 * Updates the argument's type and type variable map.
	 * 
	 * @param methodParam
	 *            the method parameter specification
	 * @param clazz
	 *            the containing class (must not be <code>null</code>)
	 * @return the resolved parameter type
	 */
	static Class<?> resolveParameterType(
			Argument methodParam, Class<?> clazz) {
		// This mutates methodParam: its type and typeVariableMap are replaced with the values
		// resolved against clazz, and its type flags and component type follow the new type.
		Type genericType = methodParam.getGenericType();
		Assert.notNull(clazz, "Class must not be null");
		Map<TypeVariable<?>, Type> typeVariableMap = GenericTypes
				.getTypeVariableMap(clazz);
		Type rawType = GenericTypes.getRawType(genericType, typeVariableMap);
		// If the resolved type is not a plain Class, the previously declared type is kept.
		Class<?> result = rawType instanceof Class ? (Class<?>) rawType
				: methodParam.getType();
		// The stored type goes through resolvePrimitiveIfNecessary, while the returned result does
		// not.
		methodParam.type = Classes.resolvePrimitiveIfNecessary(result);
		methodParam.typeVariableMap = typeVariableMap;
		methodParam.typeMeta = 0;
		methodParam.componentType = null;
		methodParam.componentPojo = null;
		methodParam.setMetas(methodParam.getAnnotations());
		return result;
	}

	/**
	 * Get collection parameter type if methodParam has a collection type, the
	 * first parameter type otherwise. Strips Collection type, if any, so that
	 * the element type will be returned.
	 */
	public static Class<?> getCollectionParameterType(Argument param) {
		return getGenericParameterType(param, Collection.class, 0);
	}

	/**
	 * Get map key parameter type if methodParam has a map type, null otherwise.
	 */
	public static Class<?> getMapKeyParameterType(Argument param) {
		return getGenericParameterType(param, Map.class, 0);
	}

	/**
	 * Get map value parameter type if methodParam has a map type, null
	 * otherwise.
	 */
	public static Class<?> getMapValueParameterType(Argument param) {
		return getGenericParameterType(param, Map.class, 1);
	}

	private static Class<?> getGenericParameterType(Argument param,
			Class<?> source, int typeIndex) {
		// Extraction uses the current nesting level and per-level indexes, so the result changes
		// after increaseNestingLevel or decreaseNestingLevel.
		return GenericCollectionTypes.extractType(param.getGenericType(), source,
				typeIndex, param.typeVariableMap, param.typeIndexesPerLevel,
				param.getNestingLevel(), 1);
	}

	/**
	 * Keys and values are both held with ReferenceType.WEAK, so an entry may be dropped and
	 * rebuilt between calls.
	 */
	static private Map<Object, Argument[]> methodParameterCache = new ReferenceMap<Object, Argument[]>(
			ReferenceType.WEAK, ReferenceType.WEAK);
	private final Method method;
	private final Constructor<?> constructor;
	private final String name;
	private Class<?> type;
	private final int index;
	private int nestingLevel = 1;
	private Type genericType;
	private Map<Class<?>, Annotation> annotations;
	private Class<?> componentType;
	private Boolean componentPojo;
	private Map<Integer, Integer> typeIndexesPerLevel;
	private Map<TypeVariable<?>, Type> typeVariableMap;
	/**
	 * 0 means not yet computed; see hashCode.
	 */
	private int hash = 0;

	private String fmt, def, alias;
	/**
	 * Bits are ORed, so several can be set at once. For example, a type assignable to both List
	 * and Map gets 2 | 8 = 10.
	 */
	private int typeMeta; // 1:primitive 2:list 4:array 8:map 16:pojo

	/**
	 * Create a new Argument for the given method.
	 * 
	 * @param method
	 *            the Method to specify a parameter for
	 * @param parameterIndex
	 *            the index of the parameter
	 */
	Argument(Method method, int parameterIndex) {
		this(method, parameterIndex, 1);
	}

	/**
	 * Create a new Argument for the given method.
	 * 
	 * @param method
	 *            the Method to specify a parameter for
	 * @param parameterIndex
	 *            the index of the parameter
	 * @param nestingLevel
	 *            the nesting level of the target type
	 */
	Argument(Method method, int parameterIndex, int nestingLevel) {
		Assert.notNull(method, "Method must not be null");
		// The name is synthetic; the return type gets "param#-1".
		this.name = "param#" + parameterIndex;
		this.constructor = null;
		this.method = method;
		this.index = parameterIndex;
		// A negative index selects the return type instead of a parameter.
		if (parameterIndex < 0) {
			this.type = Classes.resolvePrimitiveIfNecessary(method
					.getReturnType());
		} else {
			this.type = Classes.resolvePrimitiveIfNecessary(method
					.getParameterTypes()[parameterIndex]);
		}
		this.nestingLevel = nestingLevel;
		// setMetas reads getType(), so it must run after type is assigned.
		this.setMetas(this.getAnnotations());
	}

	/**
	 * Create a new Argument for the given constructor.
	 * 
	 * @param constructor
	 *            the Constructor to specify a parameter for
	 * @param parameterIndex
	 *            the index of the parameter
	 */
	Argument(Constructor<?> constructor, int parameterIndex) {
		this(constructor, parameterIndex, 1);
	}

	/**
	 * Create a new Argument for the given constructor.
	 * 
	 * @param constructor
	 *            the Constructor to specify a parameter for
	 * @param parameterIndex
	 *            the index of the parameter
	 * @param nestingLevel
	 *            the nesting level of the target type
	 */
	Argument(Constructor<?> constructor, int parameterIndex,
			int nestingLevel) {
		Assert.notNull(constructor, "Constructor must not be null");
		this.name = "arg#" + parameterIndex;
		this.constructor = constructor;
		this.method = null;
		this.index = parameterIndex;
		this.type = Classes
				.resolvePrimitiveIfNecessary(this.constructor.getParameterTypes()[parameterIndex]);
		this.nestingLevel = nestingLevel;
		this.setMetas(this.getAnnotations());
	}

	/**
	 * Copy constructor. Creates a new instance of the Argument class based on
	 * the supplied Argument object.
	 * 
	 * @param original
	 *            the original Method parameter specification
	 */
	public Argument(Argument original) {
		Assert.notNull(original, "Original must not be null");
		this.name = original.name;
		this.method = original.method;
		this.constructor = original.constructor;
		this.index = original.index;
		this.type = original.type;
		this.nestingLevel = original.nestingLevel;
		this.genericType = original.genericType;
		this.componentType = original.componentType;
		this.typeIndexesPerLevel = original.typeIndexesPerLevel;
		this.typeVariableMap = original.typeVariableMap;
		this.hash = original.hash;
		// The annotations and typeIndexesPerLevel maps are shared with the original, so per-level
		// index changes on one are seen by the other. componentPojo is not copied and is
		// recomputed lazily.
		this.setMetas(original.annotations);
	}

	// annotation
	void setMetas(Map<Class<?>, Annotation> annotations) {
		this.annotations = annotations;
		this.alias = getValue(this.annotations.get(Name.class));
		this.def = getValue(this.annotations.get(Default.class));
		this.fmt = getValue(this.annotations.get(Format.class));

		// typeMeta
		if (this.getType().isPrimitive())
			this.typeMeta |= 1;
		if (List.class.isAssignableFrom(this.getType()))
			this.typeMeta |= 2;
		if (this.getType().isArray())
			this.typeMeta |= 4;
		if (Map.class.isAssignableFrom(this.getType()))
			this.typeMeta |= 8;
		// This checks @Pojo on the declared type itself; container elements are covered by
		// isComponentPojo.
		if (this.getType().getAnnotation(Pojo.class) != null)
			this.typeMeta |= 16;
	}

	/**
	 * Name, Default and Format all declare a String value(). Blank or absent values become null,
	 * and others are trimmed.
	 */
	private static <T extends Annotation> String getValue(Annotation ann) {
		if (ann == null)
			return null;
		String value = (String) Annotations.getValue(ann);
		if (value == null)
			return null;
		if (value.trim().length() == 0)
			return null;
		return value.trim();
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public final boolean isPrimitive() {
		return ((typeMeta & 1) == 1);
	}

	@Override
	public final boolean isList() {
		return ((typeMeta & 2) == 2);
	}

	@Override
	public final boolean isArray() {
		return ((typeMeta & 4) == 4);
	}

	@Override
	public final boolean isMap() {
		return ((typeMeta & 8) == 8);
	}

	@Override
	public final boolean isPojo() {
		return ((typeMeta & 16) == 16);
	}

	/**
	 * Return the trimmed value of the {@link Default} annotation, or
	 * <code>null</code> if absent or blank.
	 */
	@Override
	public final String getDefault() {
		return def;
	}

	@Override
	public final String getAlias() {
		return alias;
	}

	/**
	 * Return the trimmed value of the {@link Format} annotation, or
	 * <code>null</code> if absent or blank.
	 */
	@Override
	public final String getFormat() {
		return fmt;
	}

	@Override
	public final Class<?> getType() {
		return this.type;
	}

	@Override
	public boolean isComponentPojo() {
		// A null Boolean means not yet computed. Non-container types have no component type, so
		// the result is false.
		if (componentPojo == null) {
			componentPojo = Pojos.isPojo(getComponentType());
		}
		return componentPojo;
	}

	@Override
	public final Class<?> getComponentType() {
		// void.class marks "no component type", so that case is computed once rather than on every
		// call.
		if (this.componentType == null) {
			Class<?> declaredType = getType();
			// Map is checked before Collection, and the map's value type is used. An unresolvable
			// generic falls back to Object.
			if (Map.class.isAssignableFrom(declaredType)) {
				componentType = getMapValueParameterType(this);
				if (componentType == null) {
					componentType = Object.class;
				}
			} else if (Collection.class.isAssignableFrom(declaredType)) {
				componentType = getCollectionParameterType(this);
				if (componentType == null) {
					componentType = Object.class;
				}
			} else if (declaredType.isArray()) {
				componentType = declaredType.getComponentType();
			} else {
				componentType = void.class;
			}
		}
		return (componentType == void.class ? null : componentType);
	}

	/**
	 * Return the wrapped Member, containing the metadata for the method or
	 * constructor.
	 * 
	 * @return the Method or Constructor as Member
	 */
	public Member getMember() {
		// Exactly one of method and constructor is non-null.
		return (method != null ? method : constructor);
	}

	/**
	 * Return the class declaring the wrapped method or constructor.
	 */
	@Override
	public Class<?> getDeclaringClass() {
		return getMember().getDeclaringClass();
	}

	/**
	 * Return the index of the method parameter, or -1 in case of the return
	 * type.
	 */
	public int getIndex() {
		return this.index;
	}

	/**
	 * Return the generic type of the method/constructor parameter, or of the
	 * method return type for a negative index. Lazily resolved.
	 */
	@Override
	public Type getGenericType() {
		// A constructor with a negative index leaves genericType null, so this branch runs on
		// every call.
		if (this.genericType == null) {
			if (this.index < 0) {
				this.genericType = this.method != null ? this.method
						.getGenericReturnType() : null;
			} else {
				this.genericType = this.method != null ? this.method
						.getGenericParameterTypes()[this.index]
						: this.constructor.getGenericParameterTypes()[this.index];
			}
		}
		return this.genericType;
	}

	/**
	 * Return the method/constructor annotations.
	 */
	public java.lang.annotation.Annotation[] getMethodAnnotations() {
		return (method != null ? method.getAnnotations() : constructor
				.getAnnotations());
	}

	/**
	 * Return the method/constructor annotation of the given type, if available.
	 * 
	 * @param annotationType
	 *            the annotation type to look for
	 * @return the annotation object, or <code>null</code> if not found
	 */
	public <T extends java.lang.annotation.Annotation> T getMethodAnnotation(
			Class<T> annotationType) {
		return method != null ? method.getAnnotation(annotationType)
				: constructor.getAnnotation(annotationType);
	}

	/**
	 * Return the parameter annotations.
	 */
	@Override
	public Map<Class<?>, Annotation> getAnnotations() {
		if (null == this.annotations) {
			Annotation[][] annotationArray = null;

			if (this.method != null) {
				annotationArray = this.method.getParameterAnnotations();
			} else {
				annotationArray = this.constructor.getParameterAnnotations();
			}

			// The return type (index -1) takes the method's annotations, so @Name on the method
			// names the return value.
			if (this.index >= annotationArray.length) {
				this.annotations = Collections.emptyMap();
			} else {
				Annotation[] paramAnnotations = this.index < 0 ? this.method.getAnnotations()
						: annotationArray[this.index];
				// Insertion order follows declaration order.
				this.annotations = new LinkedHashMap<Class<?>, Annotation>(3);
				for (Annotation annotation : paramAnnotations) {
					this.annotations.put(annotation.annotationType(),
							annotation);
				}
			}
		}

		return annotations;
	}

	/**
	 * Return the Java-5 annotation of the given type, if available.
	 * 
	 * @param annotationType
	 *            the annotation type to look for
	 * @return the annotation object, or <code>null</code> if not found
	 */
	@Override
	public <T extends Annotation> T getAnnotation(Class<T> annotationType) {
		// For the return type, method-level annotations are consulted directly.
		if (this.index < 0) {
			return getMethodAnnotation(annotationType);
		}
		return (T) getAnnotations().get(annotationType);
	}

	/**
	 * Increase this parameter's nesting level.
	 * 
	 * @see #getNestingLevel()
	 */
	public void increaseNestingLevel() {
		this.nestingLevel++;
	}

	/**
	 * Decrease this parameter's nesting level.
	 * 
	 * @see #getNestingLevel()
	 */
	public void decreaseNestingLevel() {
		// The index for the level being left is removed, so re-entering that level starts with no
		// stale index.
		getTypeIndexesPerLevel().remove(this.nestingLevel);
		this.nestingLevel--;
	}

	/**
	 * Return the nesting level of the target type (typically 1; e.g. in case of
	 * List<List<String>>, level 2 would resolve to String).
	 */
	public int getNestingLevel() {
		return this.nestingLevel;
	}

	/**
	 * Set the type index for the current nesting level.
	 * 
	 * @param typeIndex
	 *            the corresponding type index
	 * @see #getNestingLevel()
	 */
	public void setTypeIndexForCurrentLevel(int typeIndex) {
		getTypeIndexesPerLevel().put(this.nestingLevel, typeIndex);
	}

	/**
	 * Return the type index for the current nesting level.
	 * 
	 * @return the corresponding type index, or <code>null</code> if none
	 * @see #getNestingLevel()
	 */
	public Integer getTypeIndexForCurrentLevel() {
		return getTypeIndexForLevel(this.nestingLevel);
	}

	/**
	 * Return the type index for the specified nesting level.
	 * 
	 * @param nestingLevel
	 *            the nesting level to check
	 * @return the corresponding type index, or <code>null</code> if none
	 */
	public Integer getTypeIndexForLevel(int nestingLevel) {
		return getTypeIndexesPerLevel().get(nestingLevel);
	}

	/**
	 * Return a (lazily initialized) map with per-level type indexes.
	 */
	private Map<Integer, Integer> getTypeIndexesPerLevel() {
		if (this.typeIndexesPerLevel == null) {
			this.typeIndexesPerLevel = new HashMap<Integer, Integer>(4);
		}
		return this.typeIndexesPerLevel;
	}

	/**
	 * Two Arguments are equal if they have the same index and member.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Only index and member are compared, so copies differing in nesting level or resolved
		// type are equal.
		if ((obj == null) || !(obj instanceof Argument)) {
			return false;
		}
		Argument other = (Argument) obj;
		if (this.index != other.index) {
			return false;
		}
		if (this.getMember().equals(other.getMember())) {
			return true;
		}
		return false;
	}

	/**
	 * Hash code derived from the member and the index, cached after the first
	 * calculation.
	 */
	@Override
	public int hashCode() {
		// Example: member hash h and index 1 give 31 * h + 1. A result of 0 is recomputed on each
		// call.
		int result = this.hash;
		if (result == 0) {
			result = getMember().hashCode();
			result = 31 * result + this.index;
			this.hash = result;
		}
		return result;
	}

}
