/*
 * Script-callable exit that runs the shutdown on the SWT thread and waits for it to finish.
 * Without saving, it first discards unsaved editor changes; with saving, it saves all editors
 * without prompting and closes only if the save succeeded.
 */
package com.talmetra.cityengine;

import org.corebounce.rcp.Restart;
import org.corebounce.script.ScriptArgument;
import org.corebounce.script.ScriptMethod;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

public class ScriptInterfaceApplication {
	@ScriptMethod(name = "exit", description = "Safely shuts down CityEngine and optionally saves any open scene.")
	public static void exitApplication(@ScriptArgument(name = "save", defaultValue=ScriptArgument.Value.FALSE, description = "If true, any open scene will be saved.") final boolean saveOnExit) {
		ExecDomain.SWT.schedule(new Runnable() {
			@Override
			public void run() {
				// Dirty text editors are reverted in place and other dirty editors are closed
				// without saving, so the close that follows finds none of them dirty.
				if (!saveOnExit) {
					for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
						for (IWorkbenchPage page : window.getPages()) {
							for (IEditorReference editorRef : page.getEditorReferences()) {
								if (editorRef.isDirty()) {
									IEditorPart editor = editorRef.getEditor(false);
									if (editor instanceof ITextEditor) {
										((ITextEditor)editor).doRevertToSaved();
									} else {
										page.closeEditor(editor, false);
									}
								}
							}
						}
					}
					exit();
				} else {
					saveAndExit(false);
				}
			}
		}, Exec.SYNC);
	}
	
	private static void exit() {
		// Workbench state is saved before the workbench closes.
		Restart.saveWorkbenchState();
		PlatformUI.getWorkbench().close();
	}
	
	private static void saveAndExit(boolean confirm) {
		// A false result from saveAllEditors, as when saving is cancelled, leaves the workbench
		// open.
		if (PlatformUI.getWorkbench().saveAllEditors(confirm)) {
			exit();
		}
	}	
}
