/*
 * Configures each workbench window across its lifecycle: before opening it sets the title and drop
 * support, after a restore it closes restored CE model editors, and after opening it adds the
 * display-unit status item, hides toolbar entries, runs queued post-configure tasks and strips
 * commands, menus and wizards. It also listens for perspective activation and replaces the page's
 * perspectives with a clone whose id is derived from the current scene editor's resource path. Two
 * static queues are shared by all instances: POST_CONFIGURE is drained once in postWindowOpen and
 * then set to null, so later postConfigure calls schedule asynchronously, and PRE_SHUTDOWN is
 * consumed once by runPreShutdown. WindowTitleUpdater rewrites the shell title on part events.
 */
package com.talmetra.cityengine;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.SceneCoordSysDisplay;
import com.talmetra.ceui.commands.StatusLineVisibilityRefresher;
import com.talmetra.ceui.commands.ToggleCoolbarHandler;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.ceui.views.Customizations;
import com.talmetra.cityengine.version.Version;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.rcp.ColorRegistry;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.threads.ExecDomain;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.model.application.ui.basic.MTrimBar;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.ICoolBarManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener3;
import org.eclipse.ui.IPerspectiveRegistry;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.internal.CoolBarToTrimManager;
import org.eclipse.ui.internal.WorkbenchWindow;
import org.eclipse.ui.part.EditorInputTransfer;
import org.eclipse.ui.part.MarkerTransfer;
import org.eclipse.ui.part.ResourceTransfer;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class ApplicationWorkbenchWindowAdvisor extends WorkbenchWindowAdvisor implements IPerspectiveListener3 {

	static final Log log = Activator.getDefault().log;

    /**
     * Ids looked up in the top trim bar in postWindowOpen and marked not to be rendered; an id
     * with no matching element is skipped.
     */
    private static final String[] HIDDEN_TOOLBAR_ELEMENT_IDS = {
		"org.eclipse.search.searchActionSet", 
        "Spacer Glue",
        "SearchField",
        "Search-PS Glue",
        "org.eclipse.debug.ui.launch.toolbar", 
        "org.eclipse.debug.ui.main.toolbar", 
        "org.eclipse.ui.edit.text.actionSet.navigation",
        "org.eclipse.ui.edit.text.actionSet.annotationNavigation",
        "com.python.pydev.toolbars.evaluateActionSetterToolbar",
        "org.eclipse.debug.ui.launchActionSet",
    };

    /**
     * Tasks run in insertion order by postWindowOpen; afterwards the field is null, and
     * postConfigure treats null as meaning the window is configured.
     */
    private static List<GuardedRunnable> POST_CONFIGURE = new LinkedList<>();
    /**
     * Mixes runnables and widgets; runPreShutdown runs or disposes them and then nulls the list,
     * after which new registrations are silently dropped.
     */
    private static List<Object> PRE_SHUTDOWN = new LinkedList<>();
    
    public ApplicationWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        super(configurer);
    }

    @Override
    public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer configurer) {
        return new ApplicationActionBarAdvisor(configurer);
    }

    @Override
    public void createWindowContents(Shell shell) {
    	// Set before super creates the children, so every child is forced to draw with the shell's
    	// background, even controls that would not inherit it by default.
    	shell.setBackgroundMode(SWT.INHERIT_FORCE);
        super.createWindowContents(shell);
    }
    
    @Override
    public void preWindowOpen() {

        IWorkbenchWindowConfigurer configurer = getWindowConfigurer();

        configurer.setShowPerspectiveBar(false);
        configurer.setShowProgressIndicator(false);
        
    	configurer.setShowCoolBar(true);
        
        /////////////////////////////////////////
        // drop files in window support
        
        DropTargetAdapter listener = new DropTargetAdapter() { }; // empty implementation, simulate a drophandle
        // The adapter adds no behavior of its own; it is registered together with the four
        // transfer types below so editor inputs, resources, files and markers can be dropped onto
        // the editor area.
        configurer.configureEditorAreaDropListener(listener);
        configurer.addEditorAreaTransfer(EditorInputTransfer.getInstance());
        configurer.addEditorAreaTransfer(ResourceTransfer.getInstance());
        configurer.addEditorAreaTransfer(FileTransfer.getInstance());
        configurer.addEditorAreaTransfer(MarkerTransfer.getInstance());
        
        ///////////////////////////////////////////
        // drop files in window support
        
        String title = "CityEngine " + (org.corebounce.util.Version.getType() != org.corebounce.util.Version.Type.RELEASE ?  org.corebounce.util.Version.getType().name() + ' ' : "") + Version.getMajorMinorVersionString(); 
        // Non-release builds insert the type name, giving "CityEngine <TYPE> <major.minor>";
        // release builds omit it. The same string becomes the prefix for WindowTitleUpdater, which
        // appends " - " and an editor name.
        configurer.setTitle(title);
        
        WorkbenchUtilities.addGlobalPartListener(new WindowTitleUpdater(title, " - "));
        WorkbenchUtilities.installEditorTracker();
        StatusLineVisibilityRefresher.addWindow(configurer.getWindow());
    }
    
    @Override
    public void postWindowRestore() throws WorkbenchException {

    	//
    	// On restart close the restored CE model editors.
    	//
    	for (IWorkbenchPage page : WorkbenchUtilities.getAllPages()) {
        	// Checked per page: normally only CE model editors are closed, while in safe mode
        	// every restored editor is closed; false means no save prompt either way.
        	if (!org.corebounce.util.Version.isSafeMode()) {
        		ArrayList<IEditorReference> closeList = new ArrayList<>();
        	    for (var ref : page.getEditorReferences()) {
        	    	// Other editor kinds keep their restored state.
        	    	if ("com.talmetra.cityengine.editors.editor.cEModel".equals(ref.getId())) {
        	    		closeList.add(ref);
        	    	}
        		}
           		page.closeEditors(closeList.toArray(new IEditorReference[0]), false);
        	} else { // in safe mode we close all
        		page.closeAllEditors(false);
        	}
        }

        // all restore checks are done

        WorkbenchUtilities.doneWithRestoring();
    }

    @Override
    public void postWindowCreate() {
        IPerspectiveDescriptor startupPerspective = WorkbenchUtilities.findPerspectiveWithId("com.talmetra.cityengine.startupPerspective");
        IWorkbenchPage activePage = getWindowConfigurer().getWindow().getActivePage();
		// Switches to the startup perspective regardless of the restored layout, first thing once
		// the window is open, and again once a restored layout, which is still being drawn then, is
		// done; this throws if the active page is null.
		POST_CONFIGURE.add(0, new GuardedRunnable() {
			@Override
			public void runGuarded() {
				// Runs before every other queued task because postWindowOpen drains the list in
				// order and this was inserted at index 0.
				activePage.setPerspective(startupPerspective);
				ExecDomain.SWT.schedule(() -> activePage.setPerspective(startupPerspective), Exec.ASYNC);
			}
		});
        WorkbenchUtilities.doneWithRestoring();
    }
    
    @Override
    public void postWindowOpen() {

        // Registered before the queued tasks run, so the startup perspective switch they trigger
        // already reaches perspectiveActivated.
        WorkbenchUtilities.addGlobalPerspectiveListener(this);
    	super.postWindowOpen();

    	IWorkbenchWindow window = WorkbenchUtilities.getActiveWorkbenchWindow();
    	
    	//
    	// display unit
    	//
    	
        IStatusLineManager slm = WorkbenchUtilities.getStatusLineManager();
        SceneCoordSysDisplay csd = new SceneCoordSysDisplay(Activator.ID + ".displayUnit");
        // Prepending to the begin group places the display-unit item first; update(false)
        // refreshes without forcing a rebuild of unchanged items.
        slm.prependToGroup(StatusLineManager.BEGIN_GROUP, csd.getUI());
        slm.update(false);
        
        //
    	// hide unneeded toolbar elements
    	//
        
        ICoolBarManager crm = WorkbenchUtilities.getCoolbarManager();
        EModelService service = window.getService(EModelService.class);
        // Assumes the coolbar manager is the e4 CoolBarToTrimManager; any other type would raise a
        // ClassCastException here.
        MTrimBar mainToolbar = ((CoolBarToTrimManager) crm).getTopTrim();
        for (String id : HIDDEN_TOOLBAR_ELEMENT_IDS) {
            MUIElement element = service.find(id, mainToolbar);
            if (element != null) {
                // Hides the element while keeping it in the model.
                element.setToBeRendered(false);
            }
        }
    	
        ToggleCoolbarHandler.initCoolbarVisible(window);
        
        // Re-layout after hiding trim elements so the remaining controls take up the freed space.
        window.getShell().layout();

        for (Runnable rnb : POST_CONFIGURE) {
            rnb.run();
        }

        // From here on postConfigure schedules tasks asynchronously instead of queueing them.
        clearPostConfigure();

        // Only development builds keep these command groups.
        if (org.corebounce.util.Version.getType() != org.corebounce.util.Version.Type.DEVELOPMENT) {
            WorkbenchUtilities.removeCommands(new WorkbenchUtilities.Group[] {
                WorkbenchUtilities.Group.Help, WorkbenchUtilities.Group.Build, WorkbenchUtilities.Group.Perspective,
                WorkbenchUtilities.Group.System, WorkbenchUtilities.Group.Update
            });
        }
        
        //
        // remove run menu
        //

        WorkbenchUtilities.removeMenuMgrItems(((WorkbenchWindow) window).getMenuManager(), new String[]{ //
        		"org.eclipse.ui.run", //
        });
        
        //
        // remove wizards
        //
        
        WorkbenchUtilities.removeNewWizardCategory(WorkbenchUtilities.NEW_WIZARDS_CATEGORIES);
        // Wizards and categories are taken from the id lists held by WorkbenchUtilities.
        WorkbenchUtilities.removeNewWizard(WorkbenchUtilities.NEW_WIZARDS_IDS);
        WorkbenchUtilities.removeExportWizardCategory(WorkbenchUtilities.JAVA_EXPORT_WIZARDS_CATEGORIES);
        
        //
        // customize views
        //
        
        Customizations.replaceViews();
        
        // Runs last, after the views are replaced.
        initEditorsStyle();
    }
    
    @Override
    public void postWindowClose() {
    	// Balances the addWindow call in preWindowOpen.
    	StatusLineVisibilityRefresher.removeWindow(getWindowConfigurer().getWindow());
    	super.postWindowClose();
    }


    private static void clearPostConfigure() {
        POST_CONFIGURE = null;
    }
    
    private static void clonePerspective(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc) {
        // Deferred to the SWT domain. When it runs, it builds a perspective id from the current
        // scene file's OS path, deletes and closes any earlier clone with that id without saving,
        // clones the given descriptor under that id, saves the page layout into it, then closes
        // every other perspective. With no CE model editor open it does nothing.
        ExecDomain.SWT.schedule(new GuardedRunnable(new IWorkbenchPart[] {CEModelEditor.getCurrentCEEditor()}) {
            @Override
            public void runGuarded() {
            	CEModelEditor modelEditor = CEModelEditor.getCurrentCEEditor();
                if (modelEditor == null) {
                	// no scene editor open
                    return;
                }
                String perspectiveId = WorkbenchUtilities.makePerspectiveId(EditorUtilities.getResource(modelEditor).getFullPath().toOSString());
                IPerspectiveRegistry perspectiveRegistry = PlatformUI.getWorkbench().getPerspectiveRegistry();
                IPerspectiveDescriptor clone = WorkbenchUtilities.findPerspectiveWithId(perspectiveId);
                if (clone != null) {
                    // Removed from the registry and closed first, so cloning under the same id
                    // starts from the activated layout instead of the stale one.
                    perspectiveRegistry.deletePerspective(clone);
                    page.closePerspective(clone, true, false);
                }
                clone = WorkbenchUtilities.clonePerspective(perspectiveId, perspectiveDesc, perspectiveRegistry);
                page.savePerspectiveAs(clone);
                
                // close all other perspectives
                for (IPerspectiveDescriptor descr : page.getSortedPerspectives()) {
                    // Objects.equals keeps the comparison valid if an id is null.
                    if (!Objects.equals(descr.getId(), clone.getId())) {
                        page.closePerspective(descr, true, false);
                    }
                }
            }
        }, Exec.ASYNC);
    }

    @Override
    public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc) {
        // Only perspectives in the com.talmetra namespace are cloned; others are left unchanged.
        if (perspectiveDesc.getId().startsWith("com.talmetra.")) {                                                               // $NON-NLS-1$
            clonePerspective(page, perspectiveDesc);
        }
    }
    
    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc, String changeId) {
        
    }

    @Override
    public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc, IWorkbenchPartReference partRef, String changeId) {
    }
    
    @Override
    public void perspectiveOpened(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc) {
    }
    
    @Override
    public void perspectiveClosed(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc) {
    }
    
    @Override
    public void perspectiveDeactivated(IWorkbenchPage page, IPerspectiveDescriptor perspectiveDesc) {

        //
        // clean up the editor area
        //
        
        WorkbenchUtilities.cleanupEditorArea();

    	//
        // hide welcome features
    	//
    	
    	if (perspectiveDesc.getId().equals("com.talmetra.cityengine.startupPerspective")) {
        	// Leaving the startup perspective hides the welcome and get-started views on that
        	// page.
        	hideView(page, StartupPerspective.WELCOME_VIEW_ID);
    		hideView(page, StartupPerspective.GETSTARTED_VIEW_ID);
    	}
    }
    
    private void hideView(IWorkbenchPage page, String viewId) {
    	page.hideView(page.findView(viewId));
    }

    @Override
    public void perspectiveSavedAs(IWorkbenchPage page, IPerspectiveDescriptor oldPerspective, IPerspectiveDescriptor newPerspective) {
    }
      

    /**
     * Run after all menu and other registrations, the Runnables run in the order they are applied. Once the
     * window is configured, the runnable is scheduled asynchronously instead.
     * 
     * @param runnable
     */
    public static void postConfigure(GuardedRunnable runnable) {
        // Before postWindowOpen drains the queue, tasks wait and run in order; after that they are
        // scheduled asynchronously on the SWT domain.
        if (POST_CONFIGURE != null) {
            POST_CONFIGURE.add(runnable);
        } else {
            ExecDomain.SWT.schedule(runnable, Exec.ASYNC);
        }
    }

    public static void preShutdown(GuardedRunnable runnable) {
        // Registrations made after runPreShutdown are ignored because the list is null by then.
        if (PRE_SHUTDOWN != null) {
            PRE_SHUTDOWN.add(runnable);
        }
    }
    
    /**
     * Dispose the given widget on shutdown; this is helpful if a global widget is created but not disposed. 
     *
     * @param widget
     */
    public static void diposeOnShutdown(Widget widget) {
        if (PRE_SHUTDOWN != null) {
        	PRE_SHUTDOWN.add(widget);
        }
    }
    
    /**
     * Entries run or are disposed in registration order; anything that is neither a Runnable nor a
     * Widget is skipped.
     */
    public static void runPreShutdown() {
        if (PRE_SHUTDOWN != null) {
            for (Object obj : PRE_SHUTDOWN) {
            	if (obj instanceof Runnable) {
            		((Runnable) obj).run();
            	} else if (obj instanceof Widget) {
            		((Widget) obj).dispose();
            	}
            }
        }
        // Nulled unconditionally, so the first call consumes the list and any later call does
        // nothing.
        PRE_SHUTDOWN = null;
    }
    
    /**
     * Sets the window title. Shows the title of the active text editor or else the input name of the current
     * CE model editor.
     */
    static class WindowTitleUpdater implements IPartListener2 {
        
        /**
         * These defaults are always replaced by the constructor.
         */
        private String prefix = ""; //$NON-NLS-1$
        private String separator = ""; //$NON-NLS-1$
        
        public WindowTitleUpdater(String prefix, String separator) {
            this.prefix = prefix;
            this.separator = separator;
        }

        @Override
        public void partActivated(IWorkbenchPartReference partRef) {
        	setTitleAsync(partRef);
        }

        @Override
        public void partBroughtToTop(IWorkbenchPartReference partRef) {
            // ignore
        }

        @Override
        public void partClosed(IWorkbenchPartReference partRef) {
            // Closing a part resets the title to the bare prefix; the next activation restores the
            // suffix.
            partRef.getPage().getWorkbenchWindow().getShell().setText(prefix);
        }

        @Override
        public void partDeactivated(IWorkbenchPartReference partRef) {
            // ignore
        }

        @Override
        public void partOpened(IWorkbenchPartReference partRef) {
            setTitleAsync(partRef);
        }

        @Override
        public void partHidden(IWorkbenchPartReference partRef) {
            // ignore -- see part closed instead
        }

        @Override
        public void partVisible(IWorkbenchPartReference partRef) {
            // ignore
        }

        @Override
        public void partInputChanged(IWorkbenchPartReference partRef) {
        	setTitleAsync(partRef);
        }
        
        private void setTitleAsync(final IWorkbenchPartReference partRef) {
			// Runs later on the SWT domain; it sets the title of whichever window is active at
			// that time, and does nothing once the workbench is closing.
			ExecDomain.SWT.schedule(new Runnable() {
				@Override
				public void run() {
		        	IWorkbench wb = PlatformUI.getWorkbench();
		        	if (!wb.isClosing()) {
		            	IWorkbenchWindow window = wb.getActiveWorkbenchWindow();
		            	window.getShell().setText(getTitle(partRef));
		        	}					
				}
			}, Exec.ASYNC);
        }
        
        /**
         * Text editors take precedence: a text editor titled "rules.cga" yields prefix + " -
         * rules.cga". For any other part, the current CE editor's input name is appended only when
         * a model is loaded; otherwise the prefix is returned alone.
         */
        final String getTitle(IWorkbenchPartReference r) {
            String title = prefix;
            if (r.getPart(false) instanceof AbstractTextEditor) {
                AbstractTextEditor atp = (AbstractTextEditor) r.getPart(false);

                title += separator + atp.getTitle();
                
            } else {
            	// otherwise use the current CE model editor
            	if (CEModelProvider.getDefault().getCurrentModel() != null) { // scene is loaded
                    String name = CEModelEditor.getCurrentCEEditor().getEditorInput().getName();
                    title += separator + name;
            	}
            }
            
            return title;
        }

    }
    
    private void initEditorsStyle() {
        // Stores the foreground2 RGB under the content-assist background key of the JFace color
        // registry.
        JFaceResources.getColorRegistry().put("CONTENT_ASSIST_BACKGROUND_COLOR", ColorRegistry.getForeground2Color().getRGB());
    }

}
