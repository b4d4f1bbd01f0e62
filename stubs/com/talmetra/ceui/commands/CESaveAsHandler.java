/* Stand-in for the scene editor's commands (com.talmetra.ceui, another part of the product): File > Save As. */
package com.talmetra.ceui.commands;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.handlers.HandlerUtil;

/** Saves the active editor under another name, when it allows that. */
public class CESaveAsHandler extends AbstractHandler {

	public static final String ID = "com.talmetra.ceui.commands.saveAs";

	@Override
	public Object execute(ExecutionEvent event) {
		IEditorPart editor = HandlerUtil.getActiveEditor(event);
		if (editor != null && editor.isSaveAsAllowed()) {
			editor.doSaveAs();
		}
		return null;
	}
}
