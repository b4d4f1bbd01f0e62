/*
 * Workbench advisor variant that, after the base post-startup work, removes five help-related
 * commands.
 */
package com.talmetra.cityengine;

import org.corebounce.ui.WorkbenchUtilities;

@SuppressWarnings("restriction")
public class GSApplicationWorkbenchAdvisor extends ApplicationWorkbenchAdvisor {
	
    @Override
    public void postStartup() {
        // The base startup runs first, so the removals act on the already initialized workbench.
        super.postStartup();
        
		WorkbenchUtilities.removeCommand("org.eclipse.ui.help.displayHelp");
		WorkbenchUtilities.removeCommand("org.eclipse.ui.help.dynamicHelp");
		WorkbenchUtilities.removeCommand("org.eclipse.ui.help.helpContents");
		WorkbenchUtilities.removeCommand("org.eclipse.ui.help.helpSearch");
		WorkbenchUtilities.removeCommand("org.eclipse.help.ui.indexcommand");
        
    }

}
