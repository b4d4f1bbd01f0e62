/* Stand-in for the tutorial project (com.esri.tutorials): the project a new default workspace starts with. */
package com.esri.tutorials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

public final class CETourProject {

	private static final String NAME = "Tutorial_Essentials";

	private CETourProject() {
	}

	public static String getProjectName() {
		return NAME;
	}

	/** Creates the tutorial project with a first scene in the workspace. */
	public static void install() throws InvocationTargetException, IOException, InterruptedException {
		try {
			IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(NAME);
			if (!project.exists()) {
				project.create(null);
			}
			project.open(null);
			IFolder scenes = project.getFolder("scenes");
			if (!scenes.exists()) {
				scenes.create(true, true, null);
				scenes.getFile("tour.cej").create(new ByteArrayInputStream("cameras=Overview\nvariants=\ncoordinateSystem=Local\n".getBytes(StandardCharsets.UTF_8)), true, null);
			}
		} catch (CoreException e) {
			throw new InvocationTargetException(e);
		}
	}
}
