/* Stand-in for the tool options view (com.talmetra.ceui, another part of the product): plain content, no tools. */
package com.talmetra.ceui.tools;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/** Also stands in for the other views of the product that show plain content here. */
public class ToolOptionsView extends ViewPart {

	private Label label;

	@Override
	public void createPartControl(Composite parent) {
		label = new Label(parent, SWT.WRAP);
		label.setText(getPartName());
	}

	@Override
	public void setFocus() {
		label.setFocus();
	}
}
