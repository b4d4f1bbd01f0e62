/*
 * Builds the default layout: the tool options view with the inspector below it in a right-hand
 * column, a 3D view to the right of the editor area, the navigator below it, and a welcome
 * placeholder in the center folder.
 */
package com.talmetra.cityengine;

import org.corebounce.inspectors.InspectorView;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.IPageLayout;

public class DefaultPerspective extends Perspective {

	public static final String ID = IDUtilities.id(DefaultPerspective.class);
		
    @Override
    public void createInitialLayout(IPageLayout layout) {

        configureEditorArea(layout);

        Point cs = WorkbenchUtilities.getActiveShell().getSize();
        // Both boundaries are fractions of the active shell's width, so the column widths track
        // the shell size when the layout is created.
        float inspectorBoundary = getInspectorWidth() / cs.x;
        float outlineBoundary = getManagersWidth() / cs.x;

        String editorAreaId = layout.getEditorArea();
        
        // The ratio is given relative to the editor area, so the tool options column gets the
        // inspectorBoundary share on the right.
        configure(layout, IPageLayout.RIGHT, 1f - inspectorBoundary, editorAreaId, "com.talmetra.ceui.tools.ToolOptionsView");
        configure(layout, IPageLayout.BOTTOM, 0.3f, "com.talmetra.ceui.tools.ToolOptionsView", InspectorView.ID);

        // Rescaled to the space left of the inspector. With inspectorBoundary 0.25 and
        // outlineBoundary 0.2, the ratio is 0.2 / 0.75 ≈ 0.267 of that remainder, which is 0.2 of
        // the full width.
        TabFolder center = configure(layout, IPageLayout.RIGHT, outlineBoundary / (1f - inspectorBoundary), editorAreaId, "com.talmetra.cityengine.views.view.cE3D:0");
        configure(layout, IPageLayout.BOTTOM, DEF_SCENE_EDITOR_RATIO_V, editorAreaId, "com.talmetra.ceui.navigator");
        center.addWelcomeViewPlaceholder();

        runPostConfigure(1, false, 0, true, false);
    }
    
}
