/* Stand-in for the maker's RCP framework (org.corebounce): the workspace chooser, the platform's own. */
package org.corebounce.ui;

import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.internal.ide.IDEWorkbenchMessages;

@SuppressWarnings("restriction")
public class ChooseWorkspaceDialog extends org.eclipse.ui.internal.ide.ChooseWorkspaceDialog {

	private final String productName;

	public ChooseWorkspaceDialog(Shell parentShell, ChooseWorkspaceData launchData, boolean suppressAskAgain, boolean centerOnMonitor, String productName) {
		super(parentShell, launchData, suppressAskAgain, centerOnMonitor);
		this.productName = productName;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(NLS.bind(IDEWorkbenchMessages.ChooseWorkspaceDialog_dialogName, productName));
	}
}
