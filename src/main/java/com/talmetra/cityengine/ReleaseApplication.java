/*
 * Release entry point that checks the license token before anything else and shows an error dialog
 * and exits if the token failed, is missing or has expired. Otherwise it checks the workspace,
 * switches to the default workspace and relaunches if needed, creates a default project in a fresh
 * default workspace, and runs the workbench. A marker file in the instance location's data area
 * carries the new-workspace state across the relaunch: setDefaultWorkspace writes it, and start
 * reads and deletes it. getFlexlmErrorMessage and parseUserList turn license error codes and their
 * messages into text for the user.
 */
package com.talmetra.cityengine;

import com.macrovision.flexlm.AuthToken;
import com.macrovision.flexlm.Authorization;
import com.macrovision.flexlm.FlexlmException;
import com.talmetra.ceauth.BrowserAuthException;
import com.talmetra.cityengine.version.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.rcp.Restart;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class ReleaseApplication extends CEApplication {
	private final static boolean DBG = false;
	/**
	 * Built once when the class loads, from the full version string.
	 */
	private static final String ERR_TITLE = I18N.Version_getFullVersionString_LICENSE.value(Version.getFullVersionString());
	
	private ApplicationCommon app = new ApplicationCommon(org.corebounce.util.Version.Type.RELEASE);
	private Shell shell;
	private static final String NEW_WS_MARKER_FILE_NAME = ".ShouldCreateDefaultProject";

	@Override
	public Object start(IApplicationContext context) {
		Object result = EXIT_OK;
		org.corebounce.util.Version.setSafeMode(context);
		URL instanceLoc = null;
		try {
			try {
				AuthToken authToken = Authorization.ceToken;
				// A stored exception is rethrown so that the catch below reports it with the same
				// dialog as an invalid token.
				if (authToken.getException() != null) {
					throw authToken.getException();
				}
				if (!authToken.hasToken() || authToken.isExpired()) {
					throw new Error("Invalid license token");
				}
			} catch (Throwable t) {
				// Browser authorization code 2 ends start with EXIT_OK and shows no dialog.
				if (t instanceof BrowserAuthException && ((BrowserAuthException)t).getCode() == 2) {
					return EXIT_OK;
				}
				// No workbench window exists yet, so a bare shell parents the dialog.
				if (shell == null) {
					shell = new Shell();
				}
				String message = getMessage(t);
				open(context, new MessageDialog(shell, ERR_TITLE, null, message, SWT.ICON_ERROR, new String[] { I18N.EXIT.value() }, 0));
				return EXIT_OK;
			}
			instanceLoc = Platform.getInstanceLocation().getURL();
			
			// fall back to the default workspace and relaunch if the current one is not usable
			if (!app.isWorkspaceOk()){
				// Writes the workspace data and the marker file before returning, so the
				// relaunched start creates the default project.
				setDefaultWorkspace();
				return EXIT_RELAUNCH;
			}
			Location instanceLocation = Platform.getInstanceLocation();
			// The marker is consumed here; a default project is created only if the workspace has
			// none, and the get-started view is then flagged to show.
			if (hasNewWSMarkerFile(instanceLocation)) {
				removeNewWSMarkerFile(instanceLocation);
				File wsDir = new File(instanceLocation.getURL().getPath());
				if (!ApplicationCommon.hasDefaultProject(wsDir)) {
					ApplicationCommon.createDefaultProject(wsDir);
					StartupPerspective.setShowGetStarted(true);
				}
			}
			result = app.start(context);
			Display display = Display.getDefault();
			try {
				// A null result from app.start means the workbench runs; any other value falls
				// through once the display is disposed, and both paths dispose the display.
				if (result == null) {
					return Restart.getApplicationReturnCode(PlatformUI.createAndRunWorkbench(display, getWorkbenchAdvisor()));
				}
			} finally {
				display.dispose();
			}
		} catch (Throwable t) {
			throw t;
		}
		// A relaunch with a known instance location prepares the restart with that location's
		// path.
		if (result == IApplication.EXIT_RELAUNCH && instanceLoc != null) {
			Restart.prepareForRestart(true, instanceLoc.getPath());
		}
		return result;
	}
	
	private void setDefaultWorkspace(){
		File defaultWs = new File(ApplicationCommon.getDefaultWorkspace());
		if (!defaultWs.exists()){
			defaultWs.mkdirs();
		}
		ApplicationCommon.setWorkspace(defaultWs);
		ApplicationCommon.writeWorkspaceData();
		createNewWSMarkerFile(Platform.getInstanceLocation());
		ApplicationCommon.restartApplication();
	}
	
	/**
	 * getDataArea can throw IOException, which each caller catches and logs.
	 */
	private File getMarkerFilePath(Location instanceLocation) throws IOException {
		return new File(instanceLocation.getDataArea(NEW_WS_MARKER_FILE_NAME).getPath());
	}
	
	private void createNewWSMarkerFile(Location instanceLocation) {
		try {
			File markerFile = getMarkerFilePath(instanceLocation);
			// Parent folders are created first; a failure is only logged, so the relaunch still
			// goes ahead but no default project will be created.
			markerFile.getParentFile().mkdirs();
			markerFile.createNewFile();
		}
		catch(IOException e) {
			Activator.getDefault().log.warning("Could not create '" + NEW_WS_MARKER_FILE_NAME + "' file. No default project will be created.");
		}
	}
	
	private void removeNewWSMarkerFile(Location instanceLocation) {
		try {
			getMarkerFilePath(instanceLocation).delete();
		}
		catch(IOException | SecurityException e) {
			Activator.getDefault().log.warning("Could not remove '" + NEW_WS_MARKER_FILE_NAME + 
					"' file from workspace. Try removing it manually.", e);
		}
	}
	
	private boolean hasNewWSMarkerFile(Location instanceLocation) {
		try {
			return getMarkerFilePath(instanceLocation).exists();
		}
		catch(IOException e) {
			Activator.getDefault().log.warning("Could not check for file '" + NEW_WS_MARKER_FILE_NAME +
					"'. Not creating default project.", e);
			return false;
		}
	}

	/**
	 * Tells the platform that the application is running, creates the dialog so its shell can be
	 * moved to y = 50 while keeping x, then blocks and returns the chosen button index.
	 */
	private static int open(IApplicationContext context, MessageDialog messageDialog) {
		context.applicationRunning();
		messageDialog.create();
		messageDialog.getShell().setLocation(messageDialog.getShell().getLocation().x, 50);
		return messageDialog.open();
	}

	/**
	 * Browser authorization code 3 looks in the lower-cased message for the first run of
	 * dot-separated lowercase alphanumeric labels preceded by whitespace, with a last label of at
	 * least two characters. If one is found, that host is named in the text; otherwise a generic
	 * internet message is used.
	 */
	private String getMessage(Throwable e) {
		String message;
		if (e instanceof FlexlmException) {
			message = getFlexlmErrorMessage((FlexlmException) e);
		} else if (e instanceof BrowserAuthException && ((BrowserAuthException)e).getCode() == 3) {
			message = I18N.CANNOT_CONNECT_TO_SERVER_INTERNET.value();
			if (e.getMessage() != null)
			{
				Pattern p = Pattern.compile("\\s((?:[a-z0-9]+\\.)+[a-z0-9]{2,})");
				Matcher m = p.matcher(e.getMessage().toLowerCase());
				if (m.find())
					message = I18N.CANNOT_CONNECT_TO_SERVER_DOMAIN.value(m.group(1));
			}
		} else {
			message = cleanMessage(e);
		}
		return message;
	}

	/**
	 * Maps license error codes to localized text. Code -1 appends the license sources from a
	 * system property, or a none-found text; codes -4, -24 and -35 append the parsed user list.
	 * Codes -5 and -156 depend on the seat preference, and -88 and -170 share the clock message.
	 * Unmapped codes, and -156 without a named-user seat, fall back to cleanMessage.
	 */
	public static String getFlexlmErrorMessage(FlexlmException e) {
		switch(e.getCode()) {
		case -1:
			String path = System.getProperty("LM_LICENSE_FILE.sources");
			if (path == null || path.length() == 0) {
				path = I18N.NO_LICENSE_FILES_FOUND.value();
			}
			return I18N.NO_LICENSE.value() + path;
		case -3:
			return I18N.LICENSE_SERVER_FOR_OTHER_VENDOR.value();
		case -4:
			return I18N.MAX_USERS_REACHED.value() + System.lineSeparator() + parseUserList(e);
		case -5:
			if (isFloatingLicense()) {
				return I18N.NO_FLOATING_LICENSE.value("CityEngine");
			} else if (isNamedUserLicense()){
				return I18N.ACCOUNT_COULD_NOT_AUTHORIZE.value("CityEngine");
		}

			return I18N.NO_FIXED_LICENSE.value("CityEngine");
		case -8:
			return I18N.LICENSE_FILE_ALTERED.value();
		case -9:
			return I18N.LICENSE_BAD_HOSTID.value();
		case -10:
			return I18N.LICENSE_EXPIRED.value("CityEngine");
		case -14:
			return I18N.LICENSE_BAD_HOST_LOOKUP.value();
		case -15:
			return I18N.LICENSE_SERVER_UNAVAILABLE.value();
		case -16:
			return I18N.LICENSE_SERVER_NOT_RESPONDING.value();
		case -21:
			return I18N.INCORRECT_PRODUCT_VERSION_LICENSE.value(Version.VERSION_MAJOR, Version.VERSION_MINOR);
		case -24:
			return I18N.USERS_QUEUED_FOR_LICENSE.value() + System.lineSeparator() + parseUserList(e);
		case -25:
			return I18N.INCORRECT_PRODUCT_VERSION_FLOATING.value(Version.VERSION_MAJOR, Version.VERSION_MINOR);
		case -26:
			return I18N.TOO_MANY_LICENSES_IN_USE.value("CityEngine");
		case -35:
			return I18N.QUEUED_FOR_LICENSE.value() + System.lineSeparator() + parseUserList(e);
		case -69:
			return I18N.LICENSE_SERVER_NOT_RUNNING.value();
		case -70:
			return I18N.LICENSE_SERVER_UPDATING_BORROW.value();
		case -88: 
		case -170:
			return I18N.SYSTEM_CLOCK_OFF.value();
		case -90:
			return I18N.LICENSE_FOR_NEWER_FRAMEWORK.value();
		case -95:
			return I18N.LICENSE_NOT_ON_THIS_HOST.value();
		case -96:
			return I18N.LICENSE_SERVER_NOT_CONNECTED.value();
		case -97:
			return I18N.LICENSE_VENDOR_DOWN.value();
		case -101:
			return I18N.LICENSES_RESERVED.value();
		case -106:
			return I18N.LICENSE_SERVER_CANT_HANDLE_MORE_USERS.value();
		case -114:
			return I18N.LICENSE_UNSIGNED.value();
		case -156:
			if (isNamedUserLicense()){
				return I18N.ACCOUNT_COULD_NOT_AUTHORIZE.value("CityEngine");
		}
			break;
		case -157:
			return I18N.LICENSE_NEEDS_REPAIR.value("CityEngine");
		case -159:
			return I18N.INVALID_FULFILLMENT_RECORD.value();
		default:
			return cleanMessage(e);
		}
		return cleanMessage(e);
	}


	private static String parseUserList(FlexlmException e) {
		String ul = e.getMessage();
		int i = ul.indexOf("__!USER_LIST!__");
		if (i >= 0) {
			ul = ul.substring(i + "__!USER_LIST!__".length());
			String licFeatre = "";
			int j = ul.indexOf("#@");
			if (j >= 0) {
				int k = ul.indexOf(';', j);
				licFeatre = ul.substring(0, j);
				String userName = ul.substring(j + 2, k);
				String lockKey = ul.substring(k);
				ul = I18N.LICENSE_USE_WITH_USER_LIST.value(userName, licFeatre , lockKey);
		} else {
				ul = I18N.LICENSED_USER_LIST.value(ul);
			}
			// Long results are cut to 600 characters and then '...' is added.
			int len = ul.length();
			if (len > 600) {
				ul = ul.substring(0, 600) + "...";
		}
			return ul;
		}
		return cleanMessage(e);
	}

	/**
	 * The seat preference comes from a system property; when it is unset, both checks give false.
	 */
	private static boolean isFloatingLicense(){
		return "Float".equals(getLicensePreference());
	}
	
	private static boolean isNamedUserLicense(){
		return "NamedUser".equals(getLicensePreference());
	}
	
	private static String getLicensePreference() {
		return System.getProperty("SEAT_PREFERENCE_CITYENGINE");
	}

	/**
	 * Uses the class name when there is no message, removes each 'Error List Returned' segment up
	 * to and including its ';', then turns the remaining ';' into newlines. Example: 'A;Error List
	 * Returned x;B' becomes 'A' and 'B' on separate lines.
	 */
	private static String cleanMessage(Throwable e) {
		String message = e.getMessage() == null ? e.getClass().getName() : e.getMessage(); 
		return message.replaceAll("Error List Returned[^;]*;", "").replace(';', '\n');
	}

	@Override
	public void stop() {
		app.stop();
	}
}
