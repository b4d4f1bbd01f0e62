/*
 * A save-as menu action backed by the CE save-as command. CommandAction runs the command with the
 * given ID, and the constructor reuses the standard workbench save-as label, tooltip and help
 * context.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.ceui.commands.CESaveAsHandler;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.actions.CommandAction;

/** the Save-As action, bound to the CE save-as command */
public class SaveAsAction extends CommandAction implements ActionFactory.IWorkbenchAction
{
  public SaveAsAction(IWorkbenchWindow window)
  {
    super(window, CESaveAsHandler.ID);
    // The action ID equals the command ID.
    setId(CESaveAsHandler.ID);
    setText(WorkbenchMessages.SaveAs_text);
    setToolTipText(WorkbenchMessages.SaveAs_toolTip);
    window
        .getWorkbench()
        .getHelpSystem()
        .setHelp(this,
            "org.eclipse.ui.save_as_action_context"); //$NON-NLS-1$
  }
}
