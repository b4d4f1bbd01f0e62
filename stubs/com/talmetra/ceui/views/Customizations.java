/* Stand-in for the view customizations (com.talmetra.ceui, another part of the product). */
package com.talmetra.ceui.views;

import java.util.Map;

import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.ui.PlatformUI;

public final class Customizations {

	/** Platform views and the program's own views that take their place. */
	private static final Map<String, String> REPLACED = Map.of("org.eclipse.ui.views.ProgressView", "org.corebounce.views.ProgressView");

	private Customizations() {
	}

	/** Removes the replaced platform views from the views offered, where the program has its own. */
	public static void replaceViews() {
		MApplication application = PlatformUI.getWorkbench().getService(MApplication.class);
		application.getDescriptors().removeIf(d -> REPLACED.containsKey(d.getElementId())
				&& application.getDescriptors().stream().anyMatch(own -> own.getElementId().equals(REPLACED.get(d.getElementId()))));
	}
}
