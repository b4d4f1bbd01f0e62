/*
 * A menu action that opens items through an OpenCommand. Each instance owns its own OpenCommand,
 * and run executes it with a null event, logging any ExecutionException as a warning instead of
 * passing it on.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.ceui.commands.OpenCommand;
import com.talmetra.cityengine.I18N;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.ui.Activator;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/** the Open action, running the open command */
public class OpenAction extends Action implements ActionFactory.IWorkbenchAction
{  
  static final Log log = Activator.getDefault().log;
  static String ID = IDUtilities.id(OpenAction.class);

  private OpenCommand command = new OpenCommand();

  public OpenAction(IWorkbenchWindow window)
  {
    super(I18N.OPEN_.value());
    setId(ID);
    // Linking the action to the command ID lets the key bindings for that command apply to this
    // action.
    setActionDefinitionId(OpenCommand.ID);
  }

  @Override
  public void run()
  {
    try
    {
      command.execute(null);
    }
    catch (ExecutionException e)
    {
      log.warning(e);
    }
  }

  @Override
  public void dispose()
  {
  }
}
