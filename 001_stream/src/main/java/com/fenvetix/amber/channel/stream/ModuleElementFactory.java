/*
 * Adapts a DefaultElementFactory looked up by URI for Spring. Element lookups pass straight
 * through to it. Once Spring supplies a ResourceLoader, the factory's sources are read through
 * that loader.
 */
package com.fenvetix.amber.channel.stream;

import com.fenvetix.amber.transform.DefaultElementFactory;
import com.fenvetix.amber.transform.Element;
import com.fenvetix.amber.transform.ElementFactory;
import com.fenvetix.amber.transform.Factories;
import com.fenvetix.amber.transform.SourceLoader;

import java.io.InputStream;

import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

public class ModuleElementFactory implements ElementFactory ,ResourceLoaderAware{
	
	private final DefaultElementFactory factory;
	
	public ModuleElementFactory(String uri) {
		// The cast fails at construction if the factory registered for this URI is not a
		// DefaultElementFactory.
		this.factory = (DefaultElementFactory) Factories.getFactoryByURI(uri, false);
	}

	public void setResourceLoader(final ResourceLoader resourceLoader) {
		factory.setSourceLoader(new SourceLoader() {

			public InputStream getInputStream(String location) {
				Resource res = resourceLoader.getResource(location);
				try {
					return res.getInputStream();
				} catch (Exception e) {
					return null;
				} 
			}
		});
	}
	
	public Element getElement(String elementId) {
		return factory.getElement(elementId);
	}


}
