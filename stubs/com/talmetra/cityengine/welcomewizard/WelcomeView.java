/* Stand-in for the welcome views (com.talmetra.cityengine.welcomewizard, another part of the product). */
package com.talmetra.cityengine.welcomewizard;

import org.eclipse.core.commands.common.NotDefinedException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.handlers.IHandlerService;

/** A greeting and the offer to download, which runs the download command. */
public class WelcomeView extends org.eclipse.ui.part.ViewPart {

	public static final String DOWNLOAD_COMMAND = "com.talmetra.cityengine.actions.download";

	private Link download;

	@Override
	public void createPartControl(Composite parent) {
		parent.setLayout(new GridLayout());
		new Label(parent, SWT.NONE).setText(getPartName());
		download = new Link(parent, SWT.NONE);
		download.setText("<a>Download...</a>");
		download.addListener(SWT.Selection, e -> {
			try {
				getSite().getService(IHandlerService.class).executeCommand(DOWNLOAD_COMMAND, null);
			} catch (NotDefinedException | org.eclipse.core.commands.ExecutionException | org.eclipse.core.commands.NotEnabledException
					| org.eclipse.core.commands.NotHandledException ex) {
				org.corebounce.ui.Activator.getDefault().log.severe("Could not download", ex);
			}
		});
	}

	@Override
	public void setFocus() {
		download.setFocus();
	}
}
