/* Stand-in for the scene editor's commands (com.talmetra.ceui, another part of the product): the status line's visibility. */
package com.talmetra.ceui.commands;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.internal.WorkbenchWindow;

/** Shows or hides the status line (the window's bottom trim) of every window added. */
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
			MUIElement bar = window.getService(EModelService.class).find("org.eclipse.ui.trim.status", ((WorkbenchWindow) window).getModel());
			if (bar != null) {
				bar.setVisible(visible);
			}
		}
	}
}
