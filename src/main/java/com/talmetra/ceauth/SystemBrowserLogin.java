/*
 * Runs an OAuth 2.0 authorization-code login with PKCE in the system browser. startLogin merges
 * the social-login and login URLs into an authorize URL and starts a loopback Jetty server on the
 * first free port from a fixed list. That server's /auth address becomes redirect_uri, and a fresh
 * challenge and state are attached before the URL is launched and a two-minute timeout is armed.
 * The server's handler serves a completion page and reports success, error or invalid state to the
 * listeners, while the timer task reports timeout. authState marks a pending login: each reported
 * outcome clears it, and the state check and the timeout both test it under the instance lock.
 */
package com.talmetra.ceauth;

import com.esri.core.extensions.XPortal;
import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.I18N;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.swt.program.Program;

public class SystemBrowserLogin {
    private static final String URL_PATH_AUTH = "auth";
    /**
     * Reported when the redirect's state does not match, or when no login is pending; the second
     * code covers a redirect that has neither code nor error.
     */
    private static final String ERROR_CODE_INVALID_STATE = "invalid_state";
    private static final String ERROR_CODE_NO_CODE = "no_error_code";

    private static final String PARAM_CODE_CHALLENGE = "code_challenge";
    private static final String PARAM_CODE_CHALLENGE_METHOD = "code_challenge_method";
    private static final String PARAM_OAUTH_STATE = "oauth_state";
    private static final String PARAM_STATE = "state";
    private static final String CODE_CHALLENGE_METHOD_S256 = "S256";

    private static final String SIGNIN_COMPLETE_PAGE = "/web/src/signin_complete.html";

    /**
     * Tried in order, and the first port that binds is used; the redirect URI therefore depends on
     * which ports are free.
     */
    private static final int[] PORTS = new int[] { 50212, 51883, 52677, 53664, 54177, 56272, 57736, 59916, 62333, 64615 };
    /**
     * 2 * 60 * 1000 = 120000 ms, two minutes from launch until the timeout is reported.
     */
    private static final long TIMEOUT_DELAY = 2 * 60 * 1000;

    /**
     * Callbacks run on the timer thread or a Jetty request thread, never on the UI thread.
     */
    public interface ISystemBrowserLoginListener {
        void success(String code, String redirectUri, String codeVerifier, String clientId);

        void error(String error, String errorDescription);

        void timeout();
    }

    private final String socialLoginUrl;
    private final String loginUrl;
    private Server server;
    private final ListenerList<ISystemBrowserLoginListener> listeners = new ListenerList<>();
    /**
     * One timer serves the whole object. dispose cancels it, after which schedule throws and a
     * later startLogin ends in its catch block.
     */
    private final Timer timer = new Timer();
    private TimerTask timeout;

    /**
     * Authentication state consisting of generated code challenge parameters.
     */
    private AuthState authState;
    /**
     * Client id found by buildLoginUri, possibly remapped, and handed to success listeners.
     */
    private String clientId;

    public SystemBrowserLogin(String socialLoginUrl, String loginUrl) {
        this.socialLoginUrl = socialLoginUrl;
        this.loginUrl = loginUrl;
    }

    /**
     * Order matters: the server must be running before its URI is known, and authState is set
     * before launch so the redirect can be validated. The server is reused across restarts, while
     * each call creates new state, which invalidates earlier browser tabs. On any failure
     * authState is cleared, so a stray redirect is rejected as invalid state.
     */
    public void startLogin() {
        try {
            URIBuilder builder = buildLoginUri();

            startServer();
            URIBuilder redirectBuilder = new URIBuilder(server.getURI());

            // replace [0:0:0:0:0:0:0:1] with [::1]
            redirectBuilder.setHost(redirectBuilder.getHost().replaceFirst("\\[(0:)+", "[::"));
            redirectBuilder.setPath(URL_PATH_AUTH);

            builder.setParameter("redirect_uri", redirectBuilder.toString());

            initPKCE(builder);

            // Opens the URL with the operating system's default handler through SWT.
            Program.launch(builder.toString());

            startTimeout();
        } catch (Exception e) {
            authState = null;
            Activator.getDefault().log.severe("Cannot launch system browser", e);
        }
    }

