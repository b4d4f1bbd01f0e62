/* Stand-in for the maker's RCP framework (org.corebounce): the save dialog. */
package org.corebounce.ui;

import java.io.File;

import org.corebounce.io.FileFormats;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public final class FileSaveDialogs {

	private FileSaveDialogs() {
	}

	/**
	 * Asks where to save, suggesting the file name in the folder (or the one last chosen under this
	 * id); the chosen name gets the first extension when it has none. Null on cancel.
	 */
	public static File saveAs(Shell shell, String id, String folder, String fileName, String title, FileFormats formats) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText(title);
		dialog.setOverwrite(true);
		dialog.setFileName(fileName);
		IEclipsePreferences lastFolders = InstanceScope.INSTANCE.getNode("org.corebounce.ui.saveAs");
		dialog.setFilterPath(folder != null ? folder : lastFolders.get(id, null));
		String[] extensions = formats.getExtensions();
		String[] filters = new String[extensions.length];
		for (int i = 0; i < extensions.length; i++) {
			filters[i] = "*" + extensions[i];
		}
		dialog.setFilterExtensions(filters);
		String path = dialog.open();
		if (path == null) {
			return null;
		}
		File file = new File(path);
		lastFolders.put(id, file.getParent());
		return file.getName().contains(".") ? file : new File(path + extensions[0]);
	}
}
