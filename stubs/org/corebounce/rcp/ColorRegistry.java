/* Stand-in for the maker's RCP framework (org.corebounce): the program's theme colours. */
package org.corebounce.rcp;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public final class ColorRegistry {

	private ColorRegistry() {
	}

	/** The secondary foreground: the theme's list background, behind lighter content. */
	public static Color getForeground2Color() {
		return Display.getDefault().getSystemColor(SWT.COLOR_LIST_BACKGROUND);
	}
}
