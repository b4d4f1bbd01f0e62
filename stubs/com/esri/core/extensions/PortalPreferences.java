/* Stand-in for the maker's portal library (com.esri.core.extensions): what is remembered per portal. */
package com.esri.core.extensions;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * The preferences of one portal (the scheme, host and port of a service URL), kept in the
 * configuration area, so they are there before a workspace is chosen.
 */
public class PortalPreferences {

	private static final String NODE = "com.esri.core.extensions.portals";

	private final String key;

	public PortalPreferences(String serviceUrl) {
		key = key(serviceUrl);
	}

	/** Looked up at each use: removePreferences may have removed it meanwhile. */
	private Preferences node() {
		return root().node(key);
	}

	private Preferences defaults() {
		return root().node(key + ".defaults");
	}

	private static IEclipsePreferences root() {
		return ConfigurationScope.INSTANCE.getNode(NODE);
	}

	private static String key(String serviceUrl) {
		URI uri = URI.create(serviceUrl);
		return URLEncoder.encode(uri.getScheme() + "://" + uri.getAuthority(), StandardCharsets.UTF_8);
	}

	public boolean getBoolean(String key) {
		return node().getBoolean(key, defaults().getBoolean(key, false));
	}

	/** "" when nothing is stored. */
	public String getString(String key) {
		return node().get(key, "");
	}

	public void setDefault(String key, boolean value) {
		defaults().putBoolean(key, value);
	}

	public void setValue(String key, boolean value) {
		node().putBoolean(key, value);
		flush();
	}

	public void setValue(String key, String value) {
		node().put(key, value);
		flush();
	}

	private static void flush() {
		try {
			root().flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Cannot store the portal preferences", e);
		}
	}

	/** Forgets what was stored for the portal of the service URL. */
	public static void removePreferences(String serviceUrl) {
		try {
			root().node(key(serviceUrl)).removeNode();
			flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Cannot remove the portal preferences", e);
		}
	}

	/** Forgets what was stored for every portal. */
	public static void resetPreferences() {
		try {
			for (String child : root().childrenNames()) {
				root().node(child).removeNode();
			}
			flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Cannot reset the portal preferences", e);
		}
	}
}
