/* Stand-in for the maker's RCP framework (org.corebounce): ids derived from class names. */
package org.corebounce.rcp;

public final class IDUtilities {

	private IDUtilities() {
	}

	/**
	 * For a class named Activator, its package (the bundle id); otherwise package + "." + simple
	 * name with a lower-case first letter: "com.a.DefaultPerspective" gives "com.a.defaultPerspective".
	 */
	public static String id(Class<?> cls) {
		String pkg = cls.getPackageName();
		String name = cls.getSimpleName();
		if ("Activator".equals(name)) {
			return pkg;
		}
		return pkg + "." + Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	public static String id(Class<?> cls, String suffix) {
		return id(cls) + suffix;
	}
}
