/*
 * Shows a warning dialog when a license refresh fails and offers Retry or Exit. Retry calls the
 * module's refreshToken on the central token. Exit closes the workbench and, once that succeeds,
 * stops further retries.
 */
package com.talmetra.ceauth;

import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.FlexlmException;
import com.macrovision.flexlm.IAuthModule;
import com.macrovision.flexlm.ILicenseFailureHandler;
import com.talmetra.cityengine.I18N;
import com.talmetra.cityengine.ReleaseApplication;

import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;

public class DefaultLicenseFailureHandler implements ILicenseFailureHandler {

	/**
	 * Read by retryLicenseRefresh. It starts true and becomes false only after Exit has closed the
	 * workbench.
	 */
	private boolean retry = true;
	
	public DefaultLicenseFailureHandler() {
	}

	@Override
	public void licenseRefreshFailed(IAuthModule module) {
		// The dialog must run on the UI thread, so it is scheduled on the SWT exec domain
		// synchronously.
		ExecDomain.SWT.schedule(()-> showLicenseValidationFailedDialog(module), Exec.SYNC);
	}

	private void showLicenseValidationFailedDialog(IAuthModule module) {
		String msgDialog = getMessage();
		String[] buttons = getButtonLabels();
		MessageDialog dialog = new MessageDialog(WorkbenchUtilities.getActiveShell(),
				I18N.LICENSE_VALIDATION_FAILED.value(), null, msgDialog, MessageDialog.WARNING, buttons, 0);
		handleSelection(module, dialog.open());
	}

	@Override
	public boolean retryLicenseRefresh() {
		return retry;
	}

	protected String getMessage() {
		// The text comes from the exception stored on the central token. Flexlm exceptions get
		// their dedicated message, other exceptions their plain message, and no exception adds
		// nothing.
		Throwable t = Authorization.ceToken.getException();
		
		String msgDialog = I18N.LICENSE_NOT_VALIDATED.value();
		if (t instanceof FlexlmException)
			msgDialog += "\n\n" + ReleaseApplication.getFlexlmErrorMessage((FlexlmException)t);
		else if (t != null && t.getMessage() != null)
			msgDialog += "\n\n" + t.getMessage();
		return msgDialog;
	}

	protected String[] getButtonLabels() {
		String[] buttons = new String[]{I18N.RETRY.value(), I18N.EXIT.value()};
		return buttons;
	}

	protected void handleSelection(IAuthModule module, int buttonIndex) {
		// Index 0 is Retry. Values below zero, as when the dialog is closed without a button, are
		// also treated as Retry. If the workbench refuses to close, retry stays true.
		if (buttonIndex <= 0)
			module.refreshToken(Authorization.ceToken);
		else if (PlatformUI.getWorkbench().close())
			retry = false;
	}
}
