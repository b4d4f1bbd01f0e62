/* Stand-in for the rule library project (com.talmetra.lang.cga, another part of the product). */
package com.talmetra.lang.cga;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 * The library project "CELib" of every workspace: its rule file and the "webviewer" folder that
 * web scene packages take their viewer from.
 */
public final class CELibProjectNature {

	private static final String PROJECT = "CELib";
	private static final String RULE_FILE = "rules/webviewer.cga";
	private static final String VIEWER = "webviewer/ceviewer_offline.html";

	private CELibProjectNature() {
	}

	/** Creates what is missing of the library project; returns when it is there. */
	public static synchronized void blockUntilCELibIsInstalled() {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		try {
			if (!project.exists()) {
				project.create(null);
			}
			if (!project.isOpen()) {
				project.open(null);
			}
			install(project, RULE_FILE, "/web/webviewer.cga");
			install(project, VIEWER, "/web/ceviewer_offline.html");
		} catch (CoreException | IOException e) {
			throw new IllegalStateException("Cannot install the library project " + PROJECT, e);
		}
	}

	private static void install(IProject project, String path, String resource) throws CoreException, IOException {
		IFile file = project.getFile(path);
		if (!file.exists()) {
			IFolder folder = (IFolder) file.getParent();
			if (!folder.exists()) {
				folder.create(true, true, null);
			}
			try (InputStream in = CELibProjectNature.class.getResourceAsStream(resource)) {
				file.create(in, true, null);
			}
		}
	}

	public static IFile getCELibRuleFile() {
		blockUntilCELibIsInstalled();
		return ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT).getFile(RULE_FILE);
	}
}
