package com.talmetra.cityengine.version;

/**
 * The product's web addresses. They are settings: the start script passes the system properties
 * below; without them the update check finds nothing and previews open nothing.
 */
public final class URLs {

	/** The update service; the caller appends "major=...&minor=...". */
	public static final String UPDATE_CHECK = System.getProperty("cityengine.updateCheckURL", "");

	/** The portal that hosts the web scene viewers. */
	public static final String PORTAL_URL = System.getProperty("cityengine.portalURL", "");

	/**
	 * The properties are read once, when this class is first loaded; a property set after that is
	 * not seen.
	 */
	private URLs() {
	}
}
