/* Stand-in for the maker's RCP framework (org.corebounce): the history of recently opened editors. */
package org.corebounce.editors;

public interface IEditorHistoryService {
	/** Only editors of tracked ids are recorded. */
	void addTrackedEditor(String editorId);
}
