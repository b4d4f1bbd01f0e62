/*
 * Obtains and refreshes an OAuth access token for a portal service URL for the licensing
 * framework. requestToken first checks that the server is reachable and copies the URL's
 * parameters into the AuthToken. When the URL asks for an authorization code and the user chose to
 * stay signed in, it tries the stored refresh token; otherwise it opens a LoginDialog. The
 * token-producing paths go through updateToken, which sets the token, validates app access and
 * persists the refresh token. The AuthToken serves as a shared key/value map: URL parameters and
 * JSON responses are written into it, and the error keys it holds decide which exception
 * updateError sets.
 */
package com.talmetra.ceauth;

import com.esri.core.extensions.PortalPreferences;
import com.esri.core.extensions.XPortal;
import com.esri.core.internal.io.handler.HttpHandler;
import com.esri.swtchr.BrowserManager;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.IAuthModule;
import com.macrovision.flexlm.ILicenseFailureHandler;
import com.talmetra.cityengine.Activator;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.corebounce.io.IOUtilities;
import org.eclipse.swt.widgets.Display;

public class AuthModuleBrowser implements IAuthModule {

	static final String PARAM_VALID = "valid";
	static final String PARAM_TOKEN = "token";
	static final String PARAM_USERNAME = "username";
	static final String PARAM_REDIRECT_URI = "redirect_uri";
	static final String PARAM_CODE = "code";
	static final String PARAM_REFRESH_TOKEN = "refresh_token";
	static final String PARAM_ACCESS_TOKEN = "access_token";
	static final String PARAM_EXPIRES_IN = "expires_in";	
	static final String PARAM_RESPONSE_TYPE = "response_type";
	static final String PARAM_ERROR_CODE = "error_code";
	static final String PARAM_ERROR_MESSAGE = "error_message";
	static final String PARAM_MESSAGE = "message";
	static final String PARAM_ERROR_DESCRIPTION = "error_description";
	static final String PARAM_ERROR_DESC = "error_desc";
	static final String PARAM_GRANT_TYPE = "grant_type";
	static final String PARAM_CLIENT_ID = "client_id";
	static final String PARAM_ERROR = "error";
	static final String PARAM_CODE_VERIFIER = "code_verifier";

	static final String GRANT_TYPE_AUTHORIZATION_CODE= "authorization_code";
	static final String GRANT_TYPE_EXCHANGE_REFRESH_TOKEN = "exchange_refresh_token";

	static final String ENDPOINT_OAUTH2 = "/sharing/rest/oauth2";	
	static final String ENDPOINT_TOKEN = ENDPOINT_OAUTH2 + "/token";
	static final String ENDPOINT_VALIDATE_APP_ACCESS = ENDPOINT_OAUTH2 + "/validateAppAccess";

	static final String COOKIE_ESRI_AUTH = "esri_auth";

	/**
	 * Shared by doHttpPost and validateAppAccess; backing it with an ObjectMapper is what lets
	 * parsers call readValueAsTree.
	 */
	private static JsonFactory jsonFact = new JsonFactory(new ObjectMapper());

	/**
	 * Per instance and handed out unchanged by getLicenseFailureHandler.
	 */
	private ILicenseFailureHandler licenseFailureHandler = new NamedUserLicenseFailureHandler();

	@Override
	public Authorization.Module getModule() {
		return Authorization.Module.BROWSER;
	}

	@Override
	public void requestToken(String serviceUrl, AuthToken token) {

		try {
			// A failed connection is recorded on the token and ends the request, so no login
			// dialog is ever shown for an unreachable server.
			checkConnection(serviceUrl, token);
		}
		catch (Throwable t) {
			token.setException(t);
			return;
		}

		String responseType = XPortal.ResponseType.code.toString();
		// The authorization-code flow is detected by the literal substring "response_type=code" in
		// the URL, and only that flow tries the stored refresh token.
		boolean useAuthCode = serviceUrl.contains(PARAM_RESPONSE_TYPE + "=" + responseType);

		PortalPreferences portalPref = new PortalPreferences(serviceUrl);

		// Any failure in this block, such as a rejected refresh token, is swallowed so that
		// control falls through to the interactive login.
		try {

			// Seeds the token with redirect_uri, client_id and the other URL parameters that
			// exchangeRefreshToken and doHttpPost read back.
			updateTokenFromURL(serviceUrl, token);

			// let's try to use the refresh token
			if (useAuthCode && portalPref.getBoolean("keep_signed_in")) {
				String clientIdFromStore = portalPref.getString(PARAM_CLIENT_ID);
				// doHttpPost sends client_id from the token, so a non-empty stored value is put
				// there before the exchange.
				if (clientIdFromStore.length() > 0) {
					token.put(PARAM_CLIENT_ID, clientIdFromStore);
				}
				exchangeRefreshToken(token, portalPref.getString(PARAM_REFRESH_TOKEN));
				updateToken(token, true);
				if (token.hasToken() && !token.isExpired()) {
					return;
				}
				// Error keys left by the failed exchange are removed so they do not turn the
				// following dialog flow into an error.
				clearError(token);
			}
		} catch (Throwable t) {
		}

		// we don't have a valid refresh token, we need to re-authenticate user in popup dialog
		LoginDialog dlg = new LoginDialog(this, token, serviceUrl, useAuthCode, portalPref);
		// A null current display means this thread is not the UI thread, so the dialog is handed
		// to the default display; on the UI thread a poll procedure pumps the SWT event queue
		// while the token is awaited.
		if (Display.getCurrent() == null) {
			// invoked from different thread than Display availability - using display's thread exec
			Display.getDefault().asyncExec(dlg::open);

		} else {
			// Display available - poll using Display's readAndDispatch
			token.setPollProc(() -> { while (Display.getCurrent().readAndDispatch()); }, 20);
			dlg.open();
		}
	}

