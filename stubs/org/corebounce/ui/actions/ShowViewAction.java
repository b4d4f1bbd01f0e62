/* Stand-in for the maker's RCP framework (org.corebounce): an action that shows a view. */
package org.corebounce.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;

public class ShowViewAction extends Action implements ActionFactory.IWorkbenchAction {

	private final IWorkbenchWindow window;
	private final String viewId;
	private final String label;

	/** newInstance: subclasses open another instance of the view on each run. */
	public ShowViewAction(IWorkbenchWindow window, String viewId, String label, boolean newInstance) {
		super(label);
		this.window = window;
		this.viewId = viewId;
		this.label = label;
	}

	public IWorkbenchWindow getWindow() {
		return window;
	}

	public String getViewID() {
		return viewId;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public void dispose() {
	}
}
