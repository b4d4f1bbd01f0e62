/*
 * Exercises the Help menu's update-check features in the running workbench: the social-media
 * submenu, the open-URL command, the offline manual download and the download wizard from the
 * welcome view. Browser launches are observed through the addresses SystemBrowser records in a
 * file, so each browser test clears that record before the action it measures. Commands run
 * through the window's command and handler services rather than through menu clicks. The manual
 * test removes an entry from the map that UpdateCheck.getURLs() returns.
 */
package com.talmetra.cityengine.tests;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.check;
import static com.talmetra.cityengine.tests.WorkbenchTestApplication.waitUntil;
import static com.talmetra.cityengine.tests.WorkbenchTestApplication.whenShellOpens;
import static com.talmetra.cityengine.tests.WorkbenchTests.find;
import static com.talmetra.cityengine.tests.WorkbenchTests.item;
import static com.talmetra.cityengine.tests.WorkbenchTests.menu;
import static com.talmetra.cityengine.tests.WorkbenchTests.page;
import static com.talmetra.cityengine.tests.WorkbenchTests.press;

import com.talmetra.cityengine.I18N;
import com.talmetra.cityengine.UpdateCheck;
import com.talmetra.cityengine.version.Version;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;

/** The Help entries and downloads of the update check, with the update stand-in that e2e.sh starts. */
public class UpdateTests {

	/**
	 * Part id of the progress view, used both to find it on the page and in the perspective model.
	 */
	static final String PROGRESS_VIEW = "org.corebounce.views.ProgressView";

	/**
	 * Looks the service up through the active window, so a window must be open and active.
	 */
	static <T> T service(Class<T> api) {
		return WorkbenchTests.window().getService(api);
	}

	// --- the social-media entries

	public void testSocialMediaEntriesAreSortedByKeyAndOpenTheirURL() throws Exception {
		// Waits up to ten seconds for the social-media submenu to become visible; the wait names
		// that state online.
		MenuManager social = (MenuManager) item(menu(WorkbenchTests.window().getMenuManager(), "ceHelp"), "com.talmetra.cityengine.socialMedia");
		waitUntil("online", social::isVisible);
		// The dynamic URL contribution is rendered into a throwaway pop-up so its generated items
		// can be read and selected. The pop-up is disposed right after the selection.
		Menu shown = new Menu(WorkbenchTests.window().getShell(), SWT.POP_UP);
		item(social, "com.talmetra.cityengine.urlSubmenu").fill(shown, 0);
		// Exactly two entries in key order are expected; the C entry must be left out.
		check(Arrays.stream(shown.getItems()).map(MenuItem::getText).toList().equals(List.of("Social A", "Social B")), "social media sorted, C left out");
		SystemBrowser.clear();
		shown.getItem(1).notifyListeners(SWT.Selection, new Event());
		shown.dispose();
		List<String> opened = SystemBrowser.launched(1);
		check(opened.equals(List.of("http://localhost/b")), "opened " + opened);
	}

	// --- the link entries

	public void testOpenURLOpensTheURLOfItsKeyOnly() throws Exception {
		SystemBrowser.clear();
		// url.none is executed as well, and the check below expects only url.manual's address, so
		// a key without a URL must open nothing.
		for (String key : new String[] { "url.manual", "url.none" }) {
			ParameterizedCommand command = ParameterizedCommand.generateCommand(service(ICommandService.class).getCommand("com.talmetra.cityengine.actions.openURL"),
					Map.of("com.talmetra.cityengine.actions.urlKey", key));
			service(IHandlerService.class).executeCommand(command, null);
		}
		List<String> opened = SystemBrowser.launched(1);
		check(opened.equals(List.of(UpdateCheck.getURLs().get("url.manual").toString())), "opened " + opened);
	}

	// --- the offline manual

