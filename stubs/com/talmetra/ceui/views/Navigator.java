/* Stand-in for the navigator (com.talmetra.ceui, another part of the product): the workspace's projects and files. */
package com.talmetra.ceui.views;

import org.corebounce.ui.Activator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.OpenWithMenu;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/** A tree of the workspace that follows its changes; a double click opens a file, its menu offers Open With. */
public class Navigator extends ViewPart {

	private TreeViewer viewer;
	private boolean previewAllScenes;

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new WorkbenchContentProvider());
		viewer.setLabelProvider(WorkbenchLabelProvider.getDecoratingWorkbenchLabelProvider());
		viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		getSite().setSelectionProvider(viewer);
		viewer.addDoubleClickListener(e -> {
			Object element = ((IStructuredSelection) e.getSelection()).getFirstElement();
			if (element instanceof IFile file) {
				try {
					IDE.openEditor(getSite().getPage(), file);
				} catch (PartInitException ex) {
					Activator.getDefault().log.severe("Could not open " + file.getName(), ex);
				}
			}
		});
		MenuManager menu = new MenuManager();
		menu.setRemoveAllWhenShown(true);
		menu.addMenuListener(m -> {
			if (viewer.getStructuredSelection().getFirstElement() instanceof IFile file) {
				MenuManager openWith = new MenuManager("Open With");
				openWith.add(new OpenWithMenu(getSite().getPage(), file));
				m.add(openWith);
			}
		});
		viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
	}

	/** Scene previews are drawn by the renderer, which is not part of this build; the choice is kept. */
	public void showPreview(boolean previewAllScenes) {
		this.previewAllScenes = previewAllScenes;
	}

	public boolean isPreviewAllScenes() {
		return previewAllScenes;
	}

	/** Selects and reveals the file. */
	public void show(IFile file) {
		viewer.setSelection(new StructuredSelection(file), true);
	}

	public TreeViewer getViewer() {
		return viewer;
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}
}
