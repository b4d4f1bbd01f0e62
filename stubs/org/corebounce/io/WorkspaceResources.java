/* Stand-in for the maker's RCP framework (org.corebounce): workspace resources and their files. */
package org.corebounce.io;

import java.io.File;

import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class WorkspaceResources {

	private WorkspaceResources() {
	}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	/** Brings the resource and all below it in line with the disk: at once (SYNC) or in a job. */
	public static void refresh(IResource resource, Exec exec) throws CoreException {
		if (exec == Exec.SYNC) {
			resource.refreshLocal(IResource.DEPTH_INFINITE, null);
			return;
		}
		new Job("Refresh " + resource.getFullPath()) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					resource.refreshLocal(IResource.DEPTH_INFINITE, monitor);
					return Status.OK_STATUS;
				} catch (CoreException e) {
					return e.getStatus();
				}
			}
		}.schedule();
	}

	public static File toFile(IResource resource) {
		return resource.getLocation().toFile();
	}

	/** The workspace files at that location; none when it lies outside the workspace. */
	public static IFile[] toIFile(File file) {
		return getWorkspaceRoot().findFilesForLocationURI(file.getAbsoluteFile().toURI());
	}
}
