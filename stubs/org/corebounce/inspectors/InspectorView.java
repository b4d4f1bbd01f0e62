/* Stand-in for the maker's RCP framework (org.corebounce): the inspector, showing what is selected. */
package org.corebounce.inspectors;

import java.util.HashSet;
import java.util.Set;

import org.corebounce.rcp.IDUtilities;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;

/** Shows the selection of the other parts, except of the parts excluded. */
public class InspectorView extends ViewPart implements ISelectionListener {

	public static final String ID = IDUtilities.id(InspectorView.class);
	private static final Set<String> EXCLUDED = new HashSet<>();

	private Label label;

	/** Selections in parts of this id (or class name) are not shown. */
	public static void excludePart(String id) {
		EXCLUDED.add(id);
	}

	@Override
	public void createPartControl(Composite parent) {
		label = new Label(parent, SWT.WRAP);
		getSite().getPage().addSelectionListener(this);
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (part != this && !EXCLUDED.contains(part.getSite().getId()) && !EXCLUDED.contains(part.getClass().getName())) {
			label.setText(String.valueOf(selection));
		}
	}

	@Override
	public void dispose() {
		getSite().getPage().removeSelectionListener(this);
		super.dispose();
	}

	@Override
	public void setFocus() {
		label.setFocus();
	}
}
