/* Stand-in for the maker's RCP framework (org.corebounce): build type, platform and run facts. */
package org.corebounce.util;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.prefs.BackingStoreException;

public final class Version {

	public enum Type {
		DEVELOPMENT, RELEASE
	}

	public enum OS {
		WINDOWS("win"), MACOSX("mac"), LINUX("lin");

		private final String shortString;

		OS(String shortString) {
			this.shortString = shortString;
		}

		public String shortString() {
			return shortString;
		}
	}

	public enum Architecture {
		X86_64, AARCH64, OTHER
	}

	private static Type type = Type.DEVELOPMENT;
	private static boolean safeMode;

	private Version() {
	}

	public static void setType(Type appType) {
		type = appType;
	}

	public static Type getType() {
		return type;
	}

	public static OS getOS() {
		String name = System.getProperty("os.name").toLowerCase();
		return name.startsWith("windows") ? OS.WINDOWS : name.startsWith("mac") ? OS.MACOSX : OS.LINUX;
	}

	public static Architecture getArchitecture() {
		switch (System.getProperty("os.arch")) {
		case "amd64":
		case "x86_64":
			return Architecture.X86_64;
		case "aarch64":
			return Architecture.AARCH64;
		default:
			return Architecture.OTHER;
		}
	}

	/** Safe mode is asked for with the application argument "-safemode". */
	public static void setSafeMode(IApplicationContext context) {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		safeMode = args != null && Arrays.asList(args).contains("-safemode");
	}

	public static boolean isSafeMode() {
		return safeMode;
	}

	/** The time the program's code was built: the modification time of its bundle file or folder. */
	public static Date getBuildDate() {
		return new Date(new File(Version.class.getProtectionDomain().getCodeSource().getLocation().getPath()).lastModified());
	}

	/** An installed product is started by the native launcher, which names itself in eclipse.launcher. */
	public static boolean isStandalone() {
		return System.getProperty("eclipse.launcher") != null;
	}

	/** Compares this bundle's version with the one the last run remembered, and remembers it. */
	public static boolean isSameVersionAsLastRun(String name) {
		Bundle bundle = FrameworkUtil.getBundle(Version.class);
		String current = bundle.getVersion().toString();
		IEclipsePreferences node = ConfigurationScope.INSTANCE.getNode(bundle.getSymbolicName());
		String last = node.get("lastVersion." + name, null);
		node.put("lastVersion." + name, current);
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Cannot remember the version run", e);
		}
		return current.equals(last);
	}
}
