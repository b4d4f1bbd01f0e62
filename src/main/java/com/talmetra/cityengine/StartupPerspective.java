/*
 * Builds the startup layout: a preference picks either the get-started view or the welcome view,
 * any existing copy of that view is detached from the model, and the view is then stacked into the
 * editor area with a navigator on its left. The view is then made the selected tab of the editor
 * area's first part stack and activated. setShowGetStarted writes the same preference that
 * createInitialLayout reads, so it only changes the view chosen the next time this layout is
 * built.
 */
package com.talmetra.cityengine;

import java.util.List;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MStackElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

// A 'Startup Perspective' that shows a Welcome / Get Started view inside the
// editor area

public class StartupPerspective extends Perspective {

	/**
	 * Share of the split used when the navigator is added left of the editor area.
	 */
	private static final float NAVIGATOR_RATIO = 0.25f;
	public static final String WELCOME_VIEW_ID = "com.talmetra.cityengine.welcomewizard.welcomeView"; //$NON-NLS-1$
	public static final String GETSTARTED_VIEW_ID = "com.talmetra.cityengine.welcomewizard.view.getStarted"; //$NON-NLS-1$
	/**
	 * Preference key read by getShowGetStarted and written by setShowGetStarted; when no value or
	 * default is stored, getBoolean yields false and the welcome view is chosen.
	 */
	private static final String SHOW_GET_STARTED = "showGetStarted"; //$NON-NLS-1$
	
	@Override
	public void createInitialLayout(IPageLayout layout) {
		// The cast requires the workbench to pass a ModeledPageLayout; any other IPageLayout fails
		// here with a ClassCastException.
		ModeledPageLayout modeledLayout = (ModeledPageLayout) layout;
		modeledLayout.setEditorAreaVisible(true);
		EModelService modelService = WorkbenchUtilities.getService(null, EModelService.class);
		
		String showStartupScreenId = getShowGetStarted() ? GETSTARTED_VIEW_ID : WELCOME_VIEW_ID;
		MUIElement startupScreen = modelService.find(showStartupScreenId, modeledLayout.getModel());
		// Removing the element from its current parent lets stackView place a single instance of
		// the view inside the editor area.
		if (startupScreen != null) {
			MElementContainer<?> parent = startupScreen.getParent();
			if (parent != null)
				parent.getChildren().remove(startupScreen);
		}
		String editorArea = modeledLayout.getEditorArea();

		modeledLayout.stackView(showStartupScreenId, editorArea, true);
		modeledLayout.addView("com.talmetra.ceui.navigator", IPageLayout.LEFT, NAVIGATOR_RATIO, editorArea);
		// Only the first part stack found in the editor area is selected; if there is no editor
		// area or no stack, selection is left to showPart below.
		MArea atomicEditorArea = WorkbenchUtilities.findEditorArea();
		if (atomicEditorArea != null) {
			List<MPartStack> children = modelService.findElements(atomicEditorArea, null, MPartStack.class);
			if (!children.isEmpty()) {
				MPartStack partStack = children.get(0);
				MStackElement startView = (MStackElement) modelService.find(showStartupScreenId, partStack);
				partStack.setSelectedElement(startView);
			}
		}
		EPartService partService = WorkbenchUtilities.getService(null, EPartService.class);
		// ACTIVATE brings the part to the front and gives it focus.
		partService.showPart(showStartupScreenId, EPartService.PartState.ACTIVATE);
	}

	public static void setShowGetStarted(boolean showGetStarted) {
		Activator.getDefault().getPreferenceStore().setValue(SHOW_GET_STARTED, showGetStarted);
	}

	private static boolean getShowGetStarted() {
		return Activator.getDefault().getPreferenceStore().getBoolean(SHOW_GET_STARTED);
	}
}
