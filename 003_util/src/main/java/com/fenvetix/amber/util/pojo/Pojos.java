package com.fenvetix.amber.util.pojo;

import com.fenvetix.amber.util.Assert;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Static utility methods for converting between POJOs and maps, and for
 * mapping method arguments and return values to and from maps.
 * 
 * <p>
 * <code>instantiate</code> operations will throw a <code>PojoException</code>
 * if a type is abstract or its constructor is not accessible.
 * </p>
 */
public abstract class Pojos {
	/**
	 * One shared instance each serves every static call in this class.
	 */
	private static Populator populator = new Populator(false, false, false);
	private static Unpopulator unpopulator = new Unpopulator(true, false);

	public static Object[] getArguments(Method method,
			Map<String, Object> args) throws PojoException {
		Argument[] params = Argument
				.forMethodOrConstructor(method);

		// Slot 0 of params is the return type, so parameters start at 1. For example, two
		// parameters give params length 3 and result length 2.
		Object[] result = new Object[params.length - 1];
		for (int i = 1; i < params.length; i++) {
			Argument param = params[i];
			result[i - 1] = conv(param, args, i - 1);
		}
		return result;
	}

	public static void getReturn(Method method, Object value,
			Map<String, Object> map) {
		Argument param = Argument
				.forMethodOrConstructor(method)[0];
		String name = param.getAlias();
		// The return value needs @Name unless its type is a non-list @Pojo type, whose properties
		// go straight into the map.
		if ((param.isList() || !param.isPojo()) && name == null) {
			throw new PojoException("method return type collection or simple type must has  @Name");
		}

		try {
			unpopulator.toMap(name, value, map, param);
		} catch (ParseException ex) {
			throw new PojoException("Could not copy properties from source to target", ex);
		}
	}

	private static Object conv(Argument param, Map<String, Object> args, int i) {
		String name = param.getAlias();
		Object value = null;
		// Map and @Pojo parameters without @Name receive the whole args map; with @Name they
		// receive only that entry. List and simple parameters always require @Name.
		if (param.isMap()) {
			value = args;
			if (name != null) {
				value = args.get(name);
			}
		} else if (param.isList()) {
			if (name == null)
				throw new PojoException(
						"method parameter type collection must has  @Name");
			value = args.get(name);
		} else if (param.isPojo()) {
			value = args;
			if (name != null) {
				value = args.get(name);
			}
		} else {
			if (name == null)
				throw new PojoException(
						"method parameter simple type must has  @Name");
			value = args.get(name);
		}

		try {
			return populator.toPojoIfPossible(value, param);
		} catch (ParseException ex) {
			throw new PojoException("Could not copy properties from source to target", ex);
		}
	}

	public static void copyPojo(Object source, Object target)
			throws PojoException {
		populator.copyPojo(source, target);
	}

	// map to pojo, is a default policy.
	public static void populate(Map<String, Object> source, Object target) {
		populator.populate(source, target);
	}

	// pojo to map, is a default policy
	public static void unpopulate(Object source, Map<String, Object> target) {
		unpopulator.unpopulate(source, target);
	}

	private Pojos() {
	}

	static <T> T instantiate(Class<T> clazz) throws PojoException {
		Assert.notNull(clazz, "Class must not be null");
		try {
			// This requires an accessible no-argument constructor on a concrete class; both
			// failure kinds are rethrown as PojoException.
			return clazz.newInstance();
		} catch (InstantiationException ex) {
			throw new PojoException(clazz.getName() + " is an abstract class?",
					ex);
		} catch (IllegalAccessException ex) {
			throw new PojoException(clazz.getName() + "'s constructor accessible?", ex);
		}
	}

	static boolean isPojo(Class<?> type) {
		if (type == null)
			return false;
		Pojo pojoAnnotation = type.getAnnotation(Pojo.class);
		if (pojoAnnotation != null)
			return true;
		return false;
	}

	/**
	 * Create a new list.
	 * 
	 * @param value
	 *            the value of the existing field
	 * @param initialCapacity
	 *            the initial capacity of the list
	 * @return a new list instance
	 */
	@SuppressWarnings("unchecked")
	static <T> List<T> createList(Object value, int initialCapacity) {
		return new ArrayList<T>(initialCapacity);
	}

	/**
	 * Create a new map.
	 * 
	 * @param value
	 *            the value of the existing field
	 * @param initialCapacity
	 *            the initial capacity of the map
	 * @return a new map instance
	 */
	@SuppressWarnings("unchecked")
	static <K, V> Map<K, V> createMap(Object value, int initialCapacity) {
		// LinkedHashMap keeps insertion order.
		return new LinkedHashMap<K, V>(initialCapacity);
	}

	/**
	 * type is the element type. For example, String.class with length 3 yields a String[3].
	 */
	static Object createArray(Class<?> type, int length) {
		return Array.newInstance(type, length);
	}

}
