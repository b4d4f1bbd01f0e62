/* Stand-in for the maker's RCP framework (org.corebounce): a question or alert without a window. */
package org.corebounce.util;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class Ask {

	private final String title;
	private final String message;
	private final String[] buttons;

	public Ask(String title, String message, String[] buttons) {
		this.title = title;
		this.message = message;
		this.buttons = buttons;
	}

	/** Shows the question and returns the index of the button chosen, -1 when closed. */
	public int open() {
		Display.getDefault(); // it may come before anything made the display
		return new MessageDialog(null, title, null, message, MessageDialog.ERROR, buttons, 0).open();
	}
}
