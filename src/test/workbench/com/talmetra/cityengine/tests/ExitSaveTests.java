package com.talmetra.cityengine.tests;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.check;

import com.talmetra.cityengine.ScriptInterfaceApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.ui.texteditor.ITextEditor;

/** The next start, after ExitTests: no scene editor is restored; the scripting exit with saving. */
public class ExitSaveTests {

	public void testNoSceneEditorIsRestoredAndExitSavesAll() throws Exception {
		check(Arrays.stream(WorkbenchTests.page().getEditorReferences()).noneMatch(r -> "com.talmetra.cityengine.editors.editor.cEModel".equals(r.getId())),
				"a scene editor was restored");
		ITextEditor text = (ITextEditor) WorkbenchTests.open("exit.txt", "original");
		text.getDocumentProvider().getDocument(text.getEditorInput()).set("saved on exit");
		Path textFile = WorkbenchTests.file("exit.txt", "").getLocation().toFile().toPath();
		ScriptInterfaceApplication.exitApplication(true);
		check(Files.readString(textFile).equals("saved on exit"), "saved");
	}
}
