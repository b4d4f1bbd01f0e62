/* Stand-in for the maker's RCP framework (org.corebounce): text and byte helpers. */
package org.corebounce.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TextUtilities {

	private TextUtilities() {
	}

	/** The first index of pattern in data, or -1. */
	public static int indexOf(byte[] data, byte[] pattern) {
		outer: for (int i = 0; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** "scene.3ws" gives "scene"; a name without a dot stays as it is. */
	public static String stripFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot > 0 ? fileName.substring(0, dot) : fileName;
	}

	/** "20240131" */
	public static String toCompactDateString(Date date) {
		return new SimpleDateFormat("yyyyMMdd").format(date);
	}
}
