/*
 * Gives each thread its own object from create(), held in a per-thread Pool through a
 * SoftReference. Once the collector clears it, get() builds a fresh one. reset() runs only when a
 * cached object is reused.
 */
package com.fenvetix.amber.util;

import java.lang.ref.SoftReference;

/**
 * ThreadLocal能够持有软引用对象例
 */
public abstract class AbstractSoftThreadLocal extends ThreadLocal<Object> {
	private class Pool {
		private SoftReference<Object> ref = null;

		Object get() {
			if (ref == null)
				return newRef();
			Object o = ref.get();
			if (o != null) {
				reset(o);
				return o;
			} else {
				return newRef();
			}
		}

		private Object newRef() {
			Object o = create();
			ref = new SoftReference<Object>(o);
			return o;
		}
	}

	@Override
	public final Object get() {
		return ((Pool) super.get()).get();
	}

	@Override
	protected final Object initialValue() {
		return new Pool();
	}

	protected abstract Object create();

	protected void reset(Object o) {
	}
}
