/*
 * Base for transforms that run input through a transform element loaded by URI. transform() builds
 * a fresh TransformContext for each call, with the process id as the "TransCode" variable when one
 * is set. It resolves the element once through a MainElementFactory, caches it, and then hands off
 * to the subclass's doTransform. Under Spring, setResourceLoader supplies the SourceLoader the
 * factory reads sources with, so it must run before the first transform.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.AmberException;
import com.fenvetix.amber.AmberRuntimeException;
import com.fenvetix.amber.channel.Transform;
import com.fenvetix.amber.core.Context;
import com.fenvetix.amber.transform.Element;
import com.fenvetix.amber.transform.ElementFactory;
import com.fenvetix.amber.transform.SourceLoader;
import com.fenvetix.amber.transform.TransformException;
import com.fenvetix.amber.transform.api.TransformContext;
import com.fenvetix.amber.transform.util.DictionaryFilter;

import java.io.IOException;
import java.io.InputStream;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 *AbstractTransform.java<p>
 *实现序列化、反序列化，例如xml的序列化与反序列化<p>
 **/
public abstract class AbstractTransform implements Transform,
		ResourceLoaderAware {

	private String modularFactoryName;
	private String uri;
	/**
	 * Resolved from uri on the first transform call and reused by every later call; subclasses
	 * read it in doTransform.
	 */
	protected Element element;
	private ElementFactory elementFactory;
	private SourceLoader sourceLoader;
	private DictionaryFilter filter;

	public AbstractTransform(String uri) {
		super();
		this.uri = uri;
	}

	public void setFilter(DictionaryFilter filter) {
		this.filter = filter;
	}

	public void setModularFactoryName(String name) {
		this.modularFactoryName = name;
	}

	@Override
	public Object transform(Object in, Context context)
			throws AmberException {
		try {
			TransformContext ctx = new TransformContext();
			if (context.getProcessId() != null)
				ctx.addVariable("TransCode", context.getProcessId());
			// The factory is built only here, so filter, modularFactoryName and the resource
			// loader take effect only if set before the first transform.
			if (element == null) {
				if (elementFactory == null) {
					elementFactory = new MainElementFactory(sourceLoader,
							modularFactoryName, filter);
				}
				element = elementFactory.getElement(uri);
			}
			return doTransform(in, ctx);
		} catch (TransformException e) {
			throw new AmberException("encode message error", e);
		}
	}

	protected abstract Object doTransform(Object in, TransformContext ctx)
			throws TransformException;

	/**
	 *在Spring容器时使用SourceLoader接口实现类InputStream getInputStream(String in)获取资源
	 */
	@Override
	public void setResourceLoader(final ResourceLoader resourceLoader) {
		// A failed read becomes AmberRuntimeException naming the path, since getInputStream
		// declares no checked exception.
		sourceLoader = new SourceLoader() {
			@Override
			public InputStream getInputStream(String in) {
				Resource res = resourceLoader.getResource(in);
				try {
					return res.getInputStream();
				} catch (IOException e) {
					throw new AmberRuntimeException("cannot_load_resource: "
							+ in, e);
				}
			}
		};
	}

}