	public void testManualDownloadSavesTheServedBytesUnderTheSuggestedNameOrReportsTheMissingURL() throws Exception {
		// Job results arrive from job threads, so the list is thread-safe. Only user jobs named
		// like the offline-manual download are recorded.
		List<IStatus> results = new CopyOnWriteArrayList<>();
		JobChangeAdapter listener = new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				if (event.getJob().isUser() && event.getJob().getName().equals(I18N.DOWNLOAD_OFFLINE_MANUAL.value())) {
					results.add(event.getResult());
				}
			}
		};
		Job.getJobManager().addJobChangeListener(listener);
		URL manual = UpdateCheck.getURLs().get("url.offlinemanual");
		Path folder = Files.createDirectories(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve("manual"));
		save(folder);
		// One result means the first download has finished. The listener stays registered for the
		// second run.
		waitUntil("download", () -> results.size() == 1);
		try (InputStream served = manual.openStream()) {
			// The saved file must be byte-identical to what the URL serves, under a name built
			// from VERSION_MAJOR and VERSION_MINOR.
			byte[] saved = Files.readAllBytes(folder.resolve("CityEngine_Help_" + Version.VERSION_MAJOR + "_" + Version.VERSION_MINOR + ".pdf"));
			check(results.get(0).isOK() && Arrays.equals(saved, served.readAllBytes()) && page().findView(PROGRESS_VIEW) != null, "downloaded " + results);
		}
		// Removing the entry makes the second run end with an ERROR status that reports the
		// missing URL, instead of downloading.
		UpdateCheck.getURLs().remove("url.offlinemanual");
		save(Files.createDirectories(folder.resolve("again")));
		waitUntil("missing URL", () -> results.size() == 2);
		Job.getJobManager().removeJobChangeListener(listener);
		check("Help download URL is missing.".equals(results.get(1).getMessage()) && results.get(1).getSeverity() == IStatus.ERROR, "status " + results.get(1));
	}

	/** Runs the command; the save dialog (native: driven by xdotool) takes the suggested name in the folder. */
	static void save(Path folder) throws Exception {
		// The automation process starts before the command so it can wait (--sync) for the visible
		// dialog window. It then moves to the start of the name field, types the folder path with
		// a trailing slash in front of the suggested name, and presses Return.
		new ProcessBuilder("xdotool", "search", "--sync", "--onlyvisible", "--name", "^Download Offline Manual$", "windowfocus", "--sync", "key", "Home", "type",
				"--args", "1", folder + "/", "key", "Return").inheritIO().start();
		service(IHandlerService.class).executeCommand("com.talmetra.cityengine.actions.downloadManual", null);
	}

	// --- the download wizard from the welcome view

	public void testDownloadWizardPlacesTheProgressViewBesideTheNavigatorOnce() throws Exception {
		PlatformUI.getWorkbench().showPerspective("com.talmetra.cityengine.startupPerspective", WorkbenchTests.window());
		page().showView("com.talmetra.cityengine.welcomewizard.welcomeView");
		Link download = find(WorkbenchTests.window().getShell(), Link.class, l -> l.isVisible() && l.getText().contains("Download"));
		String[] finish = new String[1];
		// The wizard is opened and cancelled twice. The model check below requires exactly one
		// progress view, so the second opening must not add another.
		for (int i = 0; i < 2; i++) {
			// Registered before the selection fires. The timer polls every 200 ms for a new
			// visible shell and records the default button's label before cancelling.
			whenShellOpens(shell -> {
				finish[0] = find(shell, Button.class, b -> b == shell.getDefaultButton()).getText();
				press(shell, "Cancel");
			});
			download.notifyListeners(SWT.Selection, new Event());
		}
		check("Download".equals(finish[0]), "Finish reads " + finish[0]);
		EModelService models = service(EModelService.class);
		MPerspective perspective = models.getActivePerspective(service(org.eclipse.e4.ui.model.application.ui.basic.MWindow.class));
		List<MUIElement> progress = models.findElements(perspective, PROGRESS_VIEW, MUIElement.class, null);
		check(progress.size() == 1, "progress views " + progress.size());
		// Parent of the navigator part. Its container and the progress view's stack must share one
		// parent, with container data 8500 and 1500 respectively.
		MUIElement navigator = models.find("com.talmetra.ceui.navigator", perspective).getParent();
		MUIElement stack = progress.get(0).getParent();
		check(navigator.getParent() == stack.getParent() && "8500".equals(navigator.getContainerData()) && "1500".equals(stack.getContainerData()),
				"progress view beside the navigator: " + navigator.getContainerData() + ":" + stack.getContainerData());
	}
}
