/* Stand-in for the maker's RCP framework (org.corebounce): resets what the workspace chooser remembers. */
package org.corebounce.ui;

public final class ChooseWorkspaceResetter {

	private ChooseWorkspaceResetter() {
	}

	/** Forgets the recent workspaces and has the chooser ask at the next start. */
	public static void reset() {
		ChooseWorkspaceData data = new ChooseWorkspaceData("");
		data.setRecentWorkspaces(new String[data.getRecentWorkspaces().length]);
		ChooseWorkspaceData.setShowDialogValue(true);
		data.writePersistedData();
	}
}
