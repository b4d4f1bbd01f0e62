/* Stand-in for the maker's 3D library (org.corebounce.lib3d2): the cameras preference page and the new-camera name prompt. */
package org.corebounce.lib3d2.preferences;

import java.util.Collection;

import org.corebounce.lib3d2.I18N;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/** Lists the cameras of the scene handed to it (applyData). */
public class View3DCamerasPage extends PreferencePage implements IWorkbenchPreferencePage {

	private IC3DPreferencesCallback cameras;
	private List list;

	@Override
	public void init(IWorkbench workbench) {
	}

	/** The dialog may hand the data on after the page's contents exist. */
	@Override
	public void applyData(Object data) {
		if (data instanceof IC3DPreferencesCallback) {
			cameras = (IC3DPreferencesCallback) data;
			fill();
		}
	}

	@Override
	protected Control createContents(Composite parent) {
		list = new List(parent, SWT.BORDER | SWT.V_SCROLL);
		list.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		fill();
		noDefaultAndApplyButton();
		return list;
	}

	private void fill() {
		if (list != null && cameras != null) {
			list.setItems(cameras.getCameras().getNames().toArray(new String[0]));
		}
	}

	/**
	 * Asks for the name of a new camera, starting from the initial one; an empty name or one of
	 * the names given is refused. Null when cancelled.
	 */
	public static String getNewCameraName(Collection<String> names, String initial, String title) {
		InputDialog dialog = new InputDialog(Display.getCurrent().getActiveShell(), title, I18N.NEW_CAMERA_.value(), initial,
				name -> name.trim().isEmpty() ? "Enter a name." : names.contains(name.trim()) ? "A camera named " + name.trim() + " exists." : null);
		return dialog.open() == Window.OK ? dialog.getValue().trim() : null;
	}
}
