/*
 * Resolves transform elements, choosing between a shared default factory and a per-module factory.
 * Names containing ':' are URIs: they are remembered in _uri and loaded through the shared proxy,
 * and the element gets this factory and the dictionary filter, so its own sub-element lookups come
 * back here. Other names are sub-elements: the process is taken from the channel context, and a
 * dynamic module answers them through a factory owned by that module. A URI lookup must come
 * first, since that module factory is built from _uri.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberRuntimeException;
import com.fenvetix.amber.Module;
import com.fenvetix.amber.channel.ChannelContext;
import com.fenvetix.amber.channel.ChannelContexts;
import com.fenvetix.amber.support.Utils;
import com.fenvetix.amber.transform.DefaultElementFactory;
import com.fenvetix.amber.transform.Element;
import com.fenvetix.amber.transform.ElementFactory;
import com.fenvetix.amber.transform.ElementFactoryAware;
import com.fenvetix.amber.transform.Factories;
import com.fenvetix.amber.transform.SourceLoader;
import com.fenvetix.amber.transform.api.Fields;
import com.fenvetix.amber.transform.api.TransformContext;
import com.fenvetix.amber.transform.util.DictionaryFilter;

import java.io.InputStream;
import java.util.Map;

public class MainElementFactory implements ElementFactory {
	private final SourceLoader sourceLoader;

	private final String modularFactoryName;
	
	private ElementFactory proxy;

	private final DictionaryFilter filter;

	public MainElementFactory(SourceLoader sourceLoader, String modularFactoryName, DictionaryFilter filter) {
		this.sourceLoader = sourceLoader;
		this.modularFactoryName = modularFactoryName;
		this.filter = filter;
	}

	private static boolean isURI(String name) {
		if (name.indexOf(':') != -1)
			return true;
		return false;
	}

	/**
	 * Last URI passed to getElement; shared by every caller of this instance.
	 */
	private String _uri;

	@Override
	public Element getElement(String name) {
		Element e = null;
		boolean sub = !isURI(name);
		if (sub) {
			ChannelContext cc = ChannelContexts.getContext();
			if (cc != null) {
				String id = cc.getContext().getProcessId();
				// Without a process id, the id comes from the "TransCode" entry of the parsed
				// output map, then from the "TransCode" context variable. The map also becomes the
				// context models, and the process is set on the channel context.
				if (id == null) {
					TransformContext ctx = TransformContext.get();
					if (ctx != null) {
						@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) ctx.getOutput();
						if (map != null) {
							id = (String) map.get("TransCode");
							cc.getContext().setModels(map);
						}
						if (id == null)
							id = (String) ctx.getVariable("TransCode");
						if (id == null)
							throw new AmberRuntimeException("processId_required", "no 'TransCode' parsed");
						Utils.setProcess(cc, id);
					}
				}
				Module module = cc.getContext().getProcess().getModule();
				if (module.isDynamic()) {
					ElementFactory modularElementFactory = getOrCreateFactory(module);
					e = modularElementFactory.getElement(name);
		}
			}
		} else {
			_uri = name;
		}
		// Also the fallback when the module factory finds nothing; the proxy is created once, from
		// the first name that reaches here, and is asked for Factories.getSuffix of each name.
		if (e == null) {
			if (proxy == null) {
				DefaultElementFactory f = (DefaultElementFactory) Factories.getFactoryByURI(name, true);
				f.setSourceLoader(sourceLoader);
				proxy = f;
			}
			e = proxy.getElement(Factories.getSuffix(name));
			if (!sub) {
				if (e instanceof ElementFactoryAware)
					((ElementFactoryAware) e).setElementFactory(this);
				if (filter != null && e instanceof Fields)
					((Fields) e).setTransformFilter(filter);
		}
		}
		if (e != null)
			return e;
		throw new IllegalStateException("no element found: " + name);
	}

	/**
	 * Looks up an ElementFactory bean in the module by modularFactoryName, or by type when no name
	 * is set. If none exists, it registers a new one built from _uri that reads sources from the
	 * module, named after modularFactoryName or the class and identity hash. It holds this
	 * instance's lock, so concurrent lookups here do not each register a bean.
	 */
	private synchronized ElementFactory getOrCreateFactory(Module module) {
		ElementFactory modularElementFactory = null;
		if (modularFactoryName != null) {
			modularElementFactory = (ElementFactory) module.getBean(modularFactoryName);
		} else {
			modularElementFactory = (ElementFactory) module.getBean(ElementFactory.class);
		}
		if (modularElementFactory == null) {
			DefaultElementFactory fac = (DefaultElementFactory) Factories.getFactoryByURI(_uri, false);
			fac.setSourceLoader(new SourceLoader() {
				
				@Override
				public InputStream getInputStream(String in) {
					return module.getResourceStream(in);
				}
			});
			String name = modularFactoryName != null? modularFactoryName: fac.getClass().getName() + "#"
					+ Integer.toHexString(System.identityHashCode(fac));
			modularElementFactory = (ElementFactory) module.registerBean(name, fac);
		}
		return modularElementFactory;
	}

}
