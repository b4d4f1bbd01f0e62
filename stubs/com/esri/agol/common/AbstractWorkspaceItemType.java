/* Stand-in for the maker's portal sharing library (com.esri.agol.common): what the item types of workspace files share. */
package com.esri.agol.common;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.corebounce.io.IOUtilities;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;

/** A workspace file shared as it is: its title is its name, its package the file itself. */
public abstract class AbstractWorkspaceItemType implements IItemType {

	@Override
	public Map<String, Object> createProps(IFile file) {
		Map<String, Object> props = new HashMap<>();
		props.put("title", TextUtilities.stripFileExtension(file.getName()));
		return props;
	}

	@Override
	public void verify(Map<String, Object> itemProps, StringBuilder warnings, StringBuilder errors) {
	}

	@Override
	public void packageItem(ProgressDialog dialog, IFile file, IPackageDialog packageDialog, Map<String, Object> itemProps) throws IOException {
		dialog.setMessage("Packaging " + file.getName());
		IOUtilities.copy(WorkspaceResources.toFile(file), packageDialog.getPackageFile());
	}

	@Override
	public void uploadItem(ProgressDialog dialog, IFile file, IPackageDialog packageDialog, Map<String, Object> itemProps, boolean forced) throws IOException {
		IPortalData portal = packageDialog.getPortal();
		portal.getPortal().addOrUpdateItem(packageDialog.getExistingItem(), itemProps, portal.getUser(), dialog, WorkspaceResources.toFile(file));
	}

	@Override
	public boolean hasAdditionalFilesPage() {
		return false;
	}

	@Override
	public void addContent(Composite parent, IPackageDialogPage page) {
	}

	@Override
	public boolean canUpdateFile() {
		return false;
	}

	@Override
	public String toString() {
		return getType().toString();
	}
}
