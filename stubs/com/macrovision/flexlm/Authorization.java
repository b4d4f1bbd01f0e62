/* Stand-in for the licensing library (com.macrovision.flexlm) and its licence server, which always refuses. */
package com.macrovision.flexlm;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

/**
 * Licence tokens and the modules that get them. The program's licence (ceToken) is refused: it
 * carries a FlexlmException and never a token. Without a licence source (LM_LICENSE_FILE, as
 * environment variable or system property) the code is -1; with one it is -15, since no licence
 * server answers here. A token that a module gets is refused its licence too (AuthToken.setToken).
 */
public final class Authorization {

	public enum Module {
		NONE, BROWSER
	}

	public static AuthToken ceToken = checkoutLicense();

	private static final Map<Module, IAuthModule> MODULES = new EnumMap<>(Module.class);
	private static final List<AuthToken> TOKENS = new ArrayList<>();
	private static ILicenseFailureHandler defaultLicenseFailureHandler;

	private Authorization() {
	}

	private static AuthToken checkoutLicense() {
		String source = System.getProperty("LM_LICENSE_FILE", System.getenv("LM_LICENSE_FILE"));
		AuthToken token = new AuthToken("");
		if (source == null || source.isEmpty()) {
			token.setException(new FlexlmException(-1, "Cannot find license file."));
		} else {
			// This stub gives -15 without trying to reach the server named by source; FlexLM gives
			// that code only after a connection attempt fails.
			token.setException(new FlexlmException(-15, "Cannot connect to license server system " + source + "."));
		}
		return token;
	}

	public static void addAuthModule(IAuthModule module) {
		MODULES.put(module.getModule(), module);
	}

	public static void setDefaultLicenseFailureHandler(ILicenseFailureHandler handler) {
		defaultLicenseFailureHandler = handler;
	}

	/** Starts a request through the module; NONE gives an empty token at once. */
	public static synchronized Future<AuthToken> requestToken(Module module, String serviceUrl) {
		AuthToken token = new AuthToken(serviceUrl);
		TOKENS.add(token);
		if (module == Module.NONE) {
			token.done();
		} else {
			MODULES.get(module).requestToken(serviceUrl, token);
		}
		return token;
	}

	/** The tokens requested for services at this origin ("https://host"). */
	public static synchronized List<AuthToken> getTokens(String origin) {
		List<AuthToken> tokens = new ArrayList<>();
		for (AuthToken token : TOKENS) {
			if (token.serviceURL.startsWith(origin)) {
				tokens.add(token);
			}
		}
		return tokens;
	}

	/** Forgets the tokens of the service. */
	public static synchronized void dispose(String serviceUrl) {
		TOKENS.removeIf(token -> token.serviceURL.equals(serviceUrl));
	}
}
