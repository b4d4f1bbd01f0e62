/*
 * Caches system editor image descriptors per file extension by swapping in a subclassed editor
 * registry once the application has started. When the startup-complete event arrives, a context
 * function is registered in the application context under the IEditorRegistry name. On the first
 * lookup it builds one ImageCachingEditorRegistry from the context's IContentTypeManager, and
 * every later lookup gets that same instance.
 */
package com.talmetra.cityengine;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.e4.core.contexts.ContextFunction;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Optional;
import org.eclipse.e4.core.di.extensions.EventTopic;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.osgi.service.event.Event;

public class ImageCachingEditorRegistryAddon {

	static class ImageCachingEditorRegistry extends EditorRegistry {
		
		/**
		 * Keys include the dot and keep their case, so "a.PNG" and "b.png" are separate entries;
		 * null descriptors are cached too, since the lookup checks containsKey.
		 */
		private final Map<String, ImageDescriptor> cache = new HashMap<String, ImageDescriptor>();
		
		public ImageCachingEditorRegistry(IContentTypeManager manager) {
			super(manager);
		}
		
		@Override
		public ImageDescriptor getSystemExternalEditorImageDescriptor(String filename) {
			int idx = filename.lastIndexOf('.');
			// A name with no dot gets null without asking the superclass.
			if (idx < 0)
				return null;
			
			String ext = filename.substring(idx);
			if (cache.containsKey(ext))
				return cache.get(ext);

			ImageDescriptor descr = super.getSystemExternalEditorImageDescriptor(filename);
			cache.put(ext, descr);
			return descr;
		}
	}
	
	@Inject
	public void handleHandlerEvent(@Optional @EventTopic("org/eclipse/e4/ui/LifeCycle/appStartupComplete") Event event) {
        // The event is optional, so injection without an event gives null and nothing is
        // registered.
        if (event == null)
        	return;
	   
        // The application model is carried in the event's data property.
        MApplication mApp = (MApplication) event.getProperty("org.eclipse.e4.data");
        mApp.getContext().set(IEditorRegistry.class.getName(), new ContextFunction() {
        	
            private ImageCachingEditorRegistry editorRegistry;
			
			@Override
			public Object compute(IEclipseContext context, String contextKey) {
                // Creation is lazy, so the content type manager is read from whichever context
                // first asks.
                if (editorRegistry == null) {
                	IContentTypeManager manager = context.get(IContentTypeManager.class);
                	editorRegistry = new ImageCachingEditorRegistry(manager);
                }
                return editorRegistry;
			}
        });
	}
}
