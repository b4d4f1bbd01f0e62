/*
 * Drives the development workbench through its own menus, actions, handlers and dialogs, checking
 * layouts, viewports, the File menu, window closing, preferences, the window title and the status
 * line. Helpers find menu contributions by id or label, create files in workspace project P, open
 * editors and search widget trees. whenShellOpens polls on a timer, so each test queues it before
 * the action that opens a dialog. Files are created only when absent, so a test reusing a path
 * keeps the earlier content. The runner closes all editors without saving after each test.
 */
package com.talmetra.cityengine.tests;

import static com.talmetra.cityengine.tests.WorkbenchTestApplication.check;
import static com.talmetra.cityengine.tests.WorkbenchTestApplication.waitUntil;
import static com.talmetra.cityengine.tests.WorkbenchTestApplication.whenShellOpens;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cga.CGAUtilities;
import com.talmetra.ceui.commands.StatusLineVisibilityRefresher;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.ceui.views.Navigator;
import com.talmetra.cityengine.MiscPreferencePage;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.corebounce.lib3d2.preferences.View3DCamerasPage;
import org.corebounce.rcp.AutoExit;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.WorkbenchWindow;

/** One short test a job of the development workbench, through its menus' own actions and handlers. */
@SuppressWarnings("restriction")
public class WorkbenchTests {

	/**
	 * Shared scene content. Its first line starts with cameras=, which sceneText relies on. The
	 * viewport and variant tests expect its two camera names and three variants.
	 */
	static final String SCENE = "cameras=Overview,Street\nvariants=A,B,C\ncoordinateSystem=EPSG:2056\n";

