/* Stand-in for the maker's RCP framework (org.corebounce): the threads runnables are scheduled on. */
package org.corebounce.threads;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public enum ExecDomain {
	/** the display thread */
	SWT;

	/**
	 * SYNC runs at once on the display thread and waits for it from another thread; ASYNC is
	 * always queued, so it runs after the current event even on the display thread.
	 */
	public void schedule(Runnable runnable, Exec exec) {
		Display display = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench().getDisplay() : Display.getDefault();
		if (exec == Exec.ASYNC) {
			display.asyncExec(runnable);
		} else if (display.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			display.syncExec(runnable);
		}
	}
}
