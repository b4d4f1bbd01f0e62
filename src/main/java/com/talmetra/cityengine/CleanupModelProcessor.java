/*
 * e4 model processor that receives the application model and model service through @Execute. It
 * first copies view-extension icons onto every part in the model, then removes the image-caching
 * editor registry addon from the application's addons.
 */
package com.talmetra.cityengine;

import java.util.Iterator;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

public class CleanupModelProcessor {
    
    @Execute
    public void process(MApplication sessApp, EModelService modelService) {
        reloadPartIcons(sessApp, modelService);

        //
        // remove the image caching editor registry addon
        //
        
        for (Iterator<MAddon> it = sessApp.getAddons().iterator(); it.hasNext();) {
            MAddon addon = it.next();
            // Matched by URI suffix, so any bundle prefix counts; removal goes through the
            // iterator to avoid a concurrent modification during the loop.
            if (addon.getContributionURI().endsWith("com.talmetra.cityengine.ImageCachingEditorRegistryAddon")) {
                it.remove();
            }
        }
    }
    
    
    /**
     * Reload the part icons from the contributed view extensions.
     * 
     * @param application
     * @param modelService
     */
    private void reloadPartIcons(MApplication application, EModelService modelService) {
        IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
        IConfigurationElement[] configs = extensionRegistry.getConfigurationElementsFor("org.eclipse.ui.views");

        // Searches everywhere, including shared elements, and the always-true filter accepts every
        // part found.
        for (MPart part : modelService.findElements(application, MPart.class, EModelService.ANYWHERE | EModelService.IN_SHARED_ELEMENTS, (e) -> true)) {
            for (IConfigurationElement config : configs) {
                String id = config.getAttribute("id");

                // Prefix match: a part id such as "...view.cE3D:0" matches an extension id
                // "...view.cE3D". The first matching extension ends the search, even if it
                // declares no icon, in which case the part keeps its current icon.
                if (part.getElementId().startsWith(id)) {
                    String icon = config.getAttribute("icon");
                    if (icon != null) {
                        part.setIconURI(icon);
                    }

                    break;
                }
            }
        }
    }
    
}
