/* Stand-in for the maker's RCP framework (org.corebounce): something whose stored preferences can be reset. */
package org.corebounce.ui.preferences;

public interface IPreferenceResetter {
	void resetPreferences();
}
