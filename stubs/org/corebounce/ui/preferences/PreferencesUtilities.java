/* Stand-in for the maker's RCP framework (org.corebounce): preference nodes of bundles. */
package org.corebounce.ui.preferences;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;

public final class PreferencesUtilities {

	private PreferencesUtilities() {
	}

	/** The instance-scope preferences of the bundle, where its preference store keeps its values. */
	public static IEclipsePreferences getStorePreferences(String bundleName) {
		return InstanceScope.INSTANCE.getNode(bundleName);
	}
}
