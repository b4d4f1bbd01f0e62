/* Stand-in for the portal's sign-in service (a server of the maker): OAuth 2 sign-in with codes (PKCE when asked) and tokens, on loopback. */
package com.esri.portal;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.StringUtil;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Any user name signs in. The authorize page's form redirects to the redirect_uri with a code (and
 * the state it was given); the token endpoint exchanges a code or a refresh token it issued for
 * tokens, and answers anything else with an error object. Issued codes and tokens live in memory.
 * Start it with: java -cp 'target/classes:target/runtime/plugins/*' com.esri.portal.SignInService [port]
 */
public class SignInService extends AbstractHandler {

	private static final String OAUTH2 = "/sharing/rest/oauth2";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** code: user name and code challenge (null without PKCE) */
	private final Map<String, String[]> codes = new ConcurrentHashMap<>();
	/** refresh token: user name */
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Sign-in service: CITYENGINE_PORTAL_URL=" + server.getURI().toString().replaceFirst("/$", ""));
		server.join();
	}

	/** Starts the service on the loopback address; port 0 takes a free one. */
	public static Server start(int port) throws Exception {
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		server.setHandler(new SignInService());
		server.start();
		return server;
	}

	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (target.equals(OAUTH2 + "/authorize")) {
			String user = request.getParameter("username");
			if ("POST".equals(request.getMethod()) && user != null && !user.isBlank()) {
				signIn(request, response, user.trim());
			} else {
				showForm(request, response);
			}
		} else if (target.equals(OAUTH2 + "/token")) {
			response.setContentType("application/json");
			new ObjectMapper().writeValue(response.getWriter(), token(request));
		} else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
		baseRequest.setHandled(true);
	}

	private static void showForm(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuilder hidden = new StringBuilder();
		for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
			if (!parameter.getKey().equals("username") && !parameter.getKey().equals("password")) {
				hidden.append("<input type=\"hidden\" name=\"").append(StringUtil.sanitizeXmlString(parameter.getKey()))
						.append("\" value=\"").append(StringUtil.sanitizeXmlString(parameter.getValue()[0])).append("\">");
			}
		}
		response.setContentType("text/html;charset=utf-8");
		response.getWriter().append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Sign in</title></head><body><h1>Sign in</h1>")
				.append("<form method=\"post\" action=\"authorize\">").append(hidden)
				.append("<p><label>Username <input name=\"username\" id=\"username\" required autofocus></label></p>")
				.append("<p><label>Password <input name=\"password\" type=\"password\"></label></p>")
				.append("<p><input type=\"submit\" value=\"Sign In\"></p></form></body></html>");
	}

	private void signIn(HttpServletRequest request, HttpServletResponse response, String user) throws IOException {
		String code = random();
		codes.put(code, new String[] { user, request.getParameter("code_challenge") });
		String redirectUri = request.getParameter("redirect_uri");
		String state = request.getParameter("state");
		response.sendRedirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code
				+ (state != null ? "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8) : ""));
	}

	private Map<String, Object> token(HttpServletRequest request) {
		String user;
		String grantType = String.valueOf(request.getParameter("grant_type"));
		if (grantType.equals("authorization_code")) {
			String[] issued = codes.remove(String.valueOf(request.getParameter("code")));
			if (issued == null) {
				return error("invalid_grant", "Invalid authorization code.");
			}
			String verifier = request.getParameter("code_verifier");
			if (issued[1] != null && (verifier == null || !issued[1].equals(challenge(verifier)))) {
				return error("invalid_grant", "The code verifier does not match the code challenge.");
			}
			user = issued[0];
		} else if (grantType.equals("exchange_refresh_token")) {
			user = refreshTokens.remove(String.valueOf(request.getParameter("refresh_token")));
			if (user == null) {
				return error("invalid_grant", "Invalid refresh token.");
			}
		} else {
			return error("unsupported_grant_type", "Unsupported grant type " + grantType + ".");
		}
		String refreshToken = random();
		refreshTokens.put(refreshToken, user);
		return Map.of("access_token", random(), "refresh_token", refreshToken, "expires_in", 1800, "username", user);
	}

	private static Map<String, Object> error(String error, String message) {
		return Map.of("error", Map.of("code", 400, "error", error, "error_description", message, "message", message));
	}

	/** The S256 code challenge of a verifier: URL-safe Base64 of its SHA-256, without padding. */
	private static String challenge(String verifier) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String random() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
}
