/*
 * Builds a workbench window's menu bar and cool bar. makeActions creates the standard and custom
 * actions, registers them with the base class and keeps them in fields. fillMenuBar then assembles
 * those fields into the File, Edit, Window and Help menus, so makeActions must run first, as the
 * base class arranges. Several menus, some of them hidden, hold only named group markers that
 * other contributions can target by path. The Window menu's viewport submenu is refilled each time
 * it opens from the current cameras, and one viewport action per camera name is reused through a
 * map.
 */
package com.talmetra.cityengine;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.actions.RefreshWorkspaceAction;
import com.talmetra.cityengine.actions.ActivatePerspectiveAction;
import com.talmetra.cityengine.actions.OpenAction;
import com.talmetra.cityengine.actions.SaveAsAction;
import com.talmetra.cityengine.actions.Show3DViewAction;

import java.util.HashMap;

import org.corebounce.editors.OpenRecentEditorMenu;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameras.Camera;
import org.corebounce.lib3d2.ui.RenderModeActions;
import org.corebounce.swt.ImageRegistry;
import org.corebounce.swt.SVGTheming;
import org.corebounce.util.Version;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.ide.IDEActionFactory;

/**
 * An action bar advisor is responsible for creating, adding, and disposing of
 * the actions added to a workbench window. Each window will be populated with
 * new actions.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

    /** exit action */
    static IWorkbenchAction exitAction;

    /**
     * Set only in makeActions; the create*Menu builders dereference these, so each stays null
     * until makeActions has run.
     */
    private IWorkbenchAction newAction;
    private IWorkbenchAction openAction;
    private IWorkbenchAction saveAction;
    private IWorkbenchAction saveAsAction;
    private IWorkbenchAction saveAllAction;
    private IContributionItem recentFiles;
    private IWorkbenchAction refreshWorkspace;
    private IWorkbenchAction switchWorkspaceAction;

    private IWorkbenchAction undoAction;
    private IWorkbenchAction redoAction;
    private IWorkbenchAction cutAction;
    private IWorkbenchAction copyAction;
    private IWorkbenchAction pasteAction;
    private IWorkbenchAction deleteAction;
    private IWorkbenchAction findReplaceAction;
    private IWorkbenchAction showPreferencesAction;

    private IWorkbenchAction openPerspectiveAction;
    private IWorkbenchAction savePerspectiveAction;
    private IWorkbenchAction resetPerspectiveAction;

    private IWorkbenchAction showAboutAction;

    private IWorkbenchAction exportAction;
    private IWorkbenchAction importAction;

    
    /**
     * Created once in createViewportMenu and re-added on every refill of the viewport submenu.
     */
    ActionFactory.IWorkbenchAction newCameraAction;
    Action editCamerasAction;
    
    /**
     * Keyed by camera name; entries are replaced but never removed, so names of cameras that are
     * gone stay in the map.
     */
    private HashMap<String, Show3DViewAction> cam2viewportAction = new HashMap<String, Show3DViewAction>();

    /**
     * Checks the camera by identity as well as by name. Example: if the camera list later holds a
     * different Camera object named "Top", the stored action's camera differs, so a new action is
     * built and overwrites the "Top" entry.
     */
    Show3DViewAction getViewportAction(Camera c) {
        Show3DViewAction action = cam2viewportAction.get(c.getName());
        if (action == null || action.getCamera() != c) {
            action = new Show3DViewAction(getActionBarConfigurer().getWindowConfigurer().getWindow(), c);
            cam2viewportAction.put(c.getName(), action);
        }
        return action;
    }
    
    /**
     * application action bar advisor.
     * 
     * @param configurer configurer
     */
    public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
        super(configurer);
    }

    /**
     * register hands each action to the base class, which keeps it for key bindings and disposes
     * it with the window. recentFiles is a contribution item, not an action, so it is not
     * registered.
     */
    protected void makeActions(IWorkbenchWindow window) {

        // file-related actions
        register(newAction = ActionFactory.NEW.create(window));
        register(openAction = new OpenAction(window));
        register(saveAction = ActionFactory.SAVE.create(window));
        register(saveAsAction = new SaveAsAction(window));
        register(saveAllAction = ActionFactory.SAVE_ALL.create(window));
        // exitAction is static, so each window that runs makeActions overwrites it with its own
        // quit action.
        register(exitAction = ActionFactory.QUIT.create(window));

        recentFiles = new OpenRecentEditorMenu(window);

        register(refreshWorkspace = new RefreshWorkspaceAction(window));
        register(switchWorkspaceAction = IDEActionFactory.OPEN_WORKSPACE.create(window));

        // edit-related actions
        register(exportAction = ActionFactory.EXPORT.create(window));
        register(importAction = ActionFactory.IMPORT.create(window));

        register(undoAction = ActionFactory.UNDO.create(window));
        register(redoAction = ActionFactory.REDO.create(window));
        register(cutAction = ActionFactory.CUT.create(window));
        register(copyAction = ActionFactory.COPY.create(window));
        register(pasteAction = ActionFactory.PASTE.create(window));
        register(deleteAction = ActionFactory.DELETE.create(window));
        register(findReplaceAction = ActionFactory.FIND.create(window));
        register(showPreferencesAction = ActionFactory.PREFERENCES.create(window));

        // window-related actions
        register(openPerspectiveAction = ActionFactory.OPEN_PERSPECTIVE_DIALOG.create(window));
        register(savePerspectiveAction = ActionFactory.SAVE_PERSPECTIVE.create(window));
        register(resetPerspectiveAction = ActionFactory.RESET_PERSPECTIVE.create(window));

        // help actions
        register(showAboutAction = ActionFactory.ABOUT.create(window));

        // navigation actions
        register(ActionFactory.FORWARD_HISTORY.create(window));
        register(ActionFactory.BACKWARD_HISTORY.create(window));
    }

    protected void fillMenuBar(IMenuManager menuBar) {
        menuBar.add(createFileMenu());
        // Menus are added in this order, so the hidden "file" and "help" menus sit beside their
        // visible counterparts "ceFile" and "ceHelp".
        menuBar.add(createDummyFileMenu());
        menuBar.add(createEditMenu());
        menuBar.add(createLayerMenu());
        menuBar.add(createGraphMenu());
        menuBar.add(createInitialShapesMenu());
        MenuManager navigate = createNavigateMenu();
        // The Navigate menu is always added, so its groups exist for contributions, but it is
        // visible only when the version type is DEVELOPMENT.
        navigate.setVisible(Version.getType() == Version.Type.DEVELOPMENT);
        menuBar.add(navigate);
        menuBar.add(createDummyHelpMenu());
        menuBar.add(createWindowMenu());
        menuBar.add(createHelpMenu());
    }

    protected void fillCoolBar(ICoolBarManager coolBar) {
        // The cool bar gets only a named "additions" separator, the one place where other
        // contributions can add toolbar items.
        coolBar.add(new Separator("additions")); //$NON-NLS-1$
    }

    /**
     * @return menu
     */
    private MenuManager createFileMenu() {

        // Replaces the default labels of the factory-made New action and the Refresh action with
        // I18N text; this runs during menu construction, after makeActions.
        newAction.setText(I18N.NEW.value());
        refreshWorkspace.setText(I18N.REFRESH_WORKSPACE.value());

        MenuManager menu = new MenuManager(I18N.FILE.value(), "ceFile"); //$NON-NLS-1$
        menu.add(newAction);
        menu.add(openAction);
        menu.add(new Separator());
        menu.add(saveAction);
        menu.add(saveAsAction);
        menu.add(saveAllAction);
        menu.add(new Separator());
        // Group markers such as "agol" and "ceExport" show nothing themselves; they are insertion
        // points that contributions reach by path, for example ceFile/ceExport.
        menu.add(new GroupMarker("agol"));
        menu.add(new Separator());
        menu.add(importAction);
        menu.add(exportAction);
        menu.add(new GroupMarker("ceExport"));
        menu.add(new Separator());
        menu.add(refreshWorkspace);
        menu.add(switchWorkspaceAction);
        
        menu.add(recentFiles);

        // On macOS the File menu gets no Exit item and no separator before it.
        if (Version.getOS() != Version.OS.MACOSX) {
            menu.add(new Separator());
            menu.add(exitAction);
        }

        return menu;
    }

    /** Hidden "file" menu providing an "additions" group. */
    private static MenuManager createDummyFileMenu() {
        // Uses the id "file" so contributions aimed at file/additions have a target. It is hidden
        // so it does not show a second File entry beside "ceFile".
        MenuManager menu = new MenuManager(I18N.FILE.value(), "file"); //$NON-NLS-1$
        menu.add(new GroupMarker("additions")); //$NON-NLS-1$
        menu.setVisible(false);
        return menu;
    }
    
    private MenuManager createEditMenu() {
        MenuManager menu = new MenuManager(I18N.EDIT.value(), "edit"); //$NON-NLS-1$
        menu.add(undoAction);
        menu.add(redoAction);
        menu.add(new Separator());
        menu.add(cutAction);
        menu.add(copyAction);
        menu.add(pasteAction);
        menu.add(new Separator());
        menu.add(deleteAction);
        menu.add(new Separator());
        menu.add(findReplaceAction);
        menu.add(new GroupMarker("find.ext"));
        menu.add(new GroupMarker("additions"));
        menu.add(new Separator());
        // Wrapped in a contribution item so it can be hidden on macOS while the action stays
        // registered.
        ActionContributionItem item = new ActionContributionItem(showPreferencesAction);
        if (Version.getOS() == Version.OS.MACOSX ) {
            item.setVisible(false);
        }
        menu.add(item);
        return menu;
    }

    private MenuManager createWindowMenu() {
        MenuManager menu = new MenuManager(I18N.WINDOW.value(), "window"); //$NON-NLS-1$
        menu.add(createPerspectiveMenu());
        menu.add(new Separator());
        menu.add(createViewportMenu());
        menu.add(new GroupMarker("additions"));
        menu.add(new GroupMarker("navigator_additions")); //$NON-NLS-1$
        menu.add(new Separator("menu.window.separator1")); //$NON-NLS-1$
        menu.add(new GroupMarker("cga_additions"));
        menu.add(new Separator("menu.window.separator2")); //$NON-NLS-1$
        menu.add(new Separator("windowMenuAdditions"));
        return menu;
    }

    private MenuManager createPerspectiveMenu() {
        // The id "window/perspective" lets contributions address this submenu under the Window
        // menu.
        MenuManager menu = new MenuManager(I18N.LAYOUT.value(), "window/perspective"); //$NON-NLS-1$
        if(Platform.getExtensionRegistry() != null){
            IExtensionRegistry registry = Platform.getExtensionRegistry();
            // Reads every perspective extension in the registry; only those passing the prefix
            // check below get a direct entry.
            IConfigurationElement[] elements = registry.getConfigurationElementsFor("org.eclipse.ui", "perspectives"); //$NON-NLS-1$ //$NON-NLS-2$
            for(IConfigurationElement element : elements){
                try{
                    String id = element.getAttribute("id"); //$NON-NLS-1$
                    // Only perspectives whose id starts with "com.talmetra." get a direct entry;
                    // a null id throws and is skipped by the catch below.
                    if(id.startsWith("com.talmetra.")){ //$NON-NLS-1$
                        String name = element.getAttribute("name"); //$NON-NLS-1$
                        String icon = element.getAttribute("icon"); //$NON-NLS-1$
                        String bundle = element.getContributor().getName();
                        menu.add(new ActivatePerspectiveAction(
                                ImageRegistry.getPluginImageDescriptor(bundle, icon),
                                id, name));
                    }
                }
                catch(Throwable e){
                    // Ignore misconfigured extensions.
                }
            }
        }
        menu.add(new Separator());
        menu.add(openPerspectiveAction);
        menu.add(savePerspectiveAction);
        menu.add(resetPerspectiveAction);
        // Removes the icons from the three shared perspective actions; because the actions live in
        // fields, this applies wherever they are shown.
        openPerspectiveAction.setImageDescriptor(null);
        savePerspectiveAction.setImageDescriptor(null);
        resetPerspectiveAction.setImageDescriptor(null);
        return menu;
    }

    private MenuManager createViewportMenu() {
        // Built with a null id, so no contribution path can reach this submenu; its items come
        // only from the menu listener below.
        MenuManager menu = new MenuManager(
            I18N.NEW_VIEWPORT.value(),
            ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/CE-window-viewport.svg", SVGTheming.SYSTEM_LIGHT_DARK),
            null
        );
        menu.add(new GroupMarker("additions"));
        // A Show3DViewAction built with a null camera gives the new-viewport entry. It is kept in
        // a field and never goes into cam2viewportAction.
        newCameraAction = new Show3DViewAction(getActionBarConfigurer().getWindowConfigurer().getWindow(), null);
        editCamerasAction = new RenderModeActions.ShowPrefsAction(org.corebounce.lib3d2.I18N.EDIT_CAMERAS_.value(), "org.corebounce.lib3d2.preferences.view3DCamerasPage") {
        	
			@Override
			protected Object getPrefsData() {
				// Passes no data to the preferences page; only the page id and getPreferences feed
				// it.
				return null;
			}
			
			@Override
			protected IC3DPreferencesCallback getPreferences() {
				// The camera preferences act on whatever CEModelProvider.getDefault() returns each
				// time the action runs.
				return CEModelProvider.getDefault();
			}
		};
        // menu is rebuilt from the current cameras each time it is shown
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(new IMenuListener() {
			
			@Override
			public void menuAboutToShow(IMenuManager manager) {
				// Lists one entry per camera, through getViewportAction so actions are reused by
				// name.
				for (Camera camera : CEModelProvider.getDefault().getCameras().getAll())
					manager.add(getViewportAction(camera));
				// New-camera and edit-cameras entries appear only while a current model exists,
				// but camera entries are listed either way.
				if (CEModelProvider.getDefault().getCurrentModel() != null) {
					manager.add(newCameraAction);
					manager.add(new Separator());
					manager.add(editCamerasAction);
				}
			}
		});
        return menu;
    }

    /**
     * The Layer, Graph and Shapes menus contain only group markers, so they show only what
     * contributions add under "layer", "graph" and "shape".
     */
    private static MenuManager createLayerMenu() {
        MenuManager menu = new MenuManager(I18N.LAYER.value(), "layer");
        menu.add(new GroupMarker("additions"));
        return menu;
    }

    private static MenuManager createGraphMenu() {
        MenuManager menu = new MenuManager(I18N.GRAPH.value(), "graph");
        menu.add(new GroupMarker("additions"));
        return menu;
    }

    private static MenuManager createInitialShapesMenu() {
        MenuManager menu = new MenuManager(I18N.SHAPES.value(), "shape"); //$NON-NLS-1$
        // "subdivideAlign" comes before "additions", so items contributed there sort above general
        // additions.
        menu.add(new GroupMarker("subdivideAlign"));
        menu.add(new GroupMarker("additions"));
        return menu;
    }
    
    private static MenuManager createNavigateMenu() {
        MenuManager menu = new MenuManager(I18N.NAVIGATE.value(), "navigate"); //$NON-NLS-1$
        menu.add(new GroupMarker("additions"));
        // Groups "find.ext" and "show.ext" give contributions fixed places after "additions" in
        // the Navigate menu.
        menu.add(new GroupMarker("find.ext"));

        menu.add(new GroupMarker("show.ext"));
        
        return menu;
    }
    
    private MenuManager createHelpMenu() {
        // The visible Help menu holds only About; contributions aimed at help/additions go to the
        // hidden "help" menu.
        MenuManager menu = new MenuManager(I18N.HELP.value(), "ceHelp"); //$NON-NLS-1$
        menu.add(showAboutAction);
        return menu;
    }

    /** Hidden "help" menu providing an "additions" group. */
    private static MenuManager createDummyHelpMenu() {
        // Hidden like the dummy File menu: it only gives the id "help" an "additions" group, and
        // its items never appear in the menu bar.
        MenuManager menu = new MenuManager(I18N.HELP.value(), "help"); //$NON-NLS-1$
        menu.add(new GroupMarker("additions")); //$NON-NLS-1$
        menu.setVisible(false);
        return menu;
    }
    
}
