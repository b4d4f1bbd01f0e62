/* Stand-in for the maker's RCP framework (org.corebounce): editor helpers. */
package org.corebounce.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.ide.ResourceUtil;

public final class EditorUtilities {

	private EditorUtilities() {
	}

	/** Opens the file in its default editor. */
	public static IEditorPart openEditor(IWorkbenchPage page, IFile file, boolean activate) throws PartInitException {
		return IDE.openEditor(page, file, activate);
	}

	/** The workspace resource the editor shows, or null. */
	public static IResource getResource(IEditorPart editor) {
		return ResourceUtil.getResource(editor.getEditorInput());
	}
}
