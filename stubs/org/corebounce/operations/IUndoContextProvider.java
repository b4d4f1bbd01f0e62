/* Stand-in for the maker's RCP framework (org.corebounce): who names the undo context of a part. */
package org.corebounce.operations;

import org.eclipse.core.commands.operations.IUndoContext;

public interface IUndoContextProvider {
	IUndoContext getUndoContextFor(Object selectedPart);

	IUndoContext getUndoContext();
}
