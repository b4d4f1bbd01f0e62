/*
 * Checks that exiting through the scripting interface without saving starts closing the workbench
 * while a text editor and a scene are both dirty, and that neither file changes on disk.
 */
package com.talmetra.cityengine.tests;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.check;

import com.talmetra.cityengine.ScriptInterfaceApplication;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;

/** The scripting interface's exit, without saving: it ends the workbench. */
public class ExitTests {

	public void testExitWithoutSavingRevertsTextAndClosesDirtyScenes() throws Exception {
		ITextEditor text = (ITextEditor) WorkbenchTests.open("exit.txt", "original");
		text.getDocumentProvider().getDocument(text.getEditorInput()).set("changed");
		WorkbenchTests.open("scenes/kept.cej", WorkbenchTests.SCENE);
		IEditorPart scene = WorkbenchTests.open("scenes/unsaved.cej", WorkbenchTests.SCENE);
		WorkbenchTests.sceneText().setText("changed=1\n");
		check(text.isDirty() && scene.isDirty(), "both dirty");
		// The false argument means no save. Afterwards the workbench may be closing or may have
		// stopped running, so the check accepts either state.
		ScriptInterfaceApplication.exitApplication(false);
		check(PlatformUI.getWorkbench().isClosing() || !PlatformUI.isWorkbenchRunning(), "the workbench closes");
		check(WorkbenchTests.read("exit.txt").equals("original") && WorkbenchTests.read("scenes/unsaved.cej").equals(WorkbenchTests.SCENE), "nothing saved");
	}
}
