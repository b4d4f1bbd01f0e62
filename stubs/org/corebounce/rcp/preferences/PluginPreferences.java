/* Stand-in for the maker's RCP framework (org.corebounce): a plug-in's instance-scope preferences. */
package org.corebounce.rcp.preferences;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

public final class PluginPreferences {

	private final IEclipsePreferences node;

	private PluginPreferences(IEclipsePreferences node) {
		this.node = node;
	}

	public static PluginPreferences get(Plugin plugin) {
		return new PluginPreferences(InstanceScope.INSTANCE.getNode(plugin.getBundle().getSymbolicName()));
	}

	public boolean getBoolean(String key) {
		return node.getBoolean(key, false);
	}

	/** Stores the value and writes the preferences to disk at once. */
	public void setValue(String key, boolean value) {
		node.putBoolean(key, value);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Cannot store preference " + key, e);
		}
	}
}
