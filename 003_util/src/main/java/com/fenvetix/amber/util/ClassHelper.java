/*
 * Forwards class lookup, bundle and OSGi queries to one static Loader, StdLoader by default, which
 * setLoader replaces for all later callers. createProxy builds a JDK dynamic proxy whose class
 * loader combines the loaders of each given interface.
 */
package com.fenvetix.amber.util;

import com.fenvetix.amber.util.internal.CombinedLoader;
import com.fenvetix.amber.util.internal.Loader;
import com.fenvetix.amber.util.internal.StdLoader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class ClassHelper {
	static Loader loader = new StdLoader();
	public static void setLoader(Loader loader){
		ClassHelper.loader = loader;
	}
	
	public static boolean isOsgi(){
		return loader.isOsgi();
	}
	public static Object getBundle(Class<?> clazz) {
		return loader.getBundle(clazz);
	}
	public static Class<?> forName(String className, ClassLoader cl) throws ClassNotFoundException {
		return loader.forName(className, cl);
	}
	public static ClassLoader getBundleClassLoader(Object bundle, ClassLoader cl) {
		return loader.getBundleClassLoader(bundle, cl);
	}
	
	/**
	 * 创建代理.
	 * @param h 调用处理器
	 * @param primary 代理的主接口
	 * @param others 代理的其他接口
	 * @return 代理
	 */
	@SuppressWarnings("unchecked")
	public static <T> T createProxy(InvocationHandler h, 
			Class<?> primary, Class<?> ... others){
		CombinedLoader loader = new CombinedLoader();
		// Primary goes first, then others in order, e.g. primary A with others B, C gives [A, B,
		// C]; repeating an interface makes Proxy.newProxyInstance throw IllegalArgumentException.
		Class<?>[] parms = new Class<?>[1 + others.length];
		parms[0] = primary;
		System.arraycopy(others, 0, parms, 1, others.length);
		for(Class<?> c: parms){
			loader.addLoader(c);
		}
		return (T) Proxy.newProxyInstance(loader, parms, h);
	}
	
}
