/* Stand-in for the maker's RCP framework (org.corebounce): array helpers. */
package org.corebounce.util;

import java.util.Objects;

public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	public static boolean containsEquals(Object[] array, Object value) {
		for (Object element : array) {
			if (Objects.equals(element, value)) {
				return true;
			}
		}
		return false;
	}

	/** A new array: data with deleteCount bytes at index replaced by insert. */
	public static byte[] splice(byte[] data, int index, int deleteCount, byte[] insert) {
		byte[] result = new byte[data.length - deleteCount + insert.length];
		System.arraycopy(data, 0, result, 0, index);
		System.arraycopy(insert, 0, result, index, insert.length);
		System.arraycopy(data, index + deleteCount, result, index + insert.length, data.length - index - deleteCount);
		return result;
	}
}
