/* Stand-in for the maker's portal library (com.esri.core.extensions): portals and their sign-in addresses. */
package com.esri.core.extensions;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class XPortal {

	/** The portals; each one's address is a setting (the system property it names). */
	public enum Endpoint {
		AGO("cityengine.portalURL"), DEVEXT("cityengine.portalURL.devext"), QAEXT("cityengine.portalURL.qaext");

		private final String property;

		Endpoint(String property) {
			this.property = property;
		}

		public String getURL() {
			return System.getProperty(property, "");
		}
	}

	/** The applications a portal knows by client id. */
	public enum ClientID {
		CityEngine, arcgisonline, cityenginedesktop
	}

	public enum ResponseType {
		code, token
	}

	private XPortal() {
	}

	/**
	 * The portal's sign-in page: "<portal>/sharing/rest/oauth2/authorize?client_id=...&response_type=...
	 * &expiration=...&redirect_uri=...", and "&locale=..." when a locale is given.
	 */
	public static String authorizationURL(Endpoint endpoint, String locale, ClientID clientId, String redirectUri, ResponseType responseType, long expirationMinutes) {
		return endpoint.getURL() + "/sharing/rest/oauth2/authorize?client_id=" + clientId + "&response_type=" + responseType + "&expiration=" + expirationMinutes
				+ "&redirect_uri=" + URLEncoder.encode(redirectUri, StandardCharsets.UTF_8) + (locale != null ? "&locale=" + locale : "");
	}
}
