/* Stand-in for the maker's SWT library (org.corebounce.swt): icons of plug-ins. */
package org.corebounce.swt;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public final class ImageRegistry {

	private ImageRegistry() {
	}

	/** The icon at the path in the bundle; null when the bundle holds none there. */
	public static ImageDescriptor getPluginImageDescriptor(String bundle, String path) {
		return path == null ? null : AbstractUIPlugin.imageDescriptorFromPlugin(bundle, path);
	}

	/** SVG icons are shown as they are: the theme does not recolour them here. */
	public static ImageDescriptor getPluginImageDescriptor(String bundle, String path, SVGTheming theming) {
		return getPluginImageDescriptor(bundle, path);
	}
}
