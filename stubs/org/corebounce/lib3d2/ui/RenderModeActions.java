/* Stand-in for the maker's 3D library (org.corebounce.lib3d2): actions of the 3D views' menus. */
package org.corebounce.lib3d2.ui;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.dialogs.PreferencesUtil;

public final class RenderModeActions {

	private RenderModeActions() {
	}

	/** Opens the preference dialog on one page, handing it the preferences it edits. */
	public abstract static class ShowPrefsAction extends Action {
		private final String pageId;

		public ShowPrefsAction(String label, String pageId) {
			super(label);
			this.pageId = pageId;
		}

		@Override
		public void run() {
			Object data = getPrefsData();
			PreferencesUtil.createPreferenceDialogOn(null, pageId, new String[] { pageId }, data != null ? data : getPreferences()).open();
		}

		protected abstract Object getPrefsData();

		protected abstract IC3DPreferencesCallback getPreferences();
	}
}
