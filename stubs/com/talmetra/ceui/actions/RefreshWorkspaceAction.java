/* Stand-in for the scene editor's actions (com.talmetra.ceui, another part of the product): File > Refresh Workspace. */
package com.talmetra.ceui.actions;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.threads.Exec;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

/** Brings the whole workspace in line with the disk, in a background job. */
public class RefreshWorkspaceAction extends Action implements ActionFactory.IWorkbenchAction {

	public RefreshWorkspaceAction(IWorkbenchWindow window) {
		setId("com.talmetra.ceui.actions.refreshWorkspace");
	}

	@Override
	public void run() {
		try {
			WorkspaceResources.refresh(WorkspaceResources.getWorkspaceRoot(), Exec.ASYNC);
		} catch (CoreException e) {
			org.corebounce.ui.Activator.getDefault().log.severe("Could not refresh the workspace", e);
		}
	}

	@Override
	public void dispose() {
	}
}
