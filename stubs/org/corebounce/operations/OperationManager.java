/* Stand-in for the maker's RCP framework (org.corebounce): the program's undo history; it keeps who names the undo context. */
package org.corebounce.operations;

public final class OperationManager {

	private static IUndoContextProvider provider;

	private OperationManager() {
	}

	public static void registerUndoContextProvider(IUndoContextProvider undoContextProvider) {
		provider = undoContextProvider;
	}
}
