/* Stand-in for the maker's RCP framework (org.corebounce): logging to a plug-in's Eclipse log. */
package org.corebounce.rcp;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** Writes to the Eclipse log of the bundle that holds the plug-in's class. */
public final class Log {

	private final Plugin plugin;

	private Log(Plugin plugin) {
		this.plugin = plugin;
	}

	public static Log get(Plugin plugin) {
		return new Log(plugin);
	}

	public void info(String message) {
		log(IStatus.INFO, message, null);
	}

	public void info(String message, Throwable t) {
		log(IStatus.INFO, message, t);
	}

	public void warning(String message) {
		log(IStatus.WARNING, message, null);
	}

	public void warning(Throwable t) {
		log(IStatus.WARNING, String.valueOf(t), t);
	}

	public void warning(String message, Throwable t) {
		log(IStatus.WARNING, message, t);
	}

	/** Logs the error and, while the workbench runs, also shows it in an error dialog. */
	public void severe(String message, Throwable t) {
		log(IStatus.ERROR, message, t);
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(() -> MessageDialog.openError(null, "Error", message + (t != null ? "\n\n" + t : "")));
		}
	}

	public void severeNoDialog(Throwable t) {
		log(IStatus.ERROR, String.valueOf(t), t);
	}

	private void log(int severity, String message, Throwable t) {
		Bundle bundle = FrameworkUtil.getBundle(plugin.getClass());
		pluginLog(plugin, new Status(severity, bundle != null ? bundle.getSymbolicName() : plugin.getClass().getName(), message, t));
	}

	/** Outside the platform (no bundle), the status goes to standard error. */
	public static void pluginLog(Plugin plugin, IStatus status) {
		Bundle bundle = FrameworkUtil.getBundle(plugin.getClass());
		if (bundle != null) {
			ILog log = Platform.getLog(bundle);
			log.log(status);
		} else {
			System.err.println(status);
		}
	}
}
