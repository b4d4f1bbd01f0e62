/* Stand-in for the maker's RCP framework (org.corebounce): menu entries for the recently opened files. */
package org.corebounce.editors;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.ide.IDE;

/** One numbered entry a file of the editor history; choosing one opens it in its editor. */
public class OpenRecentEditorMenu extends ContributionItem {

	private final IWorkbenchWindow window;

	public OpenRecentEditorMenu(IWorkbenchWindow window) {
		super("openRecent");
		this.window = window;
	}

	@Override
	public boolean isDynamic() {
		return true;
	}

	@Override
	public void fill(Menu menu, int index) {
		int n = 0;
		for (String[] entry : EditorHistoryService.INSTANCE.getRecent()) {
			MenuItem item = new MenuItem(menu, SWT.PUSH, index + n++);
			item.setText(n + " " + new Path(entry[1]).lastSegment());
			item.addListener(SWT.Selection, e -> {
				try {
					IDE.openEditor(window.getActivePage(), ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(entry[1])), entry[0]);
				} catch (PartInitException ex) {
					org.corebounce.ui.Activator.getDefault().log.severe("Could not open " + entry[1], ex);
				}
			});
		}
	}
}
