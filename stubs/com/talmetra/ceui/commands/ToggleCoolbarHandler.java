/* Stand-in for the scene editor's commands (com.talmetra.ceui, another part of the product): the main toolbar's visibility. */
package com.talmetra.ceui.commands;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

/** Shows or hides a window's main toolbar and remembers the choice for the next start. */
@SuppressWarnings("restriction")
public final class ToggleCoolbarHandler {

	private static final String PREF_VISIBLE = "coolbarVisible";

	private ToggleCoolbarHandler() {
	}

	public static void setVisible(IWorkbenchWindow window, boolean visible) {
		((WorkbenchWindow) window).setCoolBarVisible(visible);
		preferences().putBoolean(PREF_VISIBLE, visible);
	}

	/** Applies the remembered choice; shown by default. */
	public static void initCoolbarVisible(IWorkbenchWindow window) {
		((WorkbenchWindow) window).setCoolBarVisible(preferences().getBoolean(PREF_VISIBLE, true));
	}

	private static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode("com.talmetra.ceui");
	}
}
