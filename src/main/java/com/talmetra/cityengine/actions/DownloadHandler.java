package com.talmetra.cityengine.actions;

import com.talmetra.ceui.wizards.CEDownloadWizard;
import com.talmetra.cityengine.I18N;

import java.util.List;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.MPlaceholder;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.model.application.ui.basic.MPartSashContainer;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public final class DownloadHandler extends AbstractHandler
{
  /**
   * Nothing in this class reads this constant; the split below uses 8500 and 1500 directly.
   */
  private static final int PROGRESS_VIEW_RATIO = 15;

  public DownloadHandler()
  {
  }

  @Override
  public Object execute(ExecutionEvent event)
  {
    // Runs before the wizard opens, so the progress view can already show download jobs started
    // from it.
    openProgressView();
    // display download wizard
    new WizardDialog(WorkbenchUtilities.getActiveShell(),
        new CEDownloadWizard()) {
      @Override
      protected Button createButton(Composite parent, int id, String label,
          boolean defaultButton)
      {
        Button ret = super.createButton(parent, id, label, defaultButton);
        // Only the Finish button is relabelled; Back, Next and Cancel keep their default text.
        if (IDialogConstants.FINISH_ID == id)
        {
          ret.setText(I18N.DOWNLOAD.value());
        }
        return ret;
      }
    }.open();
    return null;
  }

  /**
   * Only acts when the startup perspective is active; any other perspective, or no selected
   * window, leaves the layout untouched.
   */
  private void openProgressView()
  {
    IWorkbench workbench = WorkbenchUtilities.getService(null,
        IWorkbench.class);
    EModelService modelService = WorkbenchUtilities
        .getService(null, EModelService.class);
    MApplication app = workbench.getApplication();
    MWindow activeWindow = app.getSelectedElement();
    // With no selected window there is no perspective to adjust, so the wizard opens without the
    // progress view.
    if (activeWindow == null)
    {
      return;
    }
    MPerspective activePerspective = modelService
        .getActivePerspective(activeWindow);
    if (activePerspective != null
        && "com.talmetra.cityengine.startupPerspective".equals(activePerspective
            .getElementId()))
    {
      // user is on the startup perspective
      MUIElement ceProgressPlaceholder = modelService.find(
          "org.corebounce.views.ProgressView", activePerspective);

      // A placeholder found here was added earlier and only needs showing again, so a second copy
      // is never inserted.
      if (ceProgressPlaceholder != null)
      {
        // the progress view placeholder exists
        // make it visible
        ceProgressPlaceholder.setToBeRendered(true);
        ceProgressPlaceholder.setVisible(true);
      }
      else
      {
        MPartStack partStackContainingNavigator = null;
        MPartSashContainer partContainingPartStack = null;

        // find the navigator and the part stack and sash containing it
        {
          List<MPlaceholder> searchResults = modelService.findElements(activePerspective,
              "com.talmetra.ceui.navigator", MPlaceholder.class, null,
              EModelService.IN_ANY_PERSPECTIVE);
          // Only the first navigator placeholder found in the startup perspective is used; if
          // there is none, the layout stays as it is.
          MUIElement navigatorPlaceholder = (searchResults.size() > 0 ? searchResults
              .get(0) : null);
          MUIElement navigatorContainer = navigatorPlaceholder != null ? modelService
              .getContainer(navigatorPlaceholder) : null;
          if (navigatorContainer instanceof MPartStack)
          {
            MUIElement stackContainer = modelService
                .getContainer(navigatorContainer);
            // The restructuring is done only when the navigator sits in a stack directly inside a
            // sash, since a new sash is wrapped around that stack.
            if (stackContainer instanceof MPartSashContainer)
            {
              partStackContainingNavigator = (MPartStack)navigatorContainer;
              partContainingPartStack = (MPartSashContainer)stackContainer;
            }
          }
        }

        // If the navigator was not found in a stack inside a sash, no progress view is added at
        // all.
        if (partContainingPartStack != null)
        {
          // insert progress view into perspective before navigator

          // create a Part-container that would hold
          // both the navigator and the progress view

          MPartSashContainer myNewPartSashContainer = modelService
              .createModelElement(MPartSashContainer.class);

          // put the new Part-container in the sash that originally
          // contained navigator only
          partContainingPartStack.getChildren()//
              .add(0, myNewPartSashContainer);

          // move original partStack with the navigator
          // into the myNewPartSashContainer

          modelService.move(partStackContainingNavigator,
              myNewPartSashContainer);

          // create a new progress view holding part
          MPart myProgressViewPart = modelService
              .createPart(modelService
                  .getPartDescriptor("org.corebounce.views.ProgressView"));

          // create a part stack
          MPartStack myNewPartStack = modelService
              .createModelElement(MPartStack.class);
          // insert new progress view part in the part stack
          myNewPartStack.getChildren().add(myProgressViewPart);

          // put this whole part stack into the newly created sash
          myNewPartSashContainer.getChildren().add(myNewPartStack);

          // take over the container data of the navigator part stack.
          // This describes size ratios of each part in the sash.
          myNewPartSashContainer.setContainerData(//
              partStackContainingNavigator.getContainerData());

          // change the ratio of divide between
          // the progress view and the navigator

          partStackContainingNavigator.setContainerData(Integer
              .toString(8500));
          // Sash container data is a relative weight: 8500 against 1500 gives the navigator 85%
          // and the progress view 15% of the new sash.
          myNewPartStack.setContainerData(Integer
              .toString(1500));
        }
      } // if navigator is found
      return;
    }
  }
}
