/* Stand-in for the licensing library (com.macrovision.flexlm): a way of getting a licence token. */
package com.macrovision.flexlm;

public interface IAuthModule {
	Authorization.Module getModule();

	/** Starts getting a token for the service; the outcome is set on the token. */
	void requestToken(String serviceUrl, AuthToken token);

	void refreshToken(AuthToken token);

	ILicenseFailureHandler getLicenseFailureHandler();
}
