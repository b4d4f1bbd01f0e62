/*
 * Source provider for the workbench variable IS_ONLINE. initialize starts a background thread that
 * returns at once unless the version check passes. Otherwise the thread requests the update-check
 * URL with version, build date, type, platform, OS and architecture parameters, loads the reply as
 * properties, and keeps each "url." entry that parses as a URL. It then fires a source change on
 * the SWT domain, with IS_ONLINE true when any property was loaded; getCurrentState reports the
 * same test. Any failure during the request is swallowed, and no change is fired.
 */
package com.talmetra.cityengine;

import com.talmetra.cityengine.version.URLs;
import com.talmetra.cityengine.version.Version;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.util.TextUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.ui.AbstractSourceProvider;
import org.eclipse.ui.ISources;
import org.eclipse.ui.services.IServiceLocator;

@SuppressWarnings("restriction")
public class UpdateCheck extends AbstractSourceProvider implements Runnable {
	static final Log log = Activator.getDefault().log;
	public static final String IS_ONLINE = "com.talmetra.cityengine.isOnline"; //$NON-NLS-1$
	
	/**
	 * Static state filled by the background thread and read by the getters and getCurrentState;
	 * the map is concurrent, and Properties is a Hashtable with synchronized methods.
	 */
	private static final Properties PROPERTIES = new Properties();
	private static final Map<String, URL> URLS = new ConcurrentHashMap<String, URL>();

	@Override
	public void initialize(IServiceLocator locator) {
		// Each call starts a new thread, so the request never blocks the caller.
		new Thread(this).start();
	}

	@Override
	public void run() {
		if (!Version.isArcGISProduct()) {
			return;
		}
		try {
			// Parameters are appended directly to URLs.UPDATE_CHECK, so that constant must end
			// where a query string can start.
			URL connect = new URL(URLs.UPDATE_CHECK
					+ "major=" + Version.VERSION_MAJOR
					+ "&minor=" + Version.VERSION_MINOR
					+ "&build=" + TextUtilities.toCompactDateString(org.corebounce.util.Version.getBuildDate())
					+ "&type=" + org.corebounce.util.Version.getType()
					+ "&platform=" + SWT.getPlatform()
					+ "&os=" + org.corebounce.util.Version.getOS().shortString()
					+ "&arch=" + org.corebounce.util.Version.getArchitecture().name().toLowerCase()
			);
			try (InputStream in = connect.openStream()) {
				PROPERTIES.load(in);
			}
		// collect the update properties whose keys start with "url."
			Enumeration<Object> keys = PROPERTIES.keys();
			while(keys.hasMoreElements()) {
				Object key = keys.nextElement();
				// Non-string keys are skipped, and a value that is not a valid URL is logged as a
				// warning without stopping the other entries.
				if(key instanceof String && ((String) key).startsWith("url.")) {
					try {
						String value = PROPERTIES.getProperty((String) key);
						URLS.put((String) key, new URL(value));
					} catch (MalformedURLException e) {
						log.warning(e);
					}
				}
					
			}
			// The change is fired asynchronously on the SWT domain, so listeners are notified on
			// that thread rather than this background one.
			ExecDomain.SWT.schedule(new Runnable() {
				@Override
				public void run() {
					fireSourceChanged(ISources.WORKBENCH, IS_ONLINE, PROPERTIES.size() > 0);
				}
			}, Exec.ASYNC);
		} catch (Throwable e) {
			// update check failed, e.g. no internet access
		}
	}

	/**
	 * Returns the live shared map, which stays empty until a check succeeds.
	 */
	public static Map<String, URL> getURLs() {
		return URLS;
	}

	public static Properties getProperties() {
		return PROPERTIES;
	}

	@Override
	public void dispose() {
	}

	@Override
	public Map<?, ?> getCurrentState() {
		// Evaluated on each call, so IS_ONLINE reads false before the check loads anything or
		// after it fails.
		return Collections.singletonMap(IS_ONLINE, PROPERTIES.size() > 0);
	}

	@Override
	public String[] getProvidedSourceNames() {
		return new String[]{IS_ONLINE};
	}

}
