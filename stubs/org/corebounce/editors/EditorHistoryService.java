/* Stand-in for the maker's RCP framework (org.corebounce): the workbench service of recently opened files. */
package org.corebounce.editors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.services.AbstractServiceFactory;
import org.eclipse.ui.services.IServiceLocator;

/**
 * Keeps the files last opened in tracked editors, newest first, as "editorId|/project/path" in
 * the workspace's preferences. Registered as the workbench's IEditorHistoryService.
 */
public class EditorHistoryService extends AbstractServiceFactory implements IEditorHistoryService {

	public static final EditorHistoryService INSTANCE = new EditorHistoryService();
	private static final int SIZE = 8;
	private static final String KEY = "recent";

	private final Set<String> tracked = new HashSet<>();

	@Override
	public Object create(@SuppressWarnings("rawtypes") Class serviceInterface, IServiceLocator parentLocator, IServiceLocator locator) {
		return INSTANCE;
	}

	@Override
	public void addTrackedEditor(String editorId) {
		tracked.add(editorId);
	}

	/** Puts the file first; editors of other ids are not recorded. */
	public void opened(String editorId, IFile file) {
		if (!tracked.contains(editorId)) {
			return;
		}
		List<String> entries = new ArrayList<>(getEntries());
		String entry = editorId + "|" + file.getFullPath();
		entries.remove(entry);
		entries.add(0, entry);
		preferences().put(KEY, String.join("\n", entries.subList(0, Math.min(SIZE, entries.size()))));
	}

	/** The recorded entries whose files still exist. */
	public List<String[]> getRecent() {
		List<String[]> recent = new ArrayList<>();
		for (String entry : getEntries()) {
			String[] parts = entry.split("\\|", 2);
			if (parts.length == 2 && ResourcesPlugin.getWorkspace().getRoot().getFile(new Path(parts[1])).exists()) {
				recent.add(parts);
			}
		}
		return recent;
	}

	private List<String> getEntries() {
		String value = preferences().get(KEY, "");
		return value.isEmpty() ? List.of() : Arrays.asList(value.split("\n"));
	}

	private static IEclipsePreferences preferences() {
		return InstanceScope.INSTANCE.getNode("org.corebounce.editors");
	}
}
