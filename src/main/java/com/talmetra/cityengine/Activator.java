/*
 * Keeps the single plug-in instance in a static field and sets up authorization when it is built.
 * The constructor registers a browser auth module and a default license-failure handler with the
 * Authorization class. If the SEAT_PREFERENCE_CITYENGINE system property equals "NamedUser" and
 * the call stack has no test or doc-generation class, it also blocks on a browser token request
 * and stores the result or failure in Authorization.ceToken. The constructor and start set the
 * static instance, stop clears it, and getDefault builds one if it is still null.
 */
package com.talmetra.cityengine;

import com.esri.core.extensions.XPortal;
import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.talmetra.ceauth.AuthModuleBrowser;
import com.talmetra.ceauth.BrowserAuthException;
import com.talmetra.ceauth.DefaultLicenseFailureHandler;

import java.util.concurrent.ExecutionException;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 */
public class Activator  extends AbstractUIPlugin {
    
	/**
	 * IDE workbench id.
	 */
	public static final String IDE_WORKBENCH = "org.eclipse.ui.ide"; //$NON-NLS-1$

	/**
	 * Application ID.
	 */
	public static final String ID = IDUtilities.id(Activator.class);
	
	/** the plug-in instance. */
	private static Activator plugin;

	public Log log = Log.get(this);
	
	public Activator() {
	    setPlugin(this);
        Authorization.addAuthModule(new AuthModuleBrowser());
        Authorization.setDefaultLicenseFailureHandler(new DefaultLicenseFailureHandler());

	    // Calling equals on the literal means an unset property simply skips the token request.
	    if ("NamedUser".equals(System.getProperty("SEAT_PREFERENCE_CITYENGINE"))) { //$NON-NLS-1$ //$NON-NLS-2$
	        if (!isTestOrDocGen())
	            requestNULToken();
	    }
	}
    
	public void requestNULToken() {
        try {
            // get() blocks the constructing thread until the browser request completes, and
            // getEndpoint picks the endpoint from system properties.
            Authorization.ceToken = Authorization.requestToken(Authorization.Module.BROWSER, XPortal.authorizationURL(getEndpoint(), null, XPortal.ClientID.CityEngine, "urn:ietf:wg:oauth:2.0:oob",  //$NON-NLS-1$ 
                    XPortal.ResponseType.code, 20160L)).get();
            // A request that completes without a token is turned into an error as well, so callers
            // can read failures from the token's exception alone.
            if (!Authorization.ceToken.hasToken()) {
                Authorization.ceToken.setException(new BrowserAuthException("Authorization failed", 1));  //$NON-NLS-1$
            }
        } catch (ExecutionException e) {
            // on authentication failure, attach the cause to an empty token
            try {
                // Replaces ceToken with an empty token from the NONE module and attaches the real
                // cause; a failure here leaves ceToken unchanged and is dropped.
                Authorization.ceToken = Authorization.requestToken(Authorization.Module.NONE, "").get(); //$NON-NLS-1$
                Authorization.ceToken.setException(e.getCause());
            } catch (Throwable ex) {
                // nothing to do
            }
        } catch (Throwable e) {
            // Any other failure, including an interrupted get(), is only logged without a dialog,
            // and ceToken keeps its earlier value.
            log.severeNoDialog(e);
        }
	}

	/**
	 * Only the presence of each key is checked, so an empty value still selects it; DEVEXT wins
	 * when both are set.
	 */
	private XPortal.Endpoint getEndpoint() {
	    if (System.getProperties().containsKey("NULDEVEXT")) //$NON-NLS-1$
	        return XPortal.Endpoint.DEVEXT;
	    if (System.getProperties().containsKey("NULQAEXT")) //$NON-NLS-1$
	        return XPortal.Endpoint.QAEXT;
	    return XPortal.Endpoint.AGO;
	}

	private boolean isTestOrDocGen() {
	    // Any class name containing "junit" or "pydocgen", in any letter case, marks the run as a
	    // test or doc generation.
	    for (StackTraceElement item : new Throwable().getStackTrace()) {
            if (item.getClassName().toLowerCase().contains("junit") || item.getClassName().toLowerCase().contains("pydocgen")) //$NON-NLS-1$ //$NON-NLS-2$
                return true;
	    }
	    return false;
	}

	private static void setPlugin(Activator plugin) {
	    Activator.plugin = plugin;
	}

	public static Activator getDefault() {
	    // Builds an instance when called before the constructor or start has run, which also runs
	    // the constructor's auth setup.
	    if (plugin == null) {
	        System.err.println(Activator.class.getName()
	                + ".getDefault called before plugin initialization."); //$NON-NLS-1$
	        setPlugin(new Activator());
	    }
		return plugin;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
	    plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
	    // Cleared before super.stop, so a getDefault call during shutdown builds a new instance.
	    plugin = null;
		super.stop(context);
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(ID, path);
	}
}
