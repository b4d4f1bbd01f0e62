package com.talmetra.formats.webgl;

import com.esri.agol.common.IItemType;
import com.esri.agol.common.IPackageDialog;
import com.esri.agol.common.IPortalData;
import com.esri.agol.common.Portal;
import com.esri.agol.common.ProgressDialog;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Example: the sharing wizard's part, run on a file of the workspace without the wizard's pages.
 * The item type is chosen by the file's extension; the props are read from the file, with the
 * key=value arguments over them, and verified; the item is packaged into the portal folder (a
 * web scene as "<file name>.zip", with its props written back into the scene) and uploaded to the
 * portal stand-in, that folder.
 *
 * <pre>./cityengine -application com.talmetra.cityengine.shareExample -data W W/P/scenes/x.3ws /tmp/portal [key=value...]</pre>
 */
public class ShareExample implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// args[0] is the file, args[1] the portal folder, and any further arguments are key=value
		// props.
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		File source = new File(args[0]).getAbsoluteFile();
		File portalFolder = new File(args[1]).getAbsoluteFile();
		// a project folder of the workspace that the workspace does not know yet is taken in
		IProject project = WorkspaceResources.getWorkspaceRoot()
				.getProject(WorkspaceResources.getWorkspaceRoot().getLocation().toFile().toPath().relativize(source.toPath()).getName(0).toString());
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		// Refreshed so that files written outside the workspace are known before toIFile looks
		// them up.
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
		IFile file = WorkspaceResources.toIFile(source)[0];

		// The first type whose source extensions hold the lower-cased extension; with none,
		// orElseThrow ends the run.
		IItemType type = Arrays.stream(new IItemType[] { new ItemType3WS(), new ItemTypeSPK(), new ItemTypeTPK() })
				.filter(t -> Arrays.asList(t.getSourceExts()).contains(file.getFileExtension().toLowerCase())).findFirst().orElseThrow();
		System.out.println("Item type: " + type + " (" + String.join(", ", type.getSourceExts()) + "), publishable: " + type.canPublish());
		Map<String, Object> props = type.createProps(file);
		for (int i = 2; i < args.length; i++) {
			// Split at the first '=', so a value may itself hold '='; an argument without '='
			// throws.
			props.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		System.out.println("Props: " + props);
		StringBuilder warnings = new StringBuilder();
		StringBuilder errors = new StringBuilder();
		// Warnings and errors are only printed; packaging and upload go ahead either way.
		type.verify(props, warnings, errors);
		System.out.println("Warnings: " + warnings + "\nErrors: " + errors);

		portalFolder.mkdirs();
		IPortalData portal = new IPortalData() {
			public Portal getPortal() {
				return new Portal(portalFolder);
			}

			public String getUser() {
				return System.getProperty("user.name");
			}
		};
		IPackageDialog dialog = new IPackageDialog() {
			public boolean isUpdateFile() {
				return type.canUpdateFile();
			}

			public File getPackageFile() {
				// Only a web scene gets ".zip" appended; other items keep the file's name.
				return new File(portalFolder, file.getName() + (type instanceof ItemType3WS ? ".zip" : ""));
			}

			public IPortalData getPortal() {
				return portal;
			}

			public String getExistingItem() {
				return null;
			}
		};
		type.packageItem(new ProgressDialog(), file, dialog, props);
		System.out.println("Package: " + dialog.getPackageFile());
		type.uploadItem(new ProgressDialog(), file, dialog, props, false);
		// Saves the workspace so that the project created or refreshed above is kept for the next
		// start.
		ResourcesPlugin.getWorkspace().save(true, null);
		return EXIT_OK;
	}

	@Override
	public void stop() {
	}
}
