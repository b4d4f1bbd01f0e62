/* Stand-in for the scene model (com.talmetra.cemodel, another part of the product): the status line's coordinate-system display. */
package com.talmetra.cemodel;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.texteditor.StatusLineContributionItem;

/** Shows the coordinate system of the open scene, or nothing while none is open. */
public class SceneCoordSysDisplay {

	private final StatusLineContributionItem item;

	public SceneCoordSysDisplay(String id) {
		item = new StatusLineContributionItem(id, true, 24);
		Runnable update = () -> Display.getDefault().asyncExec(() -> {
			CEModel model = CEModelProvider.getDefault().getCurrentModel();
			item.setText(model != null ? model.getCoordinateSystem() : "");
		});
		CEModelProvider.getDefault().addListener(update);
		update.run();
	}

	public IContributionItem getUI() {
		return item;
	}
}
