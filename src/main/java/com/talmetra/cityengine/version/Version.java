package com.talmetra.cityengine.version;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Manifest;

/**
 * The product's version. The numbers are those of this bundle's version (Bundle-Version of its
 * manifest, which the build writes); its qualifier is the build.
 */
public final class Version {

	private static final String PRODUCT_NAME = "CityEngine";
	/**
	 * Must come before VERSION_MAJOR and VERSION_MINOR, which static initialisation reads in this
	 * order.
	 */
	private static final org.osgi.framework.Version BUNDLE_VERSION = readBundleVersion();

	public static final int VERSION_MAJOR = BUNDLE_VERSION.getMajor();
	public static final int VERSION_MINOR = BUNDLE_VERSION.getMinor();

	private Version() {
	}

	/** "2024.0" for bundle version 2024.0.x */
	public static String getMajorMinorVersionString() {
		return VERSION_MAJOR + "." + VERSION_MINOR;
	}

	/** "CityEngine 2024.0.0 (build 202401011200)" */
	public static String getFullVersionString() {
		// An empty qualifier drops the build part, e.g. "CityEngine 2024.0.0".
		String build = BUNDLE_VERSION.getQualifier();
		return PRODUCT_NAME + " " + VERSION_MAJOR + "." + VERSION_MINOR + "." + BUNDLE_VERSION.getMicro()
				+ (build.isEmpty() ? "" : " (build " + build + ")");
	}

	public static String getBuild() {
		return BUNDLE_VERSION.getQualifier();
	}

	/** This build belongs to the product family that asks the update service. */
	public static boolean isArcGISProduct() {
		return true;
	}

	/** Reads the manifest that stands beside this class's package root, in the bundle or a class folder. */
	private static org.osgi.framework.Version readBundleVersion() {
		// e.g. "com/talmetra/cityengine/version/Version.class".
		String cls = Version.class.getName().replace('.', '/') + ".class";
		String url = Version.class.getClassLoader().getResource(cls).toString();
		// Cutting the class path off the class's URL leaves the root of the bundle or class
		// folder; the manifest lies below it.
		try (InputStream in = new URL(url.substring(0, url.length() - cls.length()) + "META-INF/MANIFEST.MF").openStream()) {
			return org.osgi.framework.Version.parseVersion(new Manifest(in).getMainAttributes().getValue("Bundle-Version"));
		} catch (IOException | IllegalArgumentException e) {
			// A malformed Bundle-Version or an unreadable manifest fails the class's
			// initialisation, and with it every use of Version.
			throw new IllegalStateException("No bundle version for " + PRODUCT_NAME, e);
		}
	}
}
