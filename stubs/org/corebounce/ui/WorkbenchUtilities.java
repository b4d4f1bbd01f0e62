/* Stand-in for the maker's RCP framework (org.corebounce): helpers over the Eclipse workbench. */
package org.corebounce.ui;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.corebounce.editors.EditorHistoryService;
import org.eclipse.core.commands.Command;
import org.eclipse.core.runtime.Path;
import org.eclipse.e4.ui.model.application.ui.MElementContainer;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.advanced.MArea;
import org.eclipse.e4.ui.model.application.ui.basic.MPartStack;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.WorkbenchPlugin;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.internal.dialogs.WizardCollectionElement;
import org.eclipse.ui.internal.dialogs.WorkbenchWizardElement;
import org.eclipse.ui.internal.ide.IDEInternalPreferences;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.registry.EditorRegistry;
import org.eclipse.ui.internal.registry.FileEditorMapping;
import org.eclipse.ui.internal.registry.PerspectiveDescriptor;
import org.eclipse.ui.internal.registry.PerspectiveRegistry;
import org.eclipse.ui.internal.wizards.AbstractExtensionWizardRegistry;
import org.eclipse.ui.services.IServiceLocator;
import org.eclipse.ui.wizards.IWizardCategory;
import org.eclipse.ui.wizards.IWizardDescriptor;
import org.eclipse.ui.wizards.IWizardRegistry;
import org.eclipse.e4.ui.workbench.modeling.EModelService;

@SuppressWarnings("restriction")
public final class WorkbenchUtilities {

	/** The commands removed together by removeCommands. */
	public enum Group {
		Help("org.eclipse.ui.help.helpContents", "org.eclipse.ui.help.helpSearch", "org.eclipse.ui.help.dynamicHelp", "org.eclipse.ui.help.displayHelp"),
		Build("org.eclipse.ui.project.buildAll", "org.eclipse.ui.project.buildProject", "org.eclipse.ui.project.rebuildAll", "org.eclipse.ui.project.cleanAction"),
		Perspective("org.eclipse.ui.window.customizePerspective", "org.eclipse.ui.window.closePerspective", "org.eclipse.ui.window.closeAllPerspectives"),
		System("org.eclipse.ui.window.showKeyAssist", "org.eclipse.ui.window.showContextMenu"),
		Update("org.eclipse.equinox.p2.ui.sdk.update", "org.eclipse.equinox.p2.ui.sdk.install", "org.eclipse.ui.help.installationDialog");

		private final String[] commandIds;

		Group(String... commandIds) {
			this.commandIds = commandIds;
		}
	}

	/** New-wizard categories and wizards that are not for this program. */
	public static final String[] NEW_WIZARDS_CATEGORIES = { "org.eclipse.ui.Examples", "org.eclipse.jdt.ui.java", "org.eclipse.pde.PDE" };
	public static final String[] NEW_WIZARDS_IDS = { "org.eclipse.ui.wizards.new.project", "org.eclipse.ui.editors.wizards.UntitledTextFileWizard" };
	public static final String[] JAVA_EXPORT_WIZARDS_CATEGORIES = { "org.eclipse.jdt.ui.Java", "org.eclipse.pde.PDE" };

	private static final String SCENE_PERSPECTIVE_PREFIX = "scene:";

	/** The perspective taken when none is set; the application names it at start. */
	public static String FALLBACK_PERSPECTIVE;

	private static boolean restoring = true;

	private WorkbenchUtilities() {
	}

