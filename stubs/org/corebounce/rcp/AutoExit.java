/* Stand-in for the maker's RCP framework (org.corebounce): the automatic exit after inactivity. */
package org.corebounce.rcp;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

/**
 * Its preference store holds "autoShutdownMinutes" (0 disables) and "immediateMode". While the
 * minutes are above 0, the workbench saves all editors and exits after that long without input.
 */
public final class AutoExit {

	private static final String MINUTES = "autoShutdownMinutes";
	private static ScopedPreferenceStore store;
	private static long lastInput = System.currentTimeMillis();

	private AutoExit() {
	}

	public static synchronized IPreferenceStore getPreferenceStore() {
		if (store == null) {
			store = new ScopedPreferenceStore(InstanceScope.INSTANCE, "org.corebounce.rcp.autoexit");
			if (PlatformUI.isWorkbenchRunning()) {
				Display display = PlatformUI.getWorkbench().getDisplay();
				Listener input = e -> lastInput = System.currentTimeMillis();
				display.addFilter(SWT.KeyDown, input);
				display.addFilter(SWT.MouseDown, input);
				display.timerExec(60_000, new Runnable() {
					@Override
					public void run() {
						int minutes = store.getInt(MINUTES);
						IWorkbench workbench = PlatformUI.getWorkbench();
						if (minutes > 0 && System.currentTimeMillis() - lastInput > minutes * 60_000L && workbench.saveAllEditors(false)) {
							workbench.close();
						} else {
							display.timerExec(60_000, this);
						}
					}
				});
			}
		}
		return store;
	}
}
