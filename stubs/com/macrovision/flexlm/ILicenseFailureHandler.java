/* Stand-in for the licensing library (com.macrovision.flexlm): told when a licence token could not be refreshed. */
package com.macrovision.flexlm;

public interface ILicenseFailureHandler {
	void licenseRefreshFailed(IAuthModule module);

	/** False once the library should stop refreshing. */
	boolean retryLicenseRefresh();
}
