/* Stand-in for the scene editor's commands (com.talmetra.ceui, another part of the product): the status line's visibility. */
package com.talmetra.ceui.commands;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

/** Shows or hides the status line of every window added. */
@SuppressWarnings("restriction")
public final class StatusLineVisibilityRefresher {

	private static final Set<IWorkbenchWindow> WINDOWS = new LinkedHashSet<>();

	private StatusLineVisibilityRefresher() {
	}

	public static void addWindow(IWorkbenchWindow window) {
		WINDOWS.add(window);
	}

	public static void removeWindow(IWorkbenchWindow window) {
		WINDOWS.remove(window);
	}

	public static void setStatusBarVisible(boolean visible) {
		for (IWorkbenchWindow window : WINDOWS) {
			((WorkbenchWindow) window).setStatusLineVisible(visible);
		}
	}
}