    /**
     * Clearing authState makes any late redirect report invalid state.
     */
    public void dispose() {
        timer.cancel();
        if (server != null) {
            try {
                server.stop();
            } catch (Exception e) {
                Activator.getDefault().log.severe("Failed to stop system browser login server", e);
            }
        }
        authState = null;
    }

    public void addListener(ISystemBrowserLoginListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ISystemBrowserLoginListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reads the verifier before clearing authState; it is called under the instance lock from the
     * handler.
     */
    private void notifySucess(String code, String redirectUri) {
        for (ISystemBrowserLoginListener listener : listeners) {
            listener.success(code, redirectUri, authState.codeVerifier, clientId);
        }
        authState = null;
    }

    private void notifyError(String error, String errorDescription) {
        authState = null;
        for (ISystemBrowserLoginListener listener : listeners) {
            listener.error(error, errorDescription);
        }
    }

    /**
     * Any earlier task is cancelled so a restart leaves only one pending timeout.
     */
    private void startTimeout() {
        if (timeout != null) {
            timeout.cancel();
        }

        timeout = new TimerTask() {
            @Override
            public void run() {
                // Under the lock that the redirect's handling holds, and only while this login is
                // pending, so one login gets either its timeout or its redirect's result.
                synchronized (SystemBrowserLogin.this) {
                    if (authState == null) {
                        return;
                    }
                    authState = null;
                    for (ISystemBrowserLoginListener listener : listeners) {
                        listener.timeout();
                    }
                }
            }
        };
        timer.schedule(timeout, TIMEOUT_DELAY);
    }

    /**
     * The login URL's query replaces the social URL's query, then the social parameters other than
     * oauth_state are set on top. Example: social "?a=1&oauth_state=x&p=y" with login
     * "?client_id=c&a=0" yields client_id=c, a=1, p=y.
     */
    private URIBuilder buildLoginUri() throws URISyntaxException {
        URIBuilder builder = new URIBuilder(socialLoginUrl);
        List<NameValuePair> queryParams = builder.getQueryParams();

        builder.setParameters(new URIBuilder(loginUrl).getQueryParams());

        // copy query parameters except for oauth_state
        for (NameValuePair nv : queryParams) {
            String name = nv.getName();
            if (!PARAM_OAUTH_STATE.equals(name)) {
                builder.setParameter(name, nv.getValue());
            }
        }

        // replace clientId
        for (NameValuePair nv : builder.getQueryParams()) {
            if ("client_id".equals(nv.getName())) {
                clientId = nv.getValue();
                if (XPortal.ClientID.arcgisonline.toString().equals(clientId)) {
                    clientId = XPortal.ClientID.cityenginedesktop.toString();
                    builder.setParameter("client_id", clientId);
                }
                break;
            }
        }

        return builder;
    }

    /**
     * Created once; if setup fails, server is reset to null so the next start builds it again.
     */
    private void startServer() throws Exception {
        if (server == null) {
            server = new Server();
            try {
                server.addConnector(createConnector());
                server.setHandler(createHandler());
                server.start();
            } catch (Exception e) {
                server = null;
                throw e;
            }
        }
    }

    /**
     * open() binds immediately, so a port in use is detected here rather than at server start;
     * after all ten ports fail, an IOException reaches startLogin's catch.
     */
    private ServerConnector createConnector() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();

        for (int port : PORTS) {
            ServerConnector serverConnector = new ServerConnector(server);
            serverConnector.setHost(loopback.getHostAddress());
            serverConnector.setPort(port);
            try {
                serverConnector.open();
                return serverConnector;
            } catch (IOException e) {
                // port in use, try the next one
            }
        }

        throw new IOException("No available port found");
    }

