/* Stand-in for the maker's RCP framework (org.corebounce): the remembered workspaces, the platform's own. */
package org.corebounce.ui;

@SuppressWarnings("restriction")
public class ChooseWorkspaceData extends org.eclipse.ui.internal.ide.ChooseWorkspaceData {

	public ChooseWorkspaceData(String initialDefault) {
		super(initialDefault);
	}

	/** The workspace to take without asking: the most recent one, else the initial default. */
	public String getCandidate() {
		for (String recent : getRecentWorkspaces()) {
			if (recent != null) {
				return recent;
			}
		}
		return getInitialDefault();
	}
}
