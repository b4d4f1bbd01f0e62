/* Stand-in for the maker's portal sharing library (com.esri.agol.common): a kind of item the sharing wizard shares. */
package com.esri.agol.common;

import com.esri.core.portal.PortalItemType;

import java.io.IOException;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Composite;

public interface IItemType {
	/** File extensions without the dot. */
	String[] getSourceExts();

	PortalItemType getType();

	boolean canPublish();

	/** The item's properties, read from the file. */
	Map<String, Object> createProps(IFile file);

	/** Appends what to warn of and what stops the sharing. */
	void verify(Map<String, Object> itemProps, StringBuilder warnings, StringBuilder errors);

	void packageItem(ProgressDialog dialog, IFile file, IPackageDialog packageDialog, Map<String, Object> itemProps) throws IOException, CoreException;

	void uploadItem(ProgressDialog dialog, IFile file, IPackageDialog packageDialog, Map<String, Object> itemProps, boolean forced) throws Exception;

	boolean hasAdditionalFilesPage();

	void addContent(Composite parent, IPackageDialogPage page);

	boolean canUpdateFile();
}
