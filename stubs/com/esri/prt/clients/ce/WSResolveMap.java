/* Stand-in for the procedural runtime client (com.esri.prt.clients.ce): where the rule engine finds workspace assets. */
package com.esri.prt.clients.ce;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/** The workspace's files by their workspace path, as rules name assets. */
public final class WSResolveMap {

	private static final Map<String, IPath> MAP = new HashMap<>();

	private WSResolveMap() {
	}

	/** Reads the workspace's files anew. */
	public static synchronized void refresh() throws CoreException {
		MAP.clear();
		ResourcesPlugin.getWorkspace().getRoot().accept(resource -> {
			if (resource.getType() == IResource.FILE) {
				MAP.put(resource.getFullPath().toString(), resource.getLocation());
			}
			return true;
		});
	}
}
