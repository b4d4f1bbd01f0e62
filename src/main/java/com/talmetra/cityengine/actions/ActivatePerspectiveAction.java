/*
 * A workbench action that switches to one fixed perspective. The constructor stores the target
 * perspective ID, the label and the image. run loads that perspective, or a clone of it, and then
 * substitutes the navigator in the model editor.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.ceui.editors.CEModelEditor;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Activator;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.actions.ActionFactory;

public class ActivatePerspectiveAction extends Action implements
    ActionFactory.IWorkbenchAction
{
  static final Log log = Activator.getDefault().log;
  static String ID = IDUtilities.id(ActivatePerspectiveAction.class);

  private String perspectiveId;

  public ActivatePerspectiveAction(ImageDescriptor imageDescriptor,
      String perspectiveId, String label)
  {
    super(label);
    this.perspectiveId = perspectiveId;
    // Every instance gets the same class-derived ID, so the ID does not tell the perspectives
    // apart.
    setId(ID);
    setImageDescriptor(imageDescriptor);
  }

  @Override
  public void run()
  {
    // Only a perspective whose ID lies outside the "com.talmetra." namespace is cloned; the
    // product's own perspectives are loaded directly.
    boolean clone = !WorkbenchUtilities.getActivePerspectiveId()//
        .startsWith("com.talmetra.");
    WorkbenchUtilities.loadPerspectiveOrClone(clone, perspectiveId);
    CEModelEditor.substituteNavigator();
  }

  @Override
  public void dispose()
  {
  }
}