	/**
	 * Sends the exchange_refresh_token grant; doHttpPost appends client_id and stores the response
	 * fields in the token.
	 */
	private void exchangeRefreshToken(AuthToken authToken, String refToken) throws IOException {
		List<NameValuePair> formparams = new ArrayList<NameValuePair>();
		formparams.add(new BasicNameValuePair(PARAM_GRANT_TYPE, GRANT_TYPE_EXCHANGE_REFRESH_TOKEN));
		formparams.add(new BasicNameValuePair(PARAM_REFRESH_TOKEN, refToken));
		formparams.add(new BasicNameValuePair(PARAM_REDIRECT_URI, authToken.getString(PARAM_REDIRECT_URI)));
		doHttpPost(authToken, formparams);
	}

	/**
	 * Probes the server with a GET only when no registered token for the same scheme and host
	 * already has a token. A null response entity, a bad URI and I/O errors all become
	 * CONNECTION_ERROR. The content stream is closed unread.
	 */
	private void checkConnection(String serviceUrl, AuthToken token) throws BrowserAuthException {
		try {
			URI serviceURI = new URI(serviceUrl);
			boolean hasToken = false;
			for (AuthToken t : Authorization.getTokens(serviceURI.getScheme() + "://" + serviceURI.getHost())) {
				hasToken |= t.hasToken();
			}
			if (!hasToken) {
				HttpGet get = new HttpGet(serviceURI);
				HttpEntity response_entity = HttpHandler.execute(get).getEntity();
				if (response_entity == null) {
					throw new BrowserAuthException("Cannot connect to server", BrowserAuthException.CONNECTION_ERROR);
				}
				response_entity.getContent().close();
			}

		} catch (URISyntaxException | IOException e) {
			throw new BrowserAuthException("Cannot connect to server: " + e.getMessage(), e, BrowserAuthException.CONNECTION_ERROR);
		}
	}

	/**
	 * Also removes "code", because doHttpPost stores the fields of a JSON error object, such as
	 * its code, under their own names.
	 */
	private void clearError(AuthToken token) {
		token.remove(PARAM_ERROR);
		token.remove(PARAM_CODE);
		token.remove(PARAM_ERROR_DESC);
		token.remove(PARAM_ERROR_DESCRIPTION);
		token.remove(PARAM_MESSAGE);
	}

	void updateTokenFromURL(String url, AuthToken token) {
		// parts are '?' and '&' separated name=value; url encoded
		String[] assignments = url.split("[&?#]");
		for (String assignment : assignments) {
			try {
				int index = assignment.indexOf("=");
				String name = index > 0 ? URLDecoder.decode(assignment.substring(0, index), StandardCharsets.UTF_8) : assignment;
				String prevValue;
				String param = index > 0 && assignment.length() > index + 1 ? URLDecoder.decode(assignment.substring(index + 1), StandardCharsets.UTF_8) : null;

				if ((prevValue = token.getString(name)) != null && !prevValue.equals(param)) {
					param = prevValue + "&" + param;
				}

				token.put(name, param);

			} catch (Throwable t) {
				token.setException(t);
				return;
			}
		}
	}