    /**
     * Only /auth is served and any other path gets 400. The completion page is written before the
     * outcome is checked, so the browser tab shows it even on errors.
     */
    private Handler createHandler() {
        return new AbstractHandler() {
            @Override
            public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
                    throws IOException, ServletException {
                if (request.getPathInfo().equals("/" + URL_PATH_AUTH)) {
                    // Any hit on /auth cancels the pending timeout, whatever its outcome.
                    if (timeout != null) {
                        timeout.cancel();
                    }
                    response.setStatus(200);
                    response.setContentType(MimeTypes.Type.TEXT_HTML_UTF_8.asString());
                    String content = LoginDialog.getFormattedPage(SIGNIN_COMPLETE_PAGE, I18N.SIGN_IN_FROM_CITYENGINE_COMPLETE.value(),
                            I18N.YOU_CAN_CLOSE_THIS_TAB.value());
                    response.getWriter().append(content).flush();

                    String code = request.getParameter("code");
                    if (code != null) {

                        String receivedState = request.getParameter(PARAM_STATE);
                        synchronized (SystemBrowserLogin.this) {
                            // A mismatched state, or a redirect arriving after success, timeout or
                            // dispose has cleared authState, is reported as invalid_state.
                            if (authState == null || !authState.validateStateParameter(receivedState)) {
                                notifyError(ERROR_CODE_INVALID_STATE, "Invalid state");
                            } else {
                                // The request URL excludes the query string and is passed on as
                                // redirect_uri for the code exchange.
                                notifySucess(code, request.getRequestURL().toString());
                            }
                        }
                    } else {
                        // no code, take error details
                        String error = request.getParameter("error");
                        String errorDescription = request.getParameter("error_description");

                        // Missing error fields get defaults so listeners never receive null.
                        if (error == null) {
                            error = ERROR_CODE_NO_CODE;
                        }

                        if (errorDescription == null) {
                            errorDescription = "";
                        }

                        notifyError(error, errorDescription);
                    }
                } else {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }

                baseRequest.setHandled(true);
            }
        };
    }

    /**
     * Replaces any previous state, so a redirect from an older launch fails validation.
     */
    private void initPKCE(URIBuilder builder) throws NoSuchAlgorithmException {
        authState = new AuthState();
        authState.addToUri(builder);
    }

    private static class AuthState {
        final String codeVerifier;
        final String state;

        public AuthState() {
            codeVerifier = generateRandomBase64String();
            state = generateRandomBase64String();
        }

        /**
         * 32 random bytes encode to 43 base64url characters without padding, within the 43 to 128
         * length that PKCE allows for a verifier.
         */
        private String generateRandomBase64String() {
            SecureRandom secureRandom = new SecureRandom();
            byte[] randBytes = new byte[32];
            secureRandom.nextBytes(randBytes);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(randBytes);
        }

        /**
         * The S256 challenge is the SHA-256 of the ASCII verifier, giving a 32-byte digest that
         * encodes to 43 base64url characters.
         */
        private String generateCodeChallange(String codeVerifier) throws NoSuchAlgorithmException {
            byte[] bytes = codeVerifier.getBytes(StandardCharsets.US_ASCII);
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes, 0, bytes.length);
            byte[] digest = messageDigest.digest();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        }

        /**
         * addParameter appends rather than replaces, so the parameters are added after
         * redirect_uri.
         */
        public void addToUri(URIBuilder builder) throws NoSuchAlgorithmException {
            builder.addParameter(PARAM_CODE_CHALLENGE, generateCodeChallange(codeVerifier));
            builder.addParameter(PARAM_CODE_CHALLENGE_METHOD, CODE_CHALLENGE_METHOD_S256);
            builder.addParameter(PARAM_STATE, state);
        }

        /**
         * A missing received state (null) never matches.
         */
        public boolean validateStateParameter(String receivedState) {
            return state.equals(receivedState);
        }
    }
}
