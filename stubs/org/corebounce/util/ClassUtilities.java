/* Stand-in for the maker's RCP framework (org.corebounce): reflection helpers. */
package org.corebounce.util;

import java.lang.reflect.Field;

public final class ClassUtilities {

	public static final String[] EMPTY_StringA = new String[0];

	private ClassUtilities() {
	}

	/** The named field of the class or of a superclass, made accessible. */
	public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(cls.getName() + "." + name);
	}
}
