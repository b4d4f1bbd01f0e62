/*
 * Lays out three 3D views side by side to the right of the editor area, each with its own
 * secondary id. An inspector and dashboard sit below the editor area, and tool options sit below
 * the inspector. A welcome-view placeholder is added to the first 3D view's folder.
 */
package com.talmetra.cityengine;

import org.corebounce.inspectors.InspectorView;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;

public class ThreeVariantsPerspective extends Perspective {
	public void createInitialLayout(IPageLayout layout) {
		configureEditorArea(layout);
		Point size = WorkbenchUtilities.getActiveShell().getSize();
		// Managers width is a share of the shell width, e.g. 300 over a 1200 wide shell gives
		// 0.25.
		float managersRatio = getManagersWidth() / size.x;
		String editorArea = layout.getEditorArea();
		// The text after the colon is an Eclipse secondary view id, which lets several instances
		// of one view class exist at once.
		TabFolder mainFolder = configure(layout, IPageLayout.RIGHT, managersRatio, editorArea, "com.talmetra.cityengine.views.view.cE3D:0");
		
		// Each configure call splits the folder returned by the previous one, so the second and
		// third views are placed relative to the first chain.
		mainFolder.configure(IPageLayout.RIGHT, 0.33f, "com.talmetra.cityengine.views.view.cE3D:1")
			.configure(IPageLayout.RIGHT, 0.5f, "com.talmetra.cityengine.views.view.cE3D:2");
		
		configure(layout, IPageLayout.BOTTOM, DEF_SCENE_EDITOR_RATIO_V, editorArea, InspectorView.ID, TwoVariantsPerspective.DASHBOARD_VIEW_ID);
		configure(layout, IPageLayout.BOTTOM, 0.66f, InspectorView.ID, "com.talmetra.ceui.tools.ToolOptionsView");
		mainFolder.addWelcomeViewPlaceholder();
		runPostConfigure(3, true, 0, true, true);
	}
}
