package com.talmetra.ceauth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.esri.core.extensions.PortalPreferences;
import com.esri.core.extensions.XPortal;
import com.esri.portal.SignInService;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.ILicenseFailureHandler;
import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.I18N;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The named-user sign-in against the sign-in service stand-in on a free loopback port. */
class AuthModuleBrowserTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();
	private static Server service;
	private static String portal;
	/**
	 * JUnit makes a new test instance for each test, so every test gets a fresh module, while the
	 * service and its address are static and shared.
	 */
	private final AuthModuleBrowser module = new AuthModuleBrowser();

	@BeforeAll
	static void startService() throws Exception {
		// Port 0 lets the system pick a free port, and the port actually bound is read back from
		// the first connector.
		service = SignInService.start(0);
		portal = "http://localhost:" + ((ServerConnector) service.getConnectors()[0]).getLocalPort();
		System.setProperty("cityengine.portalURL", portal);
	}

	@AfterAll
	static void stopService() throws Exception {
		service.stop();
		// The property is cleared so that test classes run later in the same JVM do not reach a
		// stopped service.
		System.clearProperty("cityengine.portalURL");
	}

	private static String serviceUrl() {
		// Every test uses this sign-in address, with an out-of-band redirect and a code response,
		// and the stored preferences are keyed by it.
		return XPortal.authorizationURL(XPortal.Endpoint.AGO, null, XPortal.ClientID.CityEngine, "urn:ietf:wg:oauth:2.0:oob", XPortal.ResponseType.code, 20160L);
	}

	/** Submits the sign-in form with the query of a sign-in address; the address it redirects to. */
	private static String signIn(String query, String user) throws Exception {
		// The form post carries the sign-in address's own query plus the user name. HttpClient
		// does not follow redirects by default, so the Location header of the redirect itself
		// holds the code, and orElseThrow fails the test when no redirect comes back.
		HttpRequest post = HttpRequest.newBuilder(URI.create(portal + "/sharing/rest/oauth2/authorize"))
				.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(query + "&username=" + user)).build();
		return HTTP.send(post, BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
	}

	private static int get(String url) throws Exception {
		// Only the status is kept; the body is discarded and redirects are not followed.
		return HTTP.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.discarding()).statusCode();
	}

	/** Signed in as the sign-in window does it. */
	private AuthToken signedIn(String user) throws Exception {
		String url = serviceUrl();
		AuthToken token = new AuthToken(url);
		// The first update copies the sign-in address's parameters into the token, and the second
		// copies the code from the redirect. The exchange then runs with a null verifier, that is,
		// without PKCE.
		module.updateTokenFromURL(url, token);
		module.updateTokenFromURL(signIn(URI.create(url).getRawQuery(), user), token);
		module.requestTokenFromCode(token, true, null);
		return token;
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 100 times at 100 ms, about ten seconds in all. It then asserts once more, so
		// a condition that never becomes true fails the test instead of passing silently.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static List<Control> controls(Composite parent) {
		// Collects depth first, with each parent placed before its children, so that controls
		// nested in composites are found too.
		List<Control> all = new ArrayList<>();
		for (Control control : parent.getChildren()) {
			all.add(control);
			if (control instanceof Composite) {
				all.addAll(controls((Composite) control));
			}
		}
		return all;
	}

	/** Hands the shell with the title to the action once it is open. */
	private static void whenShellOpens(String title, Consumer<Shell> action) {
		Display display = Display.getDefault();
		// An anonymous Runnable is used instead of a lambda so that this refers to the runnable,
		// which re-schedules itself every 200 ms on the UI thread until a visible shell with the
		// title appears. It keeps polling for as long as no such shell opens.
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				Arrays.stream(display.getShells()).filter(s -> s.isVisible() && s.getText().equals(title)).findFirst()
						.ifPresentOrElse(action, () -> display.timerExec(200, this));
			}
		});
	}

	/** Presses the button of the licence failure dialog; its message. */
	private static String answer(ILicenseFailureHandler handler, AuthModuleBrowser module, String button) {
		// A one-element array lets the UI callback hand the text back; it stays null if no
		// non-empty label is found.
		String[] message = new String[1];
		whenShellOpens(I18N.LICENSE_VALIDATION_FAILED.value(), shell -> {
			List<Control> controls = controls(shell);
			controls.stream().filter(c -> c instanceof Label && !((Label) c).getText().isEmpty()).findFirst().ifPresent(c -> message[0] = ((Label) c).getText());
			// The button is pressed by firing its Selection listeners directly. get() throws
			// inside the timer when no button has that text.
			controls.stream().filter(c -> c instanceof Button && ((Button) c).getText().equals(button)).findFirst().get().notifyListeners(SWT.Selection, new Event());
		});
		// The dialog action was scheduled above, before this call, so that it can act on the
		// dialog that the handler opens.
		handler.licenseRefreshFailed(module);
		return message[0];
	}

	/** Closes the sign-in window once it opens; whether it had Keep-signed-in checked and the browser link. */
	private static boolean[] closeSignInWindow() {
		boolean[] seen = new boolean[1];
		whenShellOpens(I18N.SIGN_IN.value("CityEngine"), shell -> {
			List<Control> controls = controls(shell);
			// True only when the window shows Keep-signed-in checked and also shows the browser
			// link.
			seen[0] = controls.stream().anyMatch(c -> c instanceof Button && ((Button) c).getSelection() && ((Button) c).getText().equals(I18N.KEEP_SIGNED_IN.value()))
					&& controls.stream().anyMatch(c -> c instanceof Hyperlink && ((Hyperlink) c).getText().equals(I18N.SIGN_IN_USING_BROWSER.value()));
			shell.close();
		});
		return seen;
	}

	@Test
	void addressPartsOfQueryAndFragmentAreRead() {
		AuthToken token = new AuthToken("");
		// Worked case: the query gives a=1 and b=x%20y, and the fragment gives a=2 and a bare c.
		// So a becomes "1&2", b is decoded to "x y", and c is stored with a null value.
		module.updateTokenFromURL("http://h/p?a=1&b=x%20y#a=2&c", token);
		assertEquals("1&2", token.getString("a"));
		assertEquals("x y", token.getString("b"));
		assertTrue(token.containsKey("c") && token.get("c") == null);
		// The bad escape %zz is recorded as an IllegalArgumentException, and no key from this
		// address is stored, not even the valid e=1.
		module.updateTokenFromURL("urn:x?d=%zz&e=1", token);
		assertTrue(token.getException() instanceof IllegalArgumentException);
		assertFalse(token.containsKey("d") || token.containsKey("e"));
	}

	@Test
	void codeIsExchangedAndAppAccessRefusedWhileUnknownCodesAndDenialFail() throws Exception {
		AuthToken token = signedIn("ann");
		// The code exchange returns an access token, but the token also carries a NO_LICENSE
		// refusal that names the user, so signing in succeeds while use of the app is refused.
		assertNotNull(token.getToken());
		BrowserAuthException refused = (BrowserAuthException) token.getException();
		assertEquals(BrowserAuthException.NO_LICENSE, refused.getCode());
		assertTrue(refused.getMessage().contains("ann"), refused.getMessage());

		AuthToken again = new AuthToken(token.serviceURL);
		module.updateTokenFromURL(token.serviceURL + "#code=" + token.getString("code"), again);
		module.requestTokenFromCode(again, false, null);
		assertTrue(again.isDone());
		assertEquals("Invalid authorization code.", again.getException().getMessage());

		AuthToken denied = new AuthToken(token.serviceURL);
		// A redirect carrying error=access_denied maps to AUTHENTICATION_ABORTED.
		module.updateTokenFromURL("urn:ietf:wg:oauth:2.0:oob?error=access_denied&error_description=The%20user%20denied%20your%20request.", denied);
		module.requestTokenFromCode(denied, false, null);
		assertEquals(BrowserAuthException.AUTHENTICATION_ABORTED, ((BrowserAuthException) denied.getException()).getCode());
	}

	@Test
	void storedSignInIsExchangedWithoutWindowThenRefusedAndWiped() throws Exception {
		String refreshToken = signedIn("bea").getString("refresh_token");
		String url = serviceUrl();
		// With keep_signed_in set and a refresh token stored under the address, the request uses
		// the stored sign-in and opens no window.
		new PortalPreferences(url).setValue("keep_signed_in", true);
		new PortalPreferences(url).setValue("refresh_token", refreshToken);
		Authorization.addAuthModule(module);
		Future<AuthToken> request = Authorization.requestToken(Authorization.Module.BROWSER, url);
		// The future is already complete when it is returned, and it fails with the refusal that
		// names the user.
		assertTrue(request.isDone());
		assertTrue(assertThrows(ExecutionException.class, request::get).getCause().getMessage().contains("bea"));
		// After the refusal the stored refresh token is reset to "".
		assertEquals("", new PortalPreferences(url).getString("refresh_token"));
	}

	@Test
	void closingTheSignInWindowAbortsWithCode2() {
		// The window is closed by the scheduled action while requestNULToken waits for it.
		boolean[] seen = closeSignInWindow();
		new Activator().requestNULToken();
		assertTrue(seen[0]);
		assertEquals(BrowserAuthException.AUTHENTICATION_ABORTED, ((BrowserAuthException) Authorization.ceToken.getException()).getCode());
	}

	@Test
	void systemBrowserSignInChecksStateAndPkce() throws Exception {
		// The launched address is read from the first line of this file. The file is deleted
		// first, so its appearance marks a new launch.
		Path launched = Path.of(System.getenv("XDG_DATA_HOME"), "launched");
		Files.deleteIfExists(launched);
		String url = serviceUrl();
		List<String> events = new CopyOnWriteArrayList<>();
		SystemBrowserLogin login = new SystemBrowserLogin(url, url);
		login.addListener(new SystemBrowserLogin.ISystemBrowserLoginListener() {
			@Override
			public void success(String code, String redirectUri, String codeVerifier, String clientId) {
				events.addAll(List.of(code, redirectUri, codeVerifier));
			}

			@Override
			public void error(String error, String errorDescription) {
				events.add(error);
			}

			@Override
			public void timeout() {
				events.add("timeout");
			}
		});
		try {
			login.startLogin();
			await(() -> Files.exists(launched));
			// The redirect_uri points at a loopback listener on path /auth.
			String auth = query(Files.readAllLines(launched).get(0)).get("redirect_uri");
			assertTrue(auth.matches("http://127\\.0\\.0\\.1:\\d+/auth"), auth);
			// Any path other than /auth is answered with 400.
			assertEquals(400, get(auth.replace("/auth", "/other")));
			get(auth + "?code=c&state=wrong");
			await(() -> events.equals(List.of("invalid_state")));

			Files.delete(launched);
			// The second round starts again after the first file is deleted, so the wait below
			// sees only the new launch.
			login.startLogin();
			await(() -> Files.exists(launched));
			URI second = URI.create(Files.readAllLines(launched).get(0));
			Map<String, String> query = query(second.toString());
			assertEquals("S256", query.get("code_challenge_method"));
			get(signIn(second.getRawQuery(), "dana"));
			// The four events are invalid_state from the first round, then the code, the redirect
			// URI and the verifier from this round.
			await(() -> events.size() == 4);
			String verifier = events.get(3);
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			// The S256 check: the challenge must equal the unpadded base64url encoding of SHA-256
			// over the verifier's ASCII bytes.
			assertEquals(query.get("code_challenge"), Base64.getUrlEncoder().withoutPadding().encodeToString(digest));

			AuthToken token = new AuthToken(url);
			module.updateTokenFromURL(url, token);
			token.put("code", events.get(1));
			token.put("redirect_uri", events.get(2));
			// The code is exchanged together with the PKCE verifier, and dana's refusal names
			// dana.
			module.requestTokenFromCode(token, false, verifier);
			assertTrue(token.getException().getMessage().contains("dana"), token.getException().getMessage());
		} finally {
			// dispose runs even when an assertion above fails.
			login.dispose();
		}
	}

	private static Map<String, String> query(String url) {
		// Collectors.toMap throws when a parameter name appears twice in the query.
		return URLEncodedUtils.parse(URI.create(url), StandardCharsets.UTF_8).stream().collect(Collectors.toMap(NameValuePair::getName, NameValuePair::getValue));
	}

	@Test
	void licenceFailureDialogRetriesThroughTheModuleAndChangesUser() throws Exception {
		AuthToken token = signedIn("erin");
		Authorization.ceToken = token;
		String refreshToken = token.getString("refresh_token");
		String failure = token.getException().getMessage();
		// Retry in the default handler refreshes through the module. The dialog text is the
		// LICENSE_NOT_VALIDATED line, a blank line, and then the refusal text.
		assertEquals(I18N.LICENSE_NOT_VALIDATED.value() + "\n\n" + failure, answer(new DefaultLicenseFailureHandler(), module, I18N.RETRY.value()));
		// The refresh gives out a new refresh token, yet the refusal stays.
		assertNotEquals(refreshToken, token.getString("refresh_token"));
		assertTrue(token.getException().getMessage().contains("erin"));

		// A refresh token is stored so that Change user has one to wipe.
		new PortalPreferences(token.serviceURL).setValue("refresh_token", token.getString("refresh_token"));
		boolean[] signInAsked = closeSignInWindow();
		// Change user wipes the stored token and opens the sign-in window, and closing that window
		// leaves the token aborted.
		answer(new NamedUserLicenseFailureHandler(), module, I18N.CHANGE_USER.value());
		assertTrue(signInAsked[0]);
		assertEquals("", new PortalPreferences(token.serviceURL).getString("refresh_token"));
		assertEquals(BrowserAuthException.AUTHENTICATION_ABORTED, ((BrowserAuthException) Authorization.ceToken.getException()).getCode());

		token.remove("refresh_token");
		// A refresh without a refresh token records an Error, not an exception.
		module.refreshToken(token);
		assertTrue(token.getException() instanceof Error);
	}

	@Test
	void resetForgetsEveryPortal() {
		new PortalPreferences("http://one.example:1/a").setValue("refresh_token", "r");
		new PortalPreferences("https://two.example/b").setValue("keep_signed_in", true);
		// The reset clears the values stored for both portals; the reads afterwards use other
		// paths on the same hosts.
		new ResetAuthModuleBrowser().resetPreferences();
		assertEquals("", new PortalPreferences("http://one.example:1/c").getString("refresh_token"));
		assertFalse(new PortalPreferences("https://two.example/d").getBoolean("keep_signed_in"));
	}
}
