/*
 * Lays out two 3D views beside the editor area. A tool options column on the right has the
 * inspector and dashboard below it, and a navigator sits under the editor area. Widths come from
 * pixel sizes divided by the active shell width.
 */
package com.talmetra.cityengine;

import org.corebounce.inspectors.InspectorView;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;

public class TwoVariantsPerspective extends Perspective {
	/**
	 * Also referenced by ThreeVariantsPerspective for its bottom stack.
	 */
	public static final String DASHBOARD_VIEW_ID = "com.esri.dashboard2.view.cEDashboard"; //$NON-NLS-1$
	
	public void createInitialLayout(IPageLayout layout) {
		configureEditorArea(layout);
		Point size = WorkbenchUtilities.getActiveShell().getSize();
		float inspectorWidth = getInspectorWidth() / size.x;
		float leftWidth = getManagersWidth() / size.x;
		String toolOptionsViewId = "com.talmetra.ceui.tools.ToolOptionsView";
		
		String editorArea = layout.getEditorArea();
		// The editor keeps 1 - inspectorWidth of the width; e.g. 300 px over a 1200 px shell gives
		// 0.25, so the split is at 0.75.
		configure(layout, IPageLayout.RIGHT, 1f - inspectorWidth, editorArea, toolOptionsViewId);
		configure(layout, IPageLayout.BOTTOM, 0.3f, toolOptionsViewId, InspectorView.ID, DASHBOARD_VIEW_ID);
		// The managers share is rescaled to the space left after the right column: 0.25 of the
		// shell over 0.75 remaining gives about 0.333.
		TabFolder leftFolder = configure(layout, IPageLayout.RIGHT, leftWidth / (1f - inspectorWidth), editorArea, "com.talmetra.cityengine.views.view.cE3D:0");
		leftFolder.configure(IPageLayout.RIGHT, 0.5f, "com.talmetra.cityengine.views.view.cE3D:1");
		configure(layout, IPageLayout.BOTTOM, DEF_SCENE_EDITOR_RATIO_V, editorArea, "com.talmetra.ceui.navigator");
		leftFolder.addWelcomeViewPlaceholder();
		runPostConfigure(2, true, 0, true, true);
	}
}