	/**
	 * The code is posted only if the redirect carried a code and no error. A code verifier is sent
	 * only when one is given. updateToken and updateError still run either way, so an error from
	 * the redirect ends in an exception and done().
	 */
	void requestTokenFromCode(AuthToken token, boolean keepSignedIn, String codeVerifier) {

		if (!token.containsKey(PARAM_ERROR) && token.containsKey(PARAM_CODE)) {
			try {
				List<NameValuePair> formparams = new ArrayList<NameValuePair>();

				formparams.add(new BasicNameValuePair(PARAM_GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE));
				formparams.add(new BasicNameValuePair(PARAM_REDIRECT_URI, token.getString(PARAM_REDIRECT_URI, 0)));
				formparams.add(new BasicNameValuePair(PARAM_CODE, token.getString(PARAM_CODE)));
				if (codeVerifier != null) {
					formparams.add(new BasicNameValuePair(PARAM_CODE_VERIFIER, codeVerifier));
				}
				doHttpPost(token, formparams);
			}
			catch (Throwable t) {
				token.setException(t);
			}
		}

		updateToken(token, keepSignedIn);
		updateError(token);
	}


	/**
	 * Sets the access token, validates app access and optionally persists the refresh token.
	 * @param token
	 * @param keepSignedIn
	 */
	private void updateToken(AuthToken token, boolean keepSignedIn) {

		// expires_in is read as seconds. For example, "7200" gives now plus 7,200,000 ms. Without
		// it, the token never expires (Long.MAX_VALUE). A non-numeric value throws
		// NumberFormatException out of this method.
		if (token.containsKey(PARAM_ACCESS_TOKEN)) {
			long access_validTo = Long.MAX_VALUE;
			if (token.containsKey(PARAM_EXPIRES_IN)) {
				access_validTo = System.currentTimeMillis() + 1000 * Long.parseLong(token.getString(PARAM_EXPIRES_IN));
			}

			token.setToken(getModule(), token.getString(PARAM_ACCESS_TOKEN), access_validTo);

			// A refused app check becomes a NO_LICENSE exception. Stored preferences and the
			// COOKIE_ESRI_AUTH cookie are wiped so that the next sign-in does not reuse them.
			if (!validateAppAccess(token)) {
				token.setException(BrowserAuthException.fromErrorCode(BrowserAuthException.INVALID_REQUEST_UNAUTHORIZED, token.getString(PARAM_USERNAME)));
				clearKeepSignedIn(token);

			} else if (keepSignedIn && token.containsKey(PARAM_REFRESH_TOKEN)) {
				PortalPreferences ppref = new PortalPreferences(token.serviceURL);
				ppref.setValue(PARAM_REFRESH_TOKEN, token.getString(PARAM_REFRESH_TOKEN));
				String client_id = (String) token.get(PARAM_CLIENT_ID);
				// client_id is persisted only when the service URL does not already carry it;
				// requestToken puts the stored value back into the token.
				if (!token.serviceURL.contains(PARAM_CLIENT_ID + "=" + client_id)) {
					ppref.setValue(PARAM_CLIENT_ID, client_id);
				}
			}
		}
	}

	/**
	 * An error_code maps through fromErrorCode. Otherwise the message is the first present of
	 * error_message, message, error_description and error_desc, and the exact denial text maps to
	 * AUTHENTICATION_ABORTED. done() is called only when an error is present.
	 */
	void updateError(AuthToken token) {
		if (token.containsKey(PARAM_ERROR)) {
			if (token.containsKey(PARAM_ERROR_CODE)) {
				token.setException(BrowserAuthException.fromErrorCode(token.getString(PARAM_ERROR_CODE), token.getString(PARAM_USERNAME)));

			} else {
				int reason = BrowserAuthException.GENERAL_ERROR;
				String msg = "Unknown error";
				Optional<String> result = Arrays.asList(PARAM_ERROR_MESSAGE, PARAM_MESSAGE, PARAM_ERROR_DESCRIPTION, PARAM_ERROR_DESC).stream().filter(token::containsKey).findFirst();
				if (result.isPresent()) {
					msg = token.getString(result.get());
					if ("The user denied your request.".equals(msg)) {
						reason = BrowserAuthException.AUTHENTICATION_ABORTED;
					}
				}
				token.setException(new BrowserAuthException(msg, reason));
			}

			token.done();
		}
	}

