/* Stand-in for the maker's portal library (com.esri.core.internal.io.handler): HTTP requests to portals. */
package com.esri.core.internal.io.handler;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public final class HttpHandler {

	private static final CloseableHttpClient CLIENT = HttpClients.createSystem();

	/** Messages of the portal's error codes; {0} is the user, {1} the detail. */
	private static final Map<String, String> MESSAGES = Map.of(
			"OAUTH_0020", "The user {0} could not be authorized: the sign-in has expired.",
			"20", "The user {0} could not be authorized: the sign-in has expired.",
			"OAUTH_0021", "The user {0} could not be authorized: the sign-in was revoked.",
			"21", "The user {0} could not be authorized: the sign-in was revoked.",
			"OAUTH_0033", "The user {0} is not allowed to use this application.",
			"33", "The user {0} is not allowed to use this application.",
			"INVALID_REQUEST_Unauthorized", "The user {0} is not licensed to use CityEngine.");

	private HttpHandler() {
	}

	/** Sends the request through the system's proxies. */
	public static HttpResponse execute(HttpUriRequest request) throws IOException {
		return CLIENT.execute(request);
	}

	/** The message of a portal error code for the user; an unknown code is named with the detail. */
	public static String getErrorMessage(String errorCode, String user, String detail) {
		String message = MESSAGES.get(errorCode);
		if (message == null) {
			message = "The portal answered with error {2} for the user {0}. {1}";
		}
		return MessageFormat.format(message, user, detail != null ? detail : "", errorCode).trim();
	}
}
