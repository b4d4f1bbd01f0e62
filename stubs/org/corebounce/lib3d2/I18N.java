/* Stand-in for the maker's 3D library (org.corebounce.lib3d2): its user-visible texts. */
package org.corebounce.lib3d2;

import java.text.MessageFormat;

public enum I18N {
	CAMERA_("Camera:"),
	EDIT_CAMERAS_("Edit Cameras..."),
	NEW_CAMERA_("New Camera...");

	private final String text;

	I18N(String text) {
		this.text = text;
	}

	public String value(Object... args) {
		return MessageFormat.format(text, args);
	}
}
