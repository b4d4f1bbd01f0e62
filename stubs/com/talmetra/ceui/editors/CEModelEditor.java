/* Stand-in for the scene editor (com.talmetra.ceui, another part of the product): edits the stand-in scene file as text; no 3D is drawn. */
package com.talmetra.ceui.editors;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.views.Navigator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The scene editor of ".cej" files. The scene it shows is the current model while it is the
 * editor last focused; closing it ends the current model.
 */
public class CEModelEditor extends EditorPart {

	private static final String PREF_PERSPECTIVE = "lastScenePerspective";
	private static CEModelEditor current;

	private Text text;
	private String content;
	private CEModel model;
	private boolean dirty;

	public static CEModelEditor getCurrentCEEditor() {
		return current;
	}

	/** The perspective that was active when the last scene editor closed; null before. */
	public static String getSavedPespectiveId() {
		return preferences().get(PREF_PERSPECTIVE, null);
	}

	/** Has the navigators of the page show the current scene's file. */
	public static void substituteNavigator() {
		if (current != null && current.getEditorInput() instanceof IFileEditorInput input) {
			for (Navigator navigator : WorkbenchUtilities.getViews(Navigator.class, false)) {
				navigator.show(input.getFile());
			}
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		load(input);
	}

	private void load(IEditorInput input) throws PartInitException {
		try {
			content = Files.readString(Paths.get(((IURIEditorInput) input).getURI()), StandardCharsets.UTF_8);
			model = new CEModel(input.getName(), content);
		} catch (IOException | ClassCastException e) {
			throw new PartInitException("Cannot read the scene " + input.getName(), e);
		}
		setInput(input);
		setPartName(input.getName());
		makeCurrent();
	}

	private void makeCurrent() {
		if (current != this) {
			current = this;
			CEModelProvider.getDefault().setCurrentModel(model);
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		text = new Text(parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText(content);
		text.addModifyListener(e -> setDirty(true));
	}

	private void setDirty(boolean dirty) {
		this.dirty = dirty;
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		write(((IURIEditorInput) getEditorInput()), monitor);
	}

	/** Asks for a workspace file and saves the scene there; the editor then shows that file. */
	@Override
	public void doSaveAs() {
		SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
		if (getEditorInput() instanceof IFileEditorInput input) {
			dialog.setOriginalFile(input.getFile());
		}
		if (dialog.open() != SaveAsDialog.OK || dialog.getResult() == null) {
			return;
		}
		IPath path = dialog.getResult();
		IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path.getFileExtension() == null ? path.addFileExtension("cej") : path);
		FileEditorInput input = new FileEditorInput(file);
		write(input, null);
		setInputWithNotify(input);
		setPartName(input.getName());
	}

	private void write(IURIEditorInput input, IProgressMonitor monitor) {
		String newContent = text.getText();
		try {
			if (input instanceof IFileEditorInput fileInput) {
				IFile file = fileInput.getFile();
				ByteArrayInputStream bytes = new ByteArrayInputStream(newContent.getBytes(StandardCharsets.UTF_8));
				if (file.exists()) {
					file.setContents(bytes, true, true, monitor);
				} else {
					file.create(bytes, true, monitor);
				}
			} else {
				Files.writeString(Paths.get(input.getURI()), newContent, StandardCharsets.UTF_8);
			}
			content = newContent;
			model = new CEModel(input.getName(), content);
			current = null;
			makeCurrent();
			setDirty(false);
		} catch (CoreException | IOException e) {
			org.corebounce.ui.Activator.getDefault().log.severe("Could not save " + input.getName(), e);
		}
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void setFocus() {
		makeCurrent();
		text.setFocus();
	}

	/** Remembers the layout in use and ends the current model when this editor held it. */
	@Override
	public void dispose() {
		if (getSite().getPage().getPerspective() != null) {
			preferences().put(PREF_PERSPECTIVE, getSite().getPage().getPerspective().getId());
		}
		if (current == this) {
			current = null;
			CEModelProvider.getDefault().setCurrentModel(null);
		}
		super.dispose();
	}

	private static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode("com.talmetra.ceui");
	}
}