	/**
	 * Casts the active window to the internal class to reach its menu manager, status line and
	 * cool-bar state.
	 */
	static WorkbenchWindow window() {
		return (WorkbenchWindow) PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	static IWorkbenchPage page() {
		return window().getActivePage();
	}

	/** A file of project P with the content, created once. */
	static IFile file(String path, String content) throws CoreException {
		// Creates project P on first use. open runs every time, so a closed project is reopened.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("P");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		IFile file = project.getFile(path);
		// Precondition: at most the immediate parent folder may be missing, because only that one
		// level is created here.
		if (!file.getParent().exists()) {
			((IFolder) file.getParent()).create(true, true, null);
		}
		// An existing file keeps its content; the content argument matters only on first creation,
		// which is why read passes an empty string.
		if (!file.exists()) {
			file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		}
		return file;
	}

	static String read(String path) throws Exception {
		// Reads the file's local location on disk rather than the workspace copy, so it sees what
		// was actually written by a save.
		return Files.readString(file(path, "").getLocation().toFile().toPath());
	}

	static IEditorPart open(String path, String content) throws Exception {
		return IDE.openEditor(page(), file(path, content));
	}

	static MenuManager menu(IContributionManager manager, String id) {
		return (MenuManager) item(manager, id);
	}

	static IContributionItem item(IContributionManager manager, String id) {
		// Searches only the manager's top-level items. An AssertionError names the id when none
		// matches.
		return Arrays.stream(manager.getItems()).filter(i -> id.equals(i.getId())).findFirst().orElseThrow(() -> new AssertionError("no item " + id));
	}

	/** The labels of the menu's actions (without mnemonics), after its listeners were told it shows. */
	static List<String> labels(MenuManager menu) throws ReflectiveOperationException {
		// fireAboutToShow is called reflectively with setAccessible. It lets dynamic menus such as
		// Layout and New Viewport rebuild their entries before they are read.
		java.lang.reflect.Method aboutToShow = MenuManager.class.getDeclaredMethod("fireAboutToShow", IMenuManager.class);
		aboutToShow.setAccessible(true);
		aboutToShow.invoke(menu, menu);
		List<String> labels = new ArrayList<>();
		for (IContributionItem item : menu.getItems()) {
			if (item instanceof ActionContributionItem action) {
				// Only action items are collected, and mnemonic markers are stripped, so &Save
				// becomes Save; separators and submenus are skipped.
				labels.add(action.getAction().getText().replace("&", ""));
			}
		}
		return labels;
	}

	static void run(MenuManager menu, String label) {
		// Matches the same stripped label as labels and runs the action directly. It reads the
		// current items, so a dynamic menu needs a labels call first.
		Arrays.stream(menu.getItems()).filter(i -> i instanceof ActionContributionItem a && label.equals(a.getAction().getText().replace("&", ""))).findFirst()
				.map(i -> ((ActionContributionItem) i).getAction()).orElseThrow(() -> new AssertionError("no entry " + label)).run();
	}

	static List<CE3DView> views3D() {
		return WorkbenchUtilities.getViews(CE3DView.class, true);
	}

	static String camera(String secondaryId) {
		// Picks the 3D view whose secondary id matches, such as "1", and returns its on-screen
		// camera name. It throws when no such view is open.
		return views3D().stream().filter(v -> secondaryId.equals(v.getViewSite().getSecondaryId())).findFirst().orElseThrow().getOnscreen().getCameraName();
	}

	@SuppressWarnings("unchecked")
	static <T extends Control> T find(Composite parent, Class<T> type, Predicate<T> condition) {
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child) && condition.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Composite composite) {
				T found = find(composite, type, condition);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static void press(Shell shell, String label) {
		// Compares labels without mnemonic markers. A missing or disabled button fails the check
		// instead of being pressed.
		Button button = find(shell, Button.class, b -> label.equals(b.getText().replace("&", "")));
		check(button != null && button.isEnabled(), label + " is not there or disabled");
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The text of the scene editor shown. */
	static Text sceneText() {
		// Finds the visible text widget starting with cameras=, so once a test replaces that text,
		// a later call would no longer find it.
		Text text = find(window().getShell(), Text.class, t -> t.isVisible() && t.getText().startsWith("cameras="));
		check(text != null, "no scene text");
		return text;
	}

	// --- layouts

	public void testLayoutsLayOutTheirViewsAndResetTheCameras() throws Exception {
		// The Layout menu is the perspective submenu of the Window menu.
		MenuManager layout = menu(menu(window().getMenuManager(), "window"), "window/perspective");
		List<String> labels = labels(layout);
		check(labels.equals(List.of("Startup", "Default", "Four Views", "Two Views Vertical", "Two Variants", "Three Variants", "Open Perspective...",
				"Save Perspective As...", "Reset Perspective...")), "Layout menu " + labels);
		// Expected 3D view counts for Default, Four Views, Two Views Vertical, Two Variants and
		// Three Variants. labels.get(i + 1) skips index 0, Startup.
		int[] counts = { 1, 4, 2, 2, 3 };
		for (int i = 0; i < counts.length; i++) {
			run(layout, labels.get(i + 1));
			int count = counts[i];
			// 3D views are counted by view ids ending in .cE3D, whatever their secondary ids.
			waitUntil(labels.get(i + 1), () -> Arrays.stream(page().getViewReferences()).filter(r -> r.getId().endsWith(".cE3D")).count() == count);
			// i == 1 is Four Views, whose reset cameras are checked per secondary id: 0
			// Perspective, 1 Top, 2 Side, 3 Front.
			if (i == 1) {
				waitUntil("cameras reset", () -> "Top".equals(camera("1")));
				check(camera("0").equals("Perspective") && camera("2").equals("Side") && camera("3").equals("Front"), "Four Views cameras");
			}
		}
		// the active layout chosen again is laid out anew
		page().hideView(page().findViewReference("com.talmetra.cityengine.views.view.cE3D", "2"));
		run(layout, "Three Variants");
		waitUntil("Three Variants anew", () -> Arrays.stream(page().getViewReferences()).filter(r -> r.getId().endsWith(".cE3D")).count() == 3);
		check(!window().getStatusLineManager().getControl().isVisible() && window().getCoolBarVisible(), "status line hidden, toolbar kept");
	}

	static List<String> variants() {
		List<String> variants = new ArrayList<>();
		views3D().forEach(v -> variants.add(v.getViewSite().getSecondaryId() + "=" + v.getSelectedVariant()));
		// Sorted so the comparison does not depend on view order, giving for example [0=null,
		// 1=B], where null means no selected variant.
		variants.sort(null);
		return variants;
	}

	public void testLayoutWithASceneOpenSetsVariantsAndKeepsASceneCopy() throws Exception {
		MenuManager layout = menu(menu(window().getMenuManager(), "window"), "window/perspective");
		// Called only for its about-to-show side effect, which fills the dynamic entries that run
		// looks up.
		labels(layout);
		run(layout, "Two Variants");
		waitUntil("Two Variants", () -> page().getPerspective().getId().equals("com.talmetra.cityengine.twoVariantsPerspective") && variants().size() == 2);
		// the active layout chosen again, now with a scene open, is laid out for the scene
		open("scenes/variants.cej", SCENE);
		run(layout, "Two Variants");
		String copy = WorkbenchUtilities.makePerspectiveId("/P/scenes/variants.cej");
		waitUntil("the scene's copy", () -> page().getPerspective().getId().equals(copy));
		// A single open perspective means the scene's copy replaced the plain layout. The registry
		// must list it under the layout label followed by the scene file name.
		check(page().getOpenPerspectives().length == 1 && Arrays.stream(PlatformUI.getWorkbench().getPerspectiveRegistry().getPerspectives())
				.anyMatch(p -> p.getId().equals(copy) && p.getLabel().equals("Two Variants - variants.cej")), "only the copy open, and listed");
		// With variants A,B,C, Two Variants leaves view 0 without a variant and gives view 1
		// variant B. Three Variants then adds C on view 2.
		waitUntil("no variant and B", () -> variants().equals(List.of("0=null", "1=B")));
		run(layout, "Three Variants");
		waitUntil("no variant, B and C", () -> variants().equals(List.of("0=null", "1=B", "2=C")));
	}

	// --- viewports

	public void testNewViewportAsksForANewCameraAndOpensExistingOnes() throws Exception {
		// The New Viewport submenu is found by its menu text, not by an id.
		MenuManager viewports = (MenuManager) Arrays.stream(menu(window().getMenuManager(), "window").getItems())
				.filter(i -> i instanceof MenuManager m && "New Viewport".equals(m.getMenuText())).findFirst().orElseThrow();
		check(labels(viewports).isEmpty(), "no scene, no cameras");
		open("scenes/cameras.cej", SCENE);
		// The scene's two cameras, Overview and Street, come before the two fixed entries.
		check(labels(viewports).equals(List.of("Overview", "Street", "New Camera...", "Edit Cameras...")), "viewports " + labels(viewports));
		boolean[] refused = new boolean[1];
		// The handler checks that OK is disabled for an empty name and for the taken name Street,
		// then enters Roof and confirms.
		whenShellOpens(shell -> {
			Text name = find(shell, Text.class, t -> true);
			Button ok = find(shell, Button.class, b -> "OK".equals(b.getText()));
			name.setText("");
			boolean empty = !ok.isEnabled();
			name.setText("Street");
			refused[0] = empty && !ok.isEnabled();
			name.setText("Roof");
			press(shell, "OK");
		});
		run(viewports, "New Camera...");
		check(refused[0], "an empty or taken name is refused");
		// The new camera must get its own view and also be kept among the scene's cameras.
		check(views3D().stream().anyMatch(v -> "Roof".equals(v.getOnscreen().getCameraName()))
				&& CEModelProvider.getDefault().getCameras().getNames().contains("Roof"), "a view on the new camera, kept as bookmark");
		labels(viewports);
		run(viewports, "Street");
		check(views3D().stream().anyMatch(v -> "Street".equals(v.getOnscreen().getCameraName())), "a view on Street");
		boolean[] camerasPage = new boolean[1];
		whenShellOpens(shell -> {
			// The preference dialog is reached through the shell's data. The cameras page must be
			// selected and show a list with three entries.
			camerasPage[0] = ((PreferenceDialog) shell.getData()).getSelectedPage() instanceof View3DCamerasPage
					&& find(shell, org.eclipse.swt.widgets.List.class, l -> l.getItemCount() == 3) != null;
			shell.close();
		});
		run(viewports, "Edit Cameras...");
		check(camerasPage[0], "Edit Cameras opens the page of the scene's cameras");
	}

	// --- the File menu

	public void testFileMenuSavesRefreshesAndKeepsRecentScenes() throws Exception {
		MenuManager fileMenu = menu(window().getMenuManager(), "ceFile");
		check(labels(fileMenu).equals(List.of("New", "Open...", "Save", "Save As...", "Save All", "Import...", "Export...", "Refresh Workspace", "Switch Workspace",
				"Exit")), "File menu " + labels(fileMenu));
		// The text file opened here must not show up among the recent entries checked at the end.
		open("notes.txt", "text");
		CEModelEditor scene = (CEModelEditor) open("scenes/saved.cej", SCENE);
		sceneText().setText(SCENE + "# edited\n");
		check(scene.isDirty(), "edited scene is dirty");
		run(fileMenu, "Save");
		check(!scene.isDirty() && read("scenes/saved.cej").endsWith("# edited\n"), "saved");
		// The dialog is expected to suggest saved.cej. Renaming it to copy.cej stores the copy in
		// the same folder.
		whenShellOpens(shell -> {
			find(shell, Text.class, t -> t.getText().equals("saved.cej")).setText("copy.cej");
			press(shell, "OK");
		});
		run(fileMenu, "Save As...");
		// Save As counts as done once the window title names the copy.
		waitUntil("save as", () -> window().getShell().getText().endsWith(" - copy.cej"));
		check(read("scenes/copy.cej").endsWith("# edited\n"), "saved as");
		// Writes straight to disk, outside the workspace, so the file becomes a workspace member
		// only after Refresh Workspace.
		Files.writeString(ResourcesPlugin.getWorkspace().getRoot().getProject("P").getLocation().toFile().toPath().resolve("outside.txt"), "x");
		run(fileMenu, "Refresh Workspace");
		waitUntil("refreshed workspace", () -> ResourcesPlugin.getWorkspace().getRoot().findMember("P/outside.txt") != null);
		Navigator navigator = WorkbenchUtilities.getViews(Navigator.class, true).get(0);
		// expandAll runs on every poll so that a newly refreshed item can appear in the
		// navigator's tree.
		waitUntil("refreshed navigator", () -> {
			navigator.getViewer().expandAll();
			return navigator.getViewer().testFindItem(ResourcesPlugin.getWorkspace().getRoot().findMember("P/outside.txt")) != null;
		});
		Menu shown = new Menu(window().getShell(), SWT.POP_UP);
		// The recent-files entry is dynamic, so it is rendered into a throwaway pop-up to read
		// labels such as "1 saved.cej".
		item(fileMenu, "openRecent").fill(shown, 0);
		List<String> recent = Arrays.stream(shown.getItems()).map(MenuItem::getText).toList();
		shown.dispose();
		check(recent.get(0).equals("1 saved.cej") && recent.stream().noneMatch(r -> r.endsWith(".txt")), "recent " + recent);
	}

	public void testClosingTheWindowAsksForADirtySceneAndMayCancel() throws Exception {
		CEModelEditor scene = (CEModelEditor) open("scenes/dirty.cej", SCENE);
		sceneText().setText("changed=1\n");
		// Cancel in the save prompt must make close() return false and leave the dirty scene open.
		whenShellOpens(shell -> press(shell, "Cancel"));
		check(!window().close(), "closing was cancelled");
		check(page().findEditor(scene.getEditorInput()) != null, "the scene stays open");
	}

	// --- preferences

	public void testMiscPreferencesRefuseNegativeMinutesAndStoreTheirValues() {
		// Collects each value the page rejects. -1 and abc must be rejected and 15 accepted,
		// giving "-1abc".
		String[] refused = new String[1];
		boolean[] immediate = new boolean[1];
		whenShellOpens(shell -> {
			PreferenceDialog dialog = (PreferenceDialog) shell.getData();
			IPreferenceNode node = dialog.getPreferenceManager().find("com.talmetra.cityengine.miscPreferencePage");
			dialog.getTreeViewer().setSelection(new StructuredSelection(node));
			MiscPreferencePage page = (MiscPreferencePage) node.getPage();
			Text minutes = find((Composite) page.getControl(), Text.class, t -> true);
			refused[0] = "";
			for (String value : new String[] { "-1", "abc", "15" }) {
				minutes.setText(value);
				// Each value is followed by a KeyUp event before the page's validity is read.
				minutes.notifyListeners(SWT.KeyUp, new Event());
				refused[0] += page.isValid() ? "" : value;
			}
			Button box = find((Composite) page.getControl(), Button.class, b -> (b.getStyle() & SWT.CHECK) != 0);
			// The box is set to the opposite of its current state. The new value is remembered for
			// the checks after the dialog closes.
			immediate[0] = !box.getSelection();
			CGAUtilities.updateImmediateModeCachedValue();
			box.setSelection(immediate[0]);
			box.notifyListeners(SWT.Selection, new Event());
			press(shell, "Apply and Close");
		});
		((ActionContributionItem) item(menu(window().getMenuManager(), "edit"), ActionFactory.PREFERENCES.getId())).getAction().run();
		check("-1abc".equals(refused[0]), "refused " + refused[0]);
		// The values must reach the preference store, and the immediate-mode flag must also reach
		// CGAUtilities' cached value.
		check(AutoExit.getPreferenceStore().getInt("autoShutdownMinutes") == 15 && AutoExit.getPreferenceStore().getBoolean("immediateMode") == immediate[0]
				&& CGAUtilities.isImmediateMode() == immediate[0], "stored and cached");
	}

	// --- the window title

	public void testTitleNamesTheActiveTextEditorOrScene() throws Exception {
		// Expected title prefix. An active editor adds " - " and its file name, and closing all
		// editors restores the bare prefix.
		String prefix = "CityEngine DEVELOPMENT " + com.talmetra.cityengine.version.Version.getMajorMinorVersionString();
		open("notes.txt", "text");
		waitUntil("text editor title", () -> window().getShell().getText().equals(prefix + " - notes.txt"));
		IEditorPart scene = open("scenes/title.cej", SCENE);
		waitUntil("scene title", () -> window().getShell().getText().equals(prefix + " - title.cej"));
		page().closeAllEditors(false);
		waitUntil("reset title", () -> window().getShell().getText().equals(prefix));
	}

	// --- status line, toolbar, menus and wizards

	public void testStatusLineShowsTheScenesCoordinateSystemAndPlatformContributionsAreGone() throws Exception {
		// The status line is switched on first, because the Layouts test ends with it hidden.
		StatusLineVisibilityRefresher.setStatusBarVisible(true);
		open("notes.txt", "text");
		open("scenes/coords.cej", SCENE);
		// The scene's coordinateSystem value must appear in a visible CLabel of the window.
		waitUntil("coordinate system shown", () -> find(window().getShell(), CLabel.class, l -> l.isVisible() && "EPSG:2056".equals(l.getText())) != null);
		int hidden = 0;
		// Both text-navigation action sets must exist in the model but not be rendered.
		for (String id : new String[] { "org.eclipse.ui.edit.text.actionSet.navigation", "org.eclipse.ui.edit.text.actionSet.annotationNavigation" }) {
			MUIElement element = window().getService(EModelService.class).find(id, window().getModel());
			hidden += element != null && !element.isToBeRendered() ? 1 : 0;
		}
		check(hidden == 2, "hidden toolbars " + hidden);
		check(window().getMenuManager().find("org.eclipse.ui.run") == null, "no Run menu");
		check(PlatformUI.getWorkbench().getNewWizardRegistry().findWizard("org.eclipse.ui.wizards.new.project") == null, "wizard removed");
	}
}
