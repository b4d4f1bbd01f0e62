/*
 * Base class for the application entry points: subclasses implement start and stop, and
 * getWorkbenchAdvisor supplies the advisor they hand to the workbench.
 */
package com.talmetra.cityengine;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.application.WorkbenchAdvisor;

public abstract class CEApplication implements IApplication {

    /**
     * Returns a new advisor on each call; subclasses can override this to supply a specialized
     * advisor.
     */
    protected WorkbenchAdvisor getWorkbenchAdvisor() {
        return new ApplicationWorkbenchAdvisor();
    }

    /**
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext context)
     */
    @Override
    public abstract Object start(IApplicationContext context) throws Exception;

    /**
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    @Override
    public abstract void stop();

}
