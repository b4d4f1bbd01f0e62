/* Stand-in for the maker's RCP framework (org.corebounce): lookup of running plug-ins. */
package org.corebounce.rcp;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;

public final class PluginUtilities {

	private PluginUtilities() {
	}

	/**
	 * Finds the bundle whose activator is the named class, starts it if needed and returns its
	 * plug-in instance; null when no installed bundle has that activator.
	 */
	public static AbstractUIPlugin getUIPlugin(Object caller, String activatorClassName) {
		for (Bundle bundle : FrameworkUtil.getBundle(caller.getClass()).getBundleContext().getBundles()) {
			if (activatorClassName.equals(bundle.getHeaders().get(Constants.BUNDLE_ACTIVATOR))) {
				try {
					bundle.start(Bundle.START_TRANSIENT);
					return (AbstractUIPlugin) bundle.loadClass(activatorClassName).getMethod("getDefault").invoke(null);
				} catch (BundleException | ReflectiveOperationException e) {
					throw new IllegalStateException("Cannot start " + bundle.getSymbolicName(), e);
				}
			}
		}
		return null;
	}
}