	public static void setFallbackPerspectiveId(String id) {
		FALLBACK_PERSPECTIVE = id;
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null && PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window;
	}

	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window != null ? window.getActivePage() : null;
	}

	public static IWorkbenchPage[] getAllPages() {
		List<IWorkbenchPage> pages = new ArrayList<>();
		for (IWorkbenchWindow window : PlatformUI.getWorkbench().getWorkbenchWindows()) {
			pages.addAll(Arrays.asList(window.getPages()));
		}
		return pages.toArray(new IWorkbenchPage[0]);
	}

	/** The shell of the active window; null before the workbench has one. */
	public static Shell getActiveShell() {
		return getActiveShell(false);
	}

	/** With create, a new shell when no window is open. */
	public static Shell getActiveShell(boolean create) {
		IWorkbenchWindow window = PlatformUI.isWorkbenchRunning() ? getActiveWorkbenchWindow() : null;
		if (window != null) {
			return window.getShell();
		}
		return create ? new Shell() : null;
	}

	public static String getActivePerspectiveId() {
		return getActivePage().getPerspective().getId();
	}

	/** The service from the locator; without one, from the active window or else the workbench. */
	public static <T> T getService(IServiceLocator locator, Class<T> api) {
		if (locator == null) {
			IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindowCount() > 0 ? getActiveWorkbenchWindow() : null;
			locator = window != null ? window : PlatformUI.getWorkbench();
		}
		return locator.getService(api);
	}

	public static IStatusLineManager getStatusLineManager() {
		return ((WorkbenchWindow) getActiveWorkbenchWindow()).getStatusLineManager();
	}

	public static ICoolBarManager getCoolbarManager() {
		return ((WorkbenchWindow) getActiveWorkbenchWindow()).getCoolBarManager2();
	}

	public static IDEWorkbenchPlugin getIDEWorkbenchPlugin() {
		return IDEWorkbenchPlugin.getDefault();
	}

	public static WorkbenchPlugin getWorkbenchPlugin() {
		return WorkbenchPlugin.getDefault();
	}

	/** The open views of the class in all windows; with restore, views not yet shown are created. */
	public static <T> List<T> getViews(Class<T> cls, boolean restore) {
		List<T> views = new ArrayList<>();
		for (IWorkbenchPage page : getAllPages()) {
			for (IViewReference ref : page.getViewReferences()) {
				IViewPart view = ref.getView(restore);
				if (cls.isInstance(view)) {
					views.add(cls.cast(view));
				}
			}
		}
		return views;
	}

	/** Opens another instance of the view, its secondary id the lowest free number. */
	public static IViewPart openNewSecondaryView(IWorkbenchWindow window, String viewId) throws PartInitException {
		IWorkbenchPage page = window.getActivePage();
		Set<String> used = new HashSet<>();
		for (IViewReference ref : page.getViewReferences()) {
			if (viewId.equals(ref.getId())) {
				used.add(ref.getSecondaryId());
			}
		}
		int n = 0;
		while (used.contains(Integer.toString(n))) {
			n++;
		}
		return page.showView(viewId, Integer.toString(n), IWorkbenchPage.VIEW_ACTIVATE);
	}

	/** Opens the URL in the system's default web browser. */
	public static void openBrowser(URL url) {
		if (!Program.launch(url.toString())) {
			Activator.getDefault().log.warning("Cannot open " + url);
		}
	}

	public static void openBrowser(String url) {
		try {
			openBrowser(new URL(url));
		} catch (MalformedURLException e) {
			Activator.getDefault().log.warning("Cannot open " + url, e);
		}
	}

	// --- perspectives

	public static IPerspectiveDescriptor findPerspectiveWithId(String id) {
		return PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId(id);
	}

	public static String getDefaultPerspective() {
		return PlatformUI.getWorkbench().getPerspectiveRegistry().getDefaultPerspective();
	}

	public static void setDefaultPerspectiveId(String id) {
		PlatformUI.getWorkbench().getPerspectiveRegistry().setDefaultPerspective(id);
	}

	/** The id of a scene's own copy of a layout; it is not an application perspective id. */
	public static String makePerspectiveId(String scenePath) {
		return SCENE_PERSPECTIVE_PREFIX + scenePath;
	}

	/**
	 * A copy of the perspective under the id, labelled with the layout and the scene's name. The
	 * platform's registry no longer clones (it answers null), so the copy is entered in its table.
	 */
	@SuppressWarnings("unchecked")
	public static IPerspectiveDescriptor clonePerspective(String id, IPerspectiveDescriptor desc, IPerspectiveRegistry registry) {
		String label = desc.getLabel() + " - " + new Path(id.substring(SCENE_PERSPECTIVE_PREFIX.length())).lastSegment();
		PerspectiveDescriptor copy = new PerspectiveDescriptor(id, label, (PerspectiveDescriptor) desc);
		try {
			java.lang.reflect.Field descriptors = PerspectiveRegistry.class.getDeclaredField("descriptors");
			descriptors.setAccessible(true);
			((java.util.Map<String, PerspectiveDescriptor>) descriptors.get(registry)).put(id, copy);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return copy;
	}

	/**
	 * Shows the perspective. With clone (the page shows a scene's copy), an open instance of it
	 * is closed first, so its factory lays it out anew. The page's active perspective is reset
	 * instead (closing the last one would close the editors too), and its activation announced.
	 */
	public static void loadPerspectiveOrClone(boolean clone, String id) {
		IWorkbenchPage page = getActivePage();
		IPerspectiveDescriptor desc = findPerspectiveWithId(id);
		if (desc.equals(page.getPerspective())) {
			page.resetPerspective();
			try {
				java.lang.reflect.Method activated = WorkbenchWindow.class.getDeclaredMethod("firePerspectiveActivated", IWorkbenchPage.class, IPerspectiveDescriptor.class);
				activated.setAccessible(true);
				activated.invoke(page.getWorkbenchWindow(), page, desc);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return;
		}
		if (clone && Arrays.asList(page.getOpenPerspectives()).contains(desc)) {
			page.closePerspective(desc, false, false);
		}
		page.setPerspective(desc);
	}

	// --- listeners

	/** Adds the listener to every window's part service, now and for windows opened later. */
	public static void addGlobalPartListener(IPartListener2 listener) {
		forEachWindow(window -> window.getPartService().addPartListener(listener));
	}

	public static void addGlobalPerspectiveListener(IPerspectiveListener listener) {
		forEachWindow(window -> window.addPerspectiveListener(listener));
	}

	private static void forEachWindow(java.util.function.Consumer<IWorkbenchWindow> action) {
		Arrays.asList(PlatformUI.getWorkbench().getWorkbenchWindows()).forEach(action);
		PlatformUI.getWorkbench().addWindowListener(new IWindowListener() {
			@Override
			public void windowOpened(IWorkbenchWindow window) {
				action.accept(window);
			}

			@Override
			public void windowActivated(IWorkbenchWindow window) {
			}

			@Override
			public void windowDeactivated(IWorkbenchWindow window) {
			}

			@Override
			public void windowClosed(IWorkbenchWindow window) {
			}
		});
	}

	/** Records each tracked editor opened once restoring is done in the editor history. */
	public static void installEditorTracker() {
		addGlobalPartListener(new IPartListener2() {
			@Override
			public void partOpened(IWorkbenchPartReference ref) {
				if (!restoring && ref instanceof IEditorReference) {
					try {
						if (((IEditorReference) ref).getEditorInput() instanceof IFileEditorInput input) {
							EditorHistoryService.INSTANCE.opened(ref.getId(), input.getFile());
						}
					} catch (PartInitException e) {
						Activator.getDefault().log.warning(e);
					}
				}
			}
		});
	}

	public static void doneWithRestoring() {
		restoring = false;
	}

	// --- model

	/** The shared editor area of the active window. */
	public static MArea findEditorArea() {
		MWindow window = getActiveWorkbenchWindow().getService(MWindow.class);
		for (MUIElement element : window.getSharedElements()) {
			if (element instanceof MArea && IPageLayout.ID_EDITOR_AREA.equals(element.getElementId())) {
				return (MArea) element;
			}
		}
		return null;
	}

	/** Removes the empty stacks that views left in the shared editor area, keeping one. */
	public static void cleanupEditorArea() {
		MArea area = findEditorArea();
		if (area == null) {
			return;
		}
		EModelService modelService = getService(null, EModelService.class);
		List<MPartStack> stacks = modelService.findElements(area, null, MPartStack.class);
		for (MPartStack stack : stacks.subList(1, stacks.size())) {
			if (stack.getChildren().isEmpty()) {
				MElementContainer<?> parent = stack.getParent();
				parent.getChildren().remove(stack);
			}
		}
	}

	// --- removal of platform contributions

	/** Drops the file associations that name no editor, and stores the rest. */
	public static void cleanFileAssociations() {
		EditorRegistry registry = (EditorRegistry) WorkbenchPlugin.getDefault().getEditorRegistry();
		List<FileEditorMapping> kept = new ArrayList<>();
		for (var mapping : registry.getFileEditorMappings()) {
			if (mapping.getEditors().length > 0) {
				kept.add((FileEditorMapping) mapping);
			}
		}
		registry.setFileEditorMappings(kept.toArray(new FileEditorMapping[0]));
		registry.saveAssociations();
	}

	/** Undefines the command, so no menu, key or handler reaches it. */
	public static void removeCommand(String id) {
		Command command = getService(null, ICommandService.class).getCommand(id);
		if (command.isDefined()) {
			command.undefine();
		}
	}

	public static void removeCommands(Group[] groups) {
		for (Group group : groups) {
			for (String id : group.commandIds) {
				removeCommand(id);
			}
		}
	}

	public static void removeMenuMgrItems(MenuManager menuManager, String[] ids) {
		for (String id : ids) {
			IContributionItem item = menuManager.remove(id);
			if (item != null) {
				item.dispose();
			}
		}
		menuManager.update(true);
	}

	public static void removeNewWizardCategory(String[] ids) {
		removeWizardCategories(PlatformUI.getWorkbench().getNewWizardRegistry(), ids);
	}

	public static void removeExportWizardCategory(String[] ids) {
		removeWizardCategories(PlatformUI.getWorkbench().getExportWizardRegistry(), ids);
	}

	public static void removeNewWizard(String[] ids) {
		AbstractExtensionWizardRegistry registry = (AbstractExtensionWizardRegistry) PlatformUI.getWorkbench().getNewWizardRegistry();
		for (String id : ids) {
			IWizardDescriptor wizard = registry.findWizard(id);
			if (wizard instanceof WorkbenchWizardElement element) {
				registry.removeExtension(element.getConfigurationElement().getDeclaringExtension(), new Object[] { element });
			}
		}
	}

	private static void removeWizardCategories(IWizardRegistry wizardRegistry, String[] ids) {
		AbstractExtensionWizardRegistry registry = (AbstractExtensionWizardRegistry) wizardRegistry;
		for (String id : ids) {
			IWizardCategory category = registry.findCategory(id);
			if (category instanceof WizardCollectionElement element && element.getConfigurationElement() != null) {
				registry.removeExtension(element.getConfigurationElement().getDeclaringExtension(), new Object[] { element });
			}
		}
	}

	/** Switches off the IDE's own question before the last window closes. */
	public static void setIDEDialogSettings() {
		IDEWorkbenchPlugin.getDefault().getPreferenceStore().setValue(IDEInternalPreferences.EXIT_PROMPT_ON_CLOSE_LAST_WINDOW, false);
	}
}
