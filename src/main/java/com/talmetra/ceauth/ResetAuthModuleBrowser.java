/*
 * Lets the preference-reset mechanism clear portal preferences through one static call.
 */
package com.talmetra.ceauth;

import com.esri.core.extensions.PortalPreferences;

import org.corebounce.ui.preferences.IPreferenceResetter;

/**
 * Resets the portal preferences.
 */
public class ResetAuthModuleBrowser implements IPreferenceResetter {
    @Override
    public void resetPreferences() {
        PortalPreferences.resetPreferences();
    }
}
