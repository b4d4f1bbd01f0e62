/* Stand-in for the maker's RCP framework (org.corebounce): restart and relaunch of the program. */
package org.corebounce.rcp;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.Workbench;

/**
 * A relaunch sets the platform's exit code and exit data (the new command line). Without a native
 * launcher to hand them to, the exit data is also written to the file "exitdata" of the
 * configuration area, where the start script reads it.
 */
@SuppressWarnings("restriction")
public final class Restart {

	private static final String PROP_EXIT_CODE = "eclipse.exitcode";
	private static final String PROP_EXIT_DATA = "eclipse.exitdata";
	private static final String PROP_COMMANDS = "eclipse.commands";

	private Restart() {
	}

	/**
	 * Maps the workbench's return code to the application's: a restart for which a relaunch was
	 * prepared (exit code 24, as Switch Workspace prepares it) relaunches, another restarts.
	 */
	public static int getApplicationReturnCode(int workbenchReturnCode) {
		if (workbenchReturnCode != PlatformUI.RETURN_RESTART) {
			return IApplication.EXIT_OK;
		}
		if (Integer.toString(IApplication.EXIT_RELAUNCH).equals(System.getProperty(PROP_EXIT_CODE))) {
			writeExitData();
			return IApplication.EXIT_RELAUNCH;
		}
		return IApplication.EXIT_RESTART;
	}

	/**
	 * Prepares a relaunch on the given workspace; without a workspace (null or a marker starting
	 * with '@') the program relaunches with its command line as it was.
	 */
	public static void prepareForRestart(boolean relaunch, String workspace) {
		if (workspace != null && !workspace.startsWith("@")) {
			Workbench.setRestartArguments(workspace);
		} else if (System.getProperty(PROP_COMMANDS) != null) {
			System.setProperty(PROP_EXIT_DATA, System.getProperty("eclipse.vm") + "\n" + System.getProperty(PROP_COMMANDS));
		}
		if (relaunch) {
			System.setProperty(PROP_EXIT_CODE, Integer.toString(IApplication.EXIT_RELAUNCH));
		}
		writeExitData();
	}

	/**
	 * Sets the command line a relaunch starts from, from the platform's own arguments: with
	 * clean, "-clean" is added; with a workspace, it replaces the "-data" argument.
	 */
	public static void setupEclipseCommands(boolean clean, String workspace) {
		StringBuilder commands = new StringBuilder();
		String[] args = Platform.getCommandLineArgs();
		for (int i = 0; i < args.length; i++) {
			if (workspace != null && "-data".equals(args[i]) && i + 1 < args.length) {
				i++;
				continue;
			}
			if (!"-clean".equals(args[i])) {
				commands.append(args[i]).append('\n');
			}
		}
		if (workspace != null) {
			commands.append("-data\n").append(workspace).append('\n');
		}
		if (clean) {
			commands.append("-clean\n");
		}
		System.setProperty(PROP_COMMANDS, commands.toString());
	}

	/** Saves the workbench's state and model as the platform does on exit. */
	public static void saveWorkbenchState() {
		try {
			Method persist = Workbench.class.getDeclaredMethod("persist", boolean.class);
			persist.setAccessible(true);
			persist.invoke(PlatformUI.getWorkbench(), false);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot save the workbench state", e);
		}
	}

	private static void writeExitData() {
		String data = System.getProperty(PROP_EXIT_DATA);
		Location configuration = Platform.getConfigurationLocation();
		if (data == null || configuration == null) {
			return;
		}
		try {
			Files.writeString(new File(configuration.getURL().getPath(), "exitdata").toPath(), data, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write the relaunch command line", e);
		}
	}
}
