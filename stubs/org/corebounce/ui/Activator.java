/* Stand-in for the maker's RCP framework (org.corebounce): the UI library's plug-in instance. */
package org.corebounce.ui;

import org.corebounce.rcp.Log;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/** The library lives in the program's bundle here, so its plug-in logs to that bundle's log. */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public final Log log = Log.get(this);

	public static synchronized Activator getDefault() {
		if (plugin == null) {
			plugin = new Activator();
		}
		return plugin;
	}
}
