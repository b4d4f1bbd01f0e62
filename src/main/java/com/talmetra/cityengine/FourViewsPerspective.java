/*
 * Same outer layout as the default perspective, but the center folder is split into four 3D views,
 * ids ":0" to ":3", arranged as a two-by-two grid.
 */
package com.talmetra.cityengine;

import org.corebounce.inspectors.InspectorView;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;

public class FourViewsPerspective extends Perspective {

	public static final String ID = IDUtilities.id(FourViewsPerspective.class);
		
    @Override
    public void createInitialLayout(IPageLayout layout) {

        configureEditorArea(layout);

        Point cs = WorkbenchUtilities.getActiveShell().getSize();
        float inspectorBoundary = getInspectorWidth() / cs.x;
        float outlineBoundary = getManagersWidth() / cs.x;
        
        String editorAreaId = layout.getEditorArea();

        configure(layout, IPageLayout.RIGHT, 1f - inspectorBoundary, editorAreaId, "com.talmetra.ceui.tools.ToolOptionsView");
        configure(layout, IPageLayout.BOTTOM, 0.3f, "com.talmetra.ceui.tools.ToolOptionsView", InspectorView.ID);
        
        TabFolder center = configure(layout, IPageLayout.RIGHT, outlineBoundary / (1f - inspectorBoundary), editorAreaId, "com.talmetra.cityengine.views.view.cE3D:0");
        // Split steps: ":1" goes left of ":0" at half width, ":2" goes below ":0", and ":3" goes
        // below ":1". The result is ":1" top left, ":0" top right, ":3" bottom left and ":2"
        // bottom right.
        TabFolder upperLeft = center.configure(IPageLayout.LEFT, 0.5f, "com.talmetra.cityengine.views.view.cE3D:1");
        center.configure(IPageLayout.BOTTOM, 0.5f, "com.talmetra.cityengine.views.view.cE3D:2");
        upperLeft.configure(IPageLayout.BOTTOM, 0.5f, "com.talmetra.cityengine.views.view.cE3D:3");

        configure(layout, IPageLayout.BOTTOM, DEF_SCENE_EDITOR_RATIO_V, editorAreaId, "com.talmetra.ceui.navigator");
        center.addWelcomeViewPlaceholder();
        
        runPostConfigure(1, true, 3, true, false);
    }
    
}