	/**
	 * The token endpoint is the service URL cut just before "/sharing/rest/oauth2" plus
	 * "/sharing/rest/oauth2/token". A URL without that segment makes substring throw. formparams
	 * is modified, since client_id is appended to it.
	 */
	private void doHttpPost(AuthToken token, List<NameValuePair> formparams) throws UnsupportedEncodingException, IOException, ClientProtocolException, JsonParseException {
		int oa2 = token.serviceURL.indexOf(ENDPOINT_OAUTH2);
		HttpPost post = new HttpPost(token.serviceURL.substring(0, oa2) + ENDPOINT_TOKEN);

		formparams.add(new BasicNameValuePair(PARAM_CLIENT_ID, token.getString(PARAM_CLIENT_ID, 0)));
		post.setEntity(new UrlEncodedFormEntity(formparams, StandardCharsets.UTF_8));

		HttpEntity entity = HttpHandler.execute(post).getEntity();
		if (entity != null) {
			InputStream is = entity.getContent();
			try {
				JsonParser parser = jsonFact.createParser(is);
				JsonNode root = parser.readValueAsTree();
				// and now iterate over nodes and check 
				Iterator<String> it = root.fieldNames();
				while (it.hasNext()) {
					String key = it.next();
					// Top-level fields are stored as text. The fields of an "error" object are
					// flattened under their own names, while the "error" key itself is not stored.
					if (!key.equals("error")) {
						token.put(key, root.get(key).asText());
						
					} else {
						JsonNode errorNode = root.get(key);
						Iterator<String> it2 = errorNode.fieldNames();
						while (it2.hasNext()) {
							String key2 = it2.next();
							token.put(key2, errorNode.get(key2).asText());
						}
					}
				}
			}
			finally {
				IOUtilities.closeWithoutException(is);
			}
		}
	}


	/**
	 * Prior error keys and the exception are cleared first, so the error check after the exchange
	 * sees only this response. On success the token is persisted according to the stored
	 * keep_signed_in flag.
	 */
	@Override
	public void refreshToken(AuthToken authToken) {

		// refresh token via refresh token, only from OAuth token
		String refToken;
		if ((refToken = authToken.getString(PARAM_REFRESH_TOKEN)) != null) {

			try {
				clearError(authToken);
				authToken.setException(null);
				exchangeRefreshToken(authToken, refToken);
				if (authToken.containsKey(PARAM_ERROR)) {
					updateError(authToken);
				}
				else {
					// persist tokens if refresh was successfull
					boolean keepSignedIn = new PortalPreferences(authToken.serviceURL).getBoolean("keep_signed_in");
					updateToken(authToken, keepSignedIn);
				}
			}
			catch (Throwable t) {
				authToken.setException(t);
			}
		}
		else {
			authToken.setException(new Error("Can not refresh token, refresh_token is null"));
		}
	}


	/**
	 * Disposes the central token's service, clears its stored login and cookie, and then asks the
	 * Activator for a new token, which forces an explicit login.
	 */
	void switchLicenseUser() {
		// wipe all preferences and force an explicit login
		Authorization.dispose(Authorization.ceToken.serviceURL);
		clearKeepSignedIn(Authorization.ceToken);

		Activator.getDefault().requestNULToken();
	}

	private void clearKeepSignedIn(AuthToken token) {
		PortalPreferences.removePreferences(token.serviceURL);
		BrowserManager.deleteCookie(token.serviceURL, COOKIE_ESRI_AUTH);
	}

	/**
	 * Checks with the portal whether the signed-in user may access the CityEngine app.
	 * @param token
	 * @return
	 */
	private boolean validateAppAccess(AuthToken token) {
		// Validation applies only when the service URL's query contains client_id set to the app's
		// ClientID. Otherwise access is granted. A URL without a query makes getQuery() return
		// null, and the resulting exception yields false.
		try {
			URI serviceURI = new URI(token.serviceURL);
			String clientIdSnippet = PARAM_CLIENT_ID + "=" + XPortal.ClientID.CityEngine;
			if (!serviceURI.getQuery().contains(clientIdSnippet)) {
				return true;
			}

			// Only the host of the service URL is kept, and the request always uses https.
			HttpGet get = new HttpGet("https://" + serviceURI.getHost() + ENDPOINT_VALIDATE_APP_ACCESS +
					'?' + PARAM_TOKEN + '=' + token.getToken() + '&' + clientIdSnippet + "&f=json");
			HttpEntity entity = HttpHandler.execute(get).getEntity();
			if (entity != null) {
				InputStream is = entity.getContent();
				try {
					JsonParser parser = jsonFact.createParser(is);
					JsonNode root = parser.readValueAsTree();
					// parse JSON
										
					Iterator<String> it = root.fieldNames();
					while (it.hasNext()) {
						String key = it.next();
						// insert error node
						if (key.equals("error")) {
							token.put(key, "error");
							JsonNode errorNode = root.get(key);
							Iterator<String> it2 = errorNode.fieldNames();
							while (it2.hasNext()) {
								String key2 = it2.next();
								token.put("error_" + key2, errorNode.get(key2).asText());
							}
							
						} else {
							token.put(key, root.get(key).asText());
						}
					}
				} finally {
					IOUtilities.closeWithoutException(is);
				}
			}
			// A missing or non-"true" valid field gives false, as does any exception above.
			return Boolean.parseBoolean(token.getString(PARAM_VALID));

		} catch (Throwable t) {			
			return false;
		}
	}

	@Override
	public ILicenseFailureHandler getLicenseFailureHandler() {
		return licenseFailureHandler;
	}
}
