/*
 * Runs in the start that follows ExitTests and checks what that start restored: no scene editor,
 * and the startup perspective. It then changes an open text file without saving it and exits
 * through the scripting interface with saving on, and checks that the change reached the file.
 */
package com.talmetra.cityengine.tests;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.check;

import com.talmetra.cityengine.ScriptInterfaceApplication;

import java.util.Arrays;

import org.eclipse.ui.texteditor.ITextEditor;

/** The next start, after ExitTests: the startup layout, no scene editor restored; the scripting exit with saving. */
public class ExitSaveTests {

	public void testNoSceneEditorIsRestoredAndExitSavesAll() throws Exception {
		check(Arrays.stream(WorkbenchTests.page().getEditorReferences()).noneMatch(r -> r.getId().endsWith(".cEModel")), "a scene editor was restored");
		check(WorkbenchTests.page().getPerspective().getId().endsWith(".startupPerspective"), "not the startup layout");
		ITextEditor text = (ITextEditor) WorkbenchTests.open("exit.txt", "original");
		// The document is changed but not saved, so only the save made on exit can bring the new
		// text to the file.
		text.getDocumentProvider().getDocument(text.getEditorInput()).set("saved on exit");
		// Passing true asks the exit to save every editor.
		ScriptInterfaceApplication.exitApplication(true);
		// The file is read back to see what was actually written, not what the editor holds.
		check(WorkbenchTests.read("exit.txt").equals("saved on exit"), "saved");
	}
}
