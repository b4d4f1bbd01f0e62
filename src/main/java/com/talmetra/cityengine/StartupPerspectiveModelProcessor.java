/*
 * Model processor that selects the startup perspective in the first perspective stack of the
 * application model, adding an empty perspective with that id when the stack has none. Its
 * constructor binds WorkbenchMigrationProcessor to CEWorkbenchMigrationProcessor in the default
 * injector. As a result, lookups through that injector get a subclass that never reports a legacy
 * workbench.
 */
package com.talmetra.cityengine;

import java.util.List;

import org.eclipse.e4.core.di.InjectorFactory;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspectiveStack;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.internal.e4.migration.WorkbenchMigrationProcessor;

public class StartupPerspectiveModelProcessor {
	
	/**
	 * Always answers false, so code that asks this processor never sees a legacy workbench.
	 */
	public static class CEWorkbenchMigrationProcessor extends WorkbenchMigrationProcessor {		
		@Override
		public boolean isLegacyWorkbenchDetected() {
			return false;
		}
	}
	
	public StartupPerspectiveModelProcessor() {
		InjectorFactory.getDefault().addBinding(WorkbenchMigrationProcessor.class).implementedBy(CEWorkbenchMigrationProcessor.class);
	}
	
	@Execute
	public void process(MApplication app, EModelService modelService) {
		// Only the first perspective stack is changed; with no stack the model is left as it is.
		List<MPerspectiveStack> findElements = modelService.findElements(app, null, MPerspectiveStack.class, null);
		if (findElements.isEmpty())
			return;
        MPerspectiveStack stack = findElements.get(0);
		MPerspective selectedElement = (MPerspective) stack.getSelectedElement();
		// keep current perspective if it is the startup perspective
		if (selectedElement != null && "com.talmetra.cityengine.startupPerspective".equals(selectedElement.getElementId())) //$NON-NLS-1$
			return;
		MPerspective startupPerspective = null;
		// The first child whose element id matches is reused, so later duplicates are ignored.
		for (MPerspective perspective : stack.getChildren()) {
			if ("com.talmetra.cityengine.startupPerspective".equals(perspective.getElementId())) { //$NON-NLS-1$
				startupPerspective = perspective;
				break;
			}
		}
		if (startupPerspective != null)
            stack.setSelectedElement(startupPerspective);
		else {
			// The new perspective carries only its element id; nothing else is set on it here.
			startupPerspective = (MPerspective) modelService.createModelElement(MPerspective.class);
            startupPerspective.setElementId("com.talmetra.cityengine.startupPerspective"); //$NON-NLS-1$
			stack.getChildren().add(startupPerspective);
			stack.setSelectedElement(startupPerspective);
		}
	}

}
