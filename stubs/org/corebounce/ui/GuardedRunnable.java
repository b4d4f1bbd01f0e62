/* Stand-in for the maker's RCP framework (org.corebounce): work that runs only while its parts live. */
package org.corebounce.ui;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;

public abstract class GuardedRunnable implements Runnable {

	private final IWorkbenchPart[] parts;

	public GuardedRunnable() {
		this(new IWorkbenchPart[0]);
	}

	public GuardedRunnable(IWorkbenchPart[] parts) {
		this.parts = parts;
	}

	/** Runs runGuarded when each of the parts is still open. */
	@Override
	public final void run() {
		for (IWorkbenchPart part : parts) {
			if (!isOkToRun(part)) {
				return;
			}
		}
		runGuarded();
	}

	public abstract void runGuarded();

	/** False for no part, and for a part that was closed or whose widgets are disposed. */
	public static boolean isOkToRun(IWorkbenchPart part) {
		IWorkbenchPartSite site = part != null ? part.getSite() : null;
		if (site == null || site.getPage() == null || site.getPage().getReference(part) == null) {
			return false;
		}
		MPart model = site.getService(MPart.class);
		return model != null && model.getWidget() instanceof Control && !((Control) model.getWidget()).isDisposed();
	}
}
