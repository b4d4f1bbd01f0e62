/*
 * Development entry point: it sets safe mode from the launch context, runs the shared start logic,
 * and unless that returns a result, runs the workbench until it exits and maps its return code
 * through Restart.
 */
package com.talmetra.cityengine;

import org.corebounce.rcp.Restart;
import org.corebounce.util.Version;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DevelopmentApplication extends CEApplication {

    private ApplicationCommon app = new ApplicationCommon(Version.Type.DEVELOPMENT);

    /**
     * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext context)
     */
    @Override
    public Object start(IApplicationContext context) {

        int returnCode = IApplication.EXIT_OK;
        // Set before app.start, so the shared startup and later code such as editor restore
        // already see the safe-mode state.
        Version.setSafeMode(context);

        Object stopped = app.start(context);

        Display display = Display.getDefault();
        try {
            // A non-null result ends the launch without a workbench; the finally block still
            // disposes the display.
            if (stopped != null) {
                return stopped;
            }
            returnCode = PlatformUI.createAndRunWorkbench(display, getWorkbenchAdvisor());
            // The workbench return code is converted by Restart before being handed back to the
            // platform.
            return Restart.getApplicationReturnCode(returnCode);
        } finally {
            display.dispose();
        }
    }

    /**
     * @see org.eclipse.equinox.app.IApplication#stop()
     */
    @Override
    public void stop() {
       app.stop();
    }

}
