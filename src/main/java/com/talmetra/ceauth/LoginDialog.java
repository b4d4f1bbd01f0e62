/*
 * Shows a modal sign-in window whose embedded browser loads serviceURL and offers each URL it
 * navigates to to authModule, which fills the shared AuthToken, until the token is done and the
 * window disposes itself. Social-login URLs and the "sign in using browser" link hand the flow to
 * a lazily created SystemBrowserLogin instead. Its waiting, error and timeout outcomes are shown
 * as pages built from an HTML template. Each page carries an about:blank fragment URL that the
 * location listener turns back into a restart or a close. Disposing the shell stores the
 * keep-signed-in choice, fails an unfinished token and disposes the system-browser login.
 */
package com.talmetra.ceauth;

import com.esri.core.extensions.PortalPreferences;
import com.esri.swtchr.BrowserManager;
import com.esri.swtchr.IBrowser;
import com.macrovision.flexlm.AuthToken;
import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.I18N;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.corebounce.io.IOUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class LoginDialog {
    /**
     * A navigated URL containing this query parameter is treated as a social-login start: it is
     * cancelled in the embedded browser and opened in the system browser.
     */
    private static final String PARAM_SOCIAL_LOGIN_PROVIDER_NAME = "socialLoginProviderName";
    /**
     * Locations with this prefix are let through without touching the token, so they never reach
     * authModule.
     */
    private static final String DATA_URL_PREFIX = "data:text/html";
    /**
     * Navigation targets embedded in the status pages; changed() disposes the shell on CLOSE_URL
     * and restarts the system-browser login on RESTART_URL.
     */
    private static final String CLOSE_URL = "about:blank#close";
    private static final String RESTART_URL = "about:blank#restart";
    /**
     * Classpath resource formatted with four arguments in this order: title, message, link label
     * and link URL, as passed by showPage.
     */
    private static final String PAGE_TEMPLATE = "/web/src/page_template.html";

    private final AuthModuleBrowser authModule;
    /**
     * Shared result of the sign-in; the window closes once isDone() is true, and an unfinished
     * token is failed when the shell is disposed.
     */
    private final AuthToken token;
    private final String serviceURL;
    private final boolean showKeepSignedInButton;
    private final PortalPreferences portalPreferences;
    private Shell shell;
    private IBrowser browser;
    private Button keepSignedIn;
    /**
     * Created on the first system-browser start and reused for every restart; it is disposed
     * together with the shell.
     */
    private SystemBrowserLogin systemBrowserLogin;

    public LoginDialog(AuthModuleBrowser authModule, AuthToken token, String serviceURL, boolean showKeepSignedInButton,
            PortalPreferences portalPreferences) {
        this.authModule = authModule;
        this.token = token;
        this.serviceURL = serviceURL;
        this.showKeepSignedInButton = showKeepSignedInButton;
        this.portalPreferences = portalPreferences;
    }

    /**
     * Creates the widgets, so it must run on the SWT UI thread; it returns right after showing the
     * shell, and the outcome arrives later through token.
     */
    public void open() {
        Shell activeShell = WorkbenchUtilities.getActiveShell();
        shell = new Shell(activeShell, SWT.APPLICATION_MODAL | SWT.TITLE | SWT.CLOSE | SWT.RESIZE);
        shell.setText(I18N.SIGN_IN.value("CityEngine"));
        shell.setImages(Window.getDefaultImages());
        shell.setSize(700, 500);
        // Two equal columns: the browser spans both, then the checkbox and the link share the
        // second row; with no checkbox, the link takes that row's first cell.
        shell.setLayout(new GridLayout(2, true));

        browser = BrowserManager.create(shell);
        browser.getWidget().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        shell.setTabList(new Control[] { browser.getWidget() });

        if (showKeepSignedInButton) {
            keepSignedIn = new Button(shell, SWT.CHECK);
            // The default makes the box start checked when no value has been stored yet.
            portalPreferences.setDefault("keep_signed_in", true);
            keepSignedIn.setSelection(portalPreferences.getBoolean("keep_signed_in"));
            keepSignedIn.setText(I18N.KEEP_SIGNED_IN.value());
        }

        Hyperlink systemBrowserLink = new Hyperlink(shell, SWT.NONE);
        systemBrowserLink.setText(I18N.SIGN_IN_USING_BROWSER.value());
        systemBrowserLink.setUnderlined(true);
        systemBrowserLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
        systemBrowserLink.addHyperlinkListener(new HyperlinkAdapter() {
            @Override
            public void linkActivated(HyperlinkEvent e) {
                startSystemBrowserLogin(serviceURL);
                // The link is only needed once; later restarts come from the RESTART_URL link on
                // the status pages.
                systemBrowserLink.setVisible(false);
            }
        });

        shell.addDisposeListener(e -> {
            if (showKeepSignedInButton) {
                portalPreferences.setValue("keep_signed_in", keepSignedIn.getSelection());
            }

            // Any close before completion, including the title-bar close button, completes the
            // token exceptionally so it does not stay pending.
            if (!token.isDone()) {
                token.setException(new BrowserAuthException("Login aborted", 2));
            }

            if (systemBrowserLogin != null) {
                systemBrowserLogin.dispose();
            }
        });

        browser.addLocationListener(new LocationListener() {
            @Override
            public void changing(LocationEvent event) {
                String location = event.location;
                if (location.startsWith(DATA_URL_PREFIX)) {
                    return;
                }

                // Cancelling keeps the embedded browser from loading the social provider; the full
                // URL goes to SystemBrowserLogin, which merges its query with serviceURL's.
                if (location.contains(PARAM_SOCIAL_LOGIN_PROVIDER_NAME + "=")) {
                    event.doit = false;
                    startSystemBrowserLogin(location);
                    return;
                }

                // Errors from either call complete the token exceptionally instead of escaping the
                // SWT listener; the embedded flow passes no code verifier.
                try {
                    authModule.updateTokenFromURL(location, token);
                    authModule.requestTokenFromCode(token,
                            LoginDialog.this.keepSignedIn != null && LoginDialog.this.keepSignedIn.getSelection(), null);
                } catch (Throwable t) {
                    token.setException(t);
                }

                // Once done, whether by success or by exception, the listener detaches itself and
                // the redirect target is not loaded. Dispose is posted so the shell is not torn
                // down inside its own browser callback.
                if (token.isDone()) {
                    browser.removeLocationListener(this);
                    Display.getDefault().asyncExec(shell::dispose);
                    event.doit = false;
                }
            }

            @Override
            public void changed(LocationEvent event) {
                String location = event.location;
                // These pages only appear after a SystemBrowserLogin exists, so the URL passed
                // here is ignored and the existing login relaunches.
                if (location.equals(RESTART_URL)) {
                    startSystemBrowserLogin(location);
                    return;
                }
                if (location.equals(CLOSE_URL)) {
                    Display.getDefault().asyncExec(shell::dispose);
                    return;
                }
            }
        });

        // The listener is registered before this call so the very first navigation is already
        // seen.
        browser.setUrl(serviceURL);

        // center shell
        if (activeShell != null) {
            Rectangle activeBounds = activeShell.getBounds();
            Rectangle shellBounds = shell.getBounds();
            Geometry.moveInside(shellBounds, activeShell.getDisplay().getClientArea());
            // Centres over the parent, e.g. parent x=100 with width 1200 and shell width 700 gives
            // x = 100 + (1200 - 700) / 2 = 350.
            shell.setLocation(activeBounds.x + ((activeBounds.width - shellBounds.width) / 2),
                    activeBounds.y + ((activeBounds.height - shellBounds.height) / 2));
        } else {
            Rectangle monitorBounds = Display.getDefault().getPrimaryMonitor().getBounds();
            Rectangle shellBounds = shell.getBounds();
            shell.setLocation(monitorBounds.x + ((monitorBounds.width - shellBounds.width) / 2),
                    monitorBounds.y + ((monitorBounds.height - shellBounds.height) / 2));
        }

        shell.open();
    }

    /**
     * The url becomes the social-login URL only on the first call, with serviceURL as the login
     * URL; every call relaunches the system browser and shows the waiting page. Listener callbacks
     * arrive on the timer or server threads, so the UI work is marshalled through Display.
     */
    private void startSystemBrowserLogin(String url) {
        if (systemBrowserLogin == null) {
            systemBrowserLogin = new SystemBrowserLogin(url, serviceURL);
            systemBrowserLogin.addListener(new SystemBrowserLogin.ISystemBrowserLoginListener() {
                @Override
                public void timeout() {
                    showPage(Page.TIMEOUT);
                }

                @Override
                public void success(String code, String redirectUri, String codeVerifier, String clientId) {
                    // The code, redirect URI and client id go into token before the exchange, and
                    // the PKCE verifier is passed separately.
                    token.put("code", code);
                    token.put("redirect_uri", redirectUri);
                    token.put("client_id", clientId);
                    authModule.requestTokenFromCode(token, isKeepSignedInSelected(), codeVerifier);
                    bringToTop();
                    // Dispose comes after the token request, so the dispose listener fails the
                    // token only if that request left it unfinished.
                    Display.getDefault().asyncExec(shell::dispose);
                }

                @Override
                public void error(String error, String errorDescription) {
                    showPage(Page.ERROR);
                    bringToTop();
                }
            });
        }

        systemBrowserLogin.startLogin();
        showPage(Page.WAITING);
    }

    private void bringToTop() {
        // syncExec makes sure the window has been raised before the callback continues.
        Display.getDefault().syncExec(shell::forceActive);
    }

    /**
     * Called from non-UI threads, so the checkbox is read through syncExec; the one-element array
     * holds the result, because a lambda cannot assign a local variable.
     */
    private boolean isKeepSignedInSelected() {
        if (keepSignedIn == null) {
            return false;
        }

        final boolean[] selected = new boolean[1];
        Display.getDefault().syncExec(() -> selected[0] = keepSignedIn.getSelection());
        return selected[0];
    }

    private enum Page {
        WAITING, ERROR, TIMEOUT
    }

    private void showPage(Page page) {
        switch (page) {
        case WAITING:
            formatAndShowPage(I18N.WAITING.value(), I18N.WAITING_PAGE_MESSAGE.value(), I18N.START_OVER.value(), RESTART_URL);
            break;
        case ERROR:
            formatAndShowPage(I18N.COULDN_T_SIGN_YOU_IN.value(), I18N.ERROR_PAGE_MESSAGE.value(), I18N.CLOSE.value(), CLOSE_URL);
            break;
        case TIMEOUT:
            formatAndShowPage(I18N.COULDN_T_SIGN_YOU_IN.value(), I18N.TIMEOUT_PAGE_MESSAGE.value(), I18N.START_OVER.value(), RESTART_URL);
            break;
        }
    }

    /**
     * Posted with asyncExec because callers include timer and server threads; if the template
     * cannot be read, the failure is logged and the current page stays.
     */
    private void formatAndShowPage(Object... args) {
        try {
            String formattedPage = getFormattedPage(PAGE_TEMPLATE, args);
            Display.getDefault().asyncExec(() -> browser.setText(formattedPage));
        } catch (IOException e) {
            Activator.getDefault().log.severe("Failed to load resource", e);
        }
    }

    /**
     * Reads the whole resource as UTF-8 and applies String.formatted. It is also used by
     * SystemBrowserLogin's HTTP handler. The number of format specifiers in the template must
     * match args.
     */
    static String getFormattedPage(String path, Object... args) throws IOException {
        return IOUtilities.readFullyString(LoginDialog.class.getResourceAsStream(path), StandardCharsets.UTF_8).formatted(args);
    }
}
