/*
 * Lays out two 3D views next to each other, with the second placed left of the first. A tool
 * options column on the right has the inspector below it, and a navigator sits under the editor
 * area. Unlike TwoVariantsPerspective, no dashboard is added, and runPostConfigure gets different
 * arguments.
 */
package com.talmetra.cityengine;

import org.corebounce.inspectors.InspectorView;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;

public class TwoViewsVerticalPerspective extends Perspective {
	
	/**
	 * The id is computed from the class by IDUtilities instead of being written as a literal.
	 */
	public static final String ID = IDUtilities.id(TwoViewsVerticalPerspective.class);

	public void createInitialLayout(IPageLayout layout) {
		configureEditorArea(layout);
		Point size = WorkbenchUtilities.getActiveShell().getSize();
		float inspectorWidth = getInspectorWidth() / size.x;
		float leftWidth = getManagersWidth() / size.x;
		
		String editorArea = layout.getEditorArea();
		// The split at 1 - inspectorWidth leaves the editor area that share of the shell width,
		// e.g. 0.8 when the inspector is 240 px of a 1200 px shell.
		configure(layout, IPageLayout.RIGHT, 1f - inspectorWidth, editorArea, "com.talmetra.ceui.tools.ToolOptionsView");
		configure(layout, IPageLayout.BOTTOM, 0.3f, "com.talmetra.ceui.tools.ToolOptionsView", InspectorView.ID);
		// Dividing by 1 - inspectorWidth converts the shell-relative managers share into a share
		// of the remaining area, e.g. 0.2 / 0.8 = 0.25.
		TabFolder leftFolder = configure(layout, IPageLayout.RIGHT, leftWidth / (1f - inspectorWidth), editorArea, "com.talmetra.cityengine.views.view.cE3D:0");
		leftFolder.configure(IPageLayout.LEFT, 0.5f, "com.talmetra.cityengine.views.view.cE3D:1");
		configure(layout, IPageLayout.BOTTOM, DEF_SCENE_EDITOR_RATIO_V, editorArea, "com.talmetra.ceui.navigator");
		leftFolder.addWelcomeViewPlaceholder();
		runPostConfigure(1, true, 1, true, false);
	}
}
