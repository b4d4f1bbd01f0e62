/* Stand-in for the scene editor's commands (com.talmetra.ceui, another part of the product): File > Open. */
package com.talmetra.ceui.commands;

import java.io.File;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.ide.IDE;

/** Asks for a file and opens it in its editor: a scene (".cej") in the scene editor. */
public class OpenCommand extends AbstractHandler {

	public static final String ID = "com.talmetra.ceui.commands.open";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException {
		FileDialog dialog = new FileDialog(WorkbenchUtilities.getActiveShell(), SWT.OPEN);
		dialog.setFilterExtensions(new String[] { "*.cej", "*.*" });
		dialog.setFilterPath(WorkspaceResources.toFile(WorkspaceResources.getWorkspaceRoot()).getPath());
		String path = dialog.open();
		if (path == null) {
			return null;
		}
		IWorkbenchPage page = WorkbenchUtilities.getActivePage();
		try {
			IFile[] files = WorkspaceResources.toIFile(new File(path));
			if (files.length > 0) {
				IDE.openEditor(page, files[0]);
			} else {
				IDE.openEditorOnFileStore(page, EFS.getLocalFileSystem().getStore(new File(path).toURI()));
			}
		} catch (CoreException e) {
			throw new ExecutionException("Cannot open " + path, e);
		}
		return null;
	}
}
