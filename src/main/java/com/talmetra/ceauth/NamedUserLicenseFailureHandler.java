/*
 * Named-user variant of the license-failure prompt that inserts a "change user" choice between
 * retry and exit.
 */
package com.talmetra.ceauth;

import com.macrovision.flexlm.IAuthModule;
import com.talmetra.cityengine.I18N;

public class NamedUserLicenseFailureHandler extends DefaultLicenseFailureHandler {
    @Override
    protected String getMessage() {
        return I18N.LICENSE_NOT_VALIDATED_NAMED_USER.value();
    }

    @Override
    protected String[] getButtonLabels() {
        return new String[] { I18N.RETRY.value(), I18N.CHANGE_USER.value(), I18N.EXIT.value() };
    }

    @Override
    protected void handleSelection(IAuthModule module, int selection) {
        // Index 1 switches user. Exit (index 2) reaches the base handler as 1, while Retry (index
        // 0) passes through unchanged.
        if (selection == 1) {
            ((AuthModuleBrowser) module).switchLicenseUser();
        } else {
            if (selection > 1) {
                selection -= 1;
            }
            super.handleSelection(module, selection);
        }
    }

}
