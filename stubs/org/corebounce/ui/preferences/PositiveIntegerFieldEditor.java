/* Stand-in for the maker's RCP framework (org.corebounce): a field for a whole number of 0 or more. */
package org.corebounce.ui.preferences;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;

public class PositiveIntegerFieldEditor extends IntegerFieldEditor {

	/** Accepts 0 up to Integer.MAX_VALUE; anything else keeps the page from being stored. */
	public PositiveIntegerFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setValidRange(0, Integer.MAX_VALUE);
	}
}
