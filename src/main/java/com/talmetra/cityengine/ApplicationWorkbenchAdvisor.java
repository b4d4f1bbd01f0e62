/*
 * Sets up the Eclipse RCP workbench for this application across its lifecycle, which the workbench
 * drives in the order initialize, preStartup, postStartup, preShutdown and postShutdown.
 * initialize puts a caching editor registry into the workbench context, enables the product
 * activity, declares icons and routes undo/redo to the current model, while preStartup turns on
 * theming and waits for a blocking setup call. postStartup removes listed preference pages and
 * overwrites Eclipse message strings, partly by writing into the JFace resource bundle by
 * reflection. preShutdown can veto shutdown when a model editor refuses to close, and postShutdown
 * releases the helpers created in initialize and saves the workspace.
 */
package com.talmetra.cityengine;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cityengine.ImageCachingEditorRegistryAddon.ImageCachingEditorRegistry;
import com.talmetra.ceui.editors.CEModelEditor;
import com.talmetra.lang.cga.CELibProjectNature;

import java.lang.reflect.Field;
import java.net.URL;
import java.text.Collator;
import java.util.HashSet;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.corebounce.editors.IEditorHistoryService;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.operations.IUndoContextProvider;
import org.corebounce.operations.OperationManager;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ClassUtilities;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.activities.IActivityManager;
import org.eclipse.ui.activities.IWorkbenchActivitySupport;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.commands.ICommandImageService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.PluginActionBuilder;
import org.eclipse.ui.internal.WorkbenchMessages;
import org.eclipse.ui.internal.commands.CommandImageService;
import org.eclipse.ui.internal.ide.IDEWorkbenchActivityHelper;
import org.eclipse.ui.internal.ide.IDEWorkbenchPlugin;
import org.eclipse.ui.internal.ide.undo.WorkspaceUndoMonitor;
import org.eclipse.ui.internal.progress.ProgressMonitorJobsDialog;
import org.eclipse.ui.internal.wizards.datatransfer.DataTransferMessages;
import org.osgi.framework.Bundle;

public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

    /**
     * Shared logger taken from the UI plugin activator when the class is loaded;
     * eventLoopException and the reflective bundle patch use it to log without opening a dialog.
     */
    private static final Log log = org.corebounce.ui.Activator.getDefault().log;


    /**
     * Set in initialize and released in postShutdown, which checks for null so a shutdown without
     * a prior initialize does nothing here.
     */
    private IDEWorkbenchActivityHelper activityHelper = null;
    private WorkspaceUndoMonitor workspaceUndoMonitor;


    // JDT preference pages that are removed from the preference dialog
    private static String[] preferencePagesToBeRemoved =
            {
                    "org.eclipse.jdt.ui.preferences.JavaBasePreferencePage",
                    "org.eclipse.jdt.debug.ui.preferences.VMPreferencePage",
                    "org.eclipse.jdt.debug.ui.JavaDebugPreferencePage",
                    "org.eclipse.jdt.debug.ui.JavaStepFilterPreferencePage",
                    "org.eclipse.jdt.debug.ui.JavaPrimitivesPreferencePage",
                    "org.eclipse.jdt.debug.ui.JavaDetailFormattersPreferencePage",
                    "org.eclipse.jdt.debug.ui.JavaLogicalStructuresPreferencePage",
                    "org.eclipse.jdt.ui.preferences.AppearancePreferencePage",
                    "org.eclipse.jdt.ui.preferences.TypeFilterPreferencePage",
                    "org.eclipse.jdt.ui.preferences.MembersOrderPreferencePage",
                    "org.eclipse.jdt.ui.preferences.CodeStylePreferencePage",
                    "org.eclipse.jdt.ui.preferences.ImportOrganizePreferencePage",
                    "org.eclipse.jdt.ui.preferences.CodeFormatterPreferencePage",
                    "org.eclipse.jdt.ui.preferences.CleanUpPreferencePage",
                    "org.eclipse.jdt.ui.preferences.CodeTemplatePreferencePage",
                    "org.eclipse.jdt.ui.preferences.BuildPathPreferencePage",
                    "org.eclipse.jdt.ui.preferences.ClasspathVariablesPreferencePage",
                    "org.eclipse.jdt.ui.preferences.UserLibraryPreferencePage",
                    "org.eclipse.jdt.ui.preferences.JavaEditorPreferencePage",
                    "org.eclipse.jdt.ui.preferences.JavaTemplatePreferencePage",
                    "org.eclipse.jdt.ui.preferences.CodeAssistPreferencePage",
                    "org.eclipse.jdt.ui.preferences.CodeAssistPreferenceAdvanced",
                    "org.eclipse.jdt.ui.preferences.CodeAssistPreferenceFavorites",
                    "org.eclipse.jdt.ui.preferences.JavaEditorHoverPreferencePage",
                    "org.eclipse.jdt.ui.preferences.JavaEditorColoringPreferencePage",
                    "org.eclipse.jdt.ui.preferences.FoldingPreferencePage",
                    "org.eclipse.jdt.ui.preferences.MarkOccurrencesPreferencePage",
                    "org.eclipse.jdt.ui.preferences.SmartTypingPreferencePage",
                    "org.eclipse.jdt.ui.preferences.SaveParticipantPreferencePage",
                    "org.eclipse.jdt.ui.preferences.PropertiesFileEditorPreferencePage",
                    "org.eclipse.jdt.ui.preferences.CompliancePreferencePage",
                    "org.eclipse.jdt.ui.preferences.ProblemSeveritiesPreferencePage",
                    "org.eclipse.jdt.ui.preferences.JavadocProblemsPreferencePage",
                    "org.eclipse.jdt.ui.preferences.JavaBuildPreferencePage",
                    "org.eclipse.jdt.ui.preferences.TodoTaskPreferencePage",
            };

    /**
     * Factory method for creating the new <code>IWorkbenchWindowAdvisor</code> for the window.
     *
     * @param configurer an object for configuring the new window
     * @return the window advisor
     */
    @Override
    public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        Display d = Display.getDefault();
        // Only monitor index 0 is used, so on a multi-monitor setup the first window takes that
        // monitor's usable client area whichever monitor it opens on.
        Rectangle size = d.getMonitors()[0].getClientArea();
        configurer.setInitialSize(new Point(size.width, size.height));
        return new ApplicationWorkbenchWindowAdvisor(configurer);
    }


    @Override
    public String getInitialWindowPerspectiveId() {
        final String lastEditorPerspectiveId = CEModelEditor.getSavedPespectiveId();
        // A saved id is used only if it is non-null and at least 5 characters long; for example
        // null, "" or "abc" all fall back to the initial perspective constant.
        if (lastEditorPerspectiveId != null && lastEditorPerspectiveId.length() >= 5) {
            return lastEditorPerspectiveId;
        }
        return ApplicationCommon.INITIAL_PERSPECTIVE;
    }

    @Override
    public void initialize(IWorkbenchConfigurer configurer) {
        IEclipseContext workspaceContext = configurer.getWorkbench().getService(IEclipseContext.class);
        IContentTypeManager contentTypeManager = workspaceContext.get(IContentTypeManager.class);


        // The registry is built from the workbench's content type manager so it can resolve
        // editors by content type.
        ImageCachingEditorRegistry editorRegistry = new ImageCachingEditorRegistry(contentTypeManager);

        // Putting it in the workbench's Eclipse context makes any later lookup of IEditorRegistry
        // through that context get the caching registry.
        workspaceContext.set(IEditorRegistry.class, editorRegistry);

        // clean up the file associations
        WorkbenchUtilities.cleanFileAssociations();

        IWorkbenchActivitySupport workbenchActivitySupport = configurer.getWorkbench().getActivitySupport();
        IActivityManager activityManager = workbenchActivitySupport.getActivityManager();

        // fall back to a default perspective if none is set
        if (WorkbenchUtilities.getDefaultPerspective() == null) {
            WorkbenchUtilities.setDefaultPerspectiveId(WorkbenchUtilities.FALLBACK_PERSPECTIVE);
        }

        // The set holds at most the one product activity, and only if that activity is defined in
        // the activity manager.
        Set<String> enabledIds = new HashSet<>();
        String myActivity = "com.talmetra.cityengine"; //$NON-NLS-1$
        if (activityManager.getActivity(myActivity).isDefined()) {
            enabledIds.add(myActivity);
        }

        // Enabling is skipped when the activity is undefined, so an empty set never replaces the
        // current enabled activities.
        if (!enabledIds.isEmpty()) {
            workbenchActivitySupport.setEnabledActivityIds(enabledIds);
        }

        PluginActionBuilder.setAllowIdeLogging(true);
        // Lets the workbench save its state on exit and restore it on the next start.
        configurer.setSaveAndRestore(true);

        IDE.registerAdapters();

        declareWorkbenchImages();

        // Both singletons are kept in fields so postShutdown can shut them down.
        activityHelper = IDEWorkbenchActivityHelper.getInstance();

        workspaceUndoMonitor = WorkspaceUndoMonitor.getInstance();

        // give the Undo/Redo picker a proper context
        OperationManager.registerUndoContextProvider(new IUndoContextProvider() {
            @Override
            public IUndoContext getUndoContextFor(Object selectedPart) {
                return CEModelProvider.getDefault().getCurrentModel();
            }

            @Override
            public IUndoContext getUndoContext() {
                return CEModelProvider.getDefault().getCurrentModel();
            }
        });

        // disable online help
        TrayDialog.setDialogHelpAvailable(false);

        // JFace viewers that sort through the Policy comparator then order strings by the
        // default-locale Collator rather than by raw character codes.
        Policy.setComparator(Collator.getInstance());

        // add the editor to the MRU list
        IEditorHistoryService editorHistoryService = WorkbenchUtilities.getService(configurer.getWorkbench(), IEditorHistoryService.class);
        // Registers the model editor id with the history service so opened models are tracked in
        // the most-recently-used list.
        editorHistoryService.addTrackedEditor("com.talmetra.cityengine.editors.editor.cEModel"); //$NON-NLS-1$

    }

    /**
     * Logs exceptions thrown while the main event loop is running, without showing a dialog.
     *
     * @param t This is the throwable that was caught.
     */
    @Override
    public void eventLoopException(Throwable t) {
        log.severeNoDialog(t);
    }

    @Override
    public boolean preShutdown() {
        // The super result is computed first and returned at the end unless a model editor vetoes
        // shutdown in the loop below.
        boolean preShutdownOK = super.preShutdown();

        // Runs the window advisor's static pre-shutdown step before any editor is closed.
        ApplicationWorkbenchWindowAdvisor.runPreShutdown();

        // close the model editors before shutdown; cancel if one refuses to close
        for (IWorkbenchPage page : WorkbenchUtilities.getActiveWorkbenchWindow().getPages()) {
            if (page == null) {
                continue;
            }
            for (IEditorReference editorReference : page.getEditorReferences()) {
                // getEditor(false) does not restore an editor that has not been instantiated yet
                // and returns null for it, so unrestored model editors are skipped by the
                // instanceof test.
                IEditorPart editor = editorReference.getEditor(false);
                // closeEditor with save=true may prompt to save and returns false when the close
                // is cancelled; returning false then vetoes shutdown, leaving the remaining pages
                // and editors untouched while editors closed earlier stay closed.
                if (editor instanceof CEModelEditor && !page.closeEditor(editor, true)) {
                    return false;
                }
            }

            IViewPart v = page.findView("com.talmetra.cityengine.views.view.cE3DFullscreen"); // make sure we do not have the full screen view open
            if (v != null) {
                page.hideView(v);
            }
        }
        return preShutdownOK;
    }

    @Override
    public void postShutdown() {
        // Shutting down and clearing each reference means a second call finds null and skips it.
        if (activityHelper != null) {
            activityHelper.shutdown();
            activityHelper = null;
        }
        if (workspaceUndoMonitor != null) {
            workspaceUndoMonitor.shutdown();
            workspaceUndoMonitor = null;
        }

        // The workspace is saved only when the IDE plugin reports a workspace.
        if (IDEWorkbenchPlugin.getPluginWorkspace() != null) {
            disconnectFromWorkspace();
        }

    }

    /**
     * Saves the workspace.
     */
    private static void disconnectFromWorkspace() {
        // Collects every problem from the save under one status with plugin id
        // Activator.IDE_WORKBENCH and code 1, so they can be reported together.
        final MultiStatus status = new MultiStatus(Activator.IDE_WORKBENCH, 1, I18N.PROBLEM_WHILE_SAVING_WORKSPACE.value(), null);
        IRunnableWithProgress runnable = new IRunnableWithProgress() {
            @Override
            public void run(IProgressMonitor monitor) {
                try {
                    // save the workspace
                    status.merge(ResourcesPlugin.getWorkspace().save(true, monitor));
                } catch (CoreException e) {
                    status.merge(e.getStatus());
                }
            }
        };
        try {
            // Runs the save in a forked thread (true) with cancelling disabled (false), under a
            // progress dialog that has no parent shell.
            new ProgressMonitorJobsDialog(null).run(true, false, runnable);
        } catch (Throwable e) {
            // Any throwable from running the dialog, such as an invocation or interruption
            // failure, is recorded as an ERROR child carrying the exception.
            status.merge(new Status(IStatus.ERROR, Activator.IDE_WORKBENCH, 1, I18N.INTERNAL_ERROR.value(), e));
        }
        // The ERROR|WARNING mask means the dialog appears only when the status contains errors or
        // warnings, so a clean save shows nothing.
        ErrorDialog.openError(null, I18N.PROBLEM_WHILE_SAVING_WORKSPACE.value(), null, status, IStatus.ERROR | IStatus.WARNING);
        // Non-OK results are also written to the UI plugin's log so they persist after the dialog
        // closes.
        if (!status.isOK()) {
            Log.pluginLog(org.corebounce.ui.Activator.getDefault(), status);
        }
    }

    /**
     * Declares the icons of the IDE bundle as workbench images.
     */
    private void declareWorkbenchImages() {
        // All icons below are resolved inside this one bundle, whose id is the same plugin id the
        // save status uses.
        Bundle ideBundle = Platform.getBundle(Activator.IDE_WORKBENCH);

        // The "$nl$" segment lets FileLocator pick a locale-specific variant of each icon; the
        // last argument is declareImage's shared flag, false for the tool and wizard banner icons
        // and true for the object, marker and layout icons.
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_BUILD_EXEC", "$nl$/icons/full/etool16/build_exec.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_BUILD_EXEC_HOVER", "$nl$/icons/full/etool16/build_exec.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_BUILD_EXEC_DISABLED", "$nl$/icons/full/dtool16/build_exec.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_SEARCH_SRC", "$nl$/icons/full/etool16/search_src.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_SEARCH_SRC_HOVER", "$nl$/icons/full/etool16/search_src.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_SEARCH_SRC_DISABLED", "$nl$/icons/full/dtool16/search_src.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_NEXT_NAV", "$nl$/icons/full/etool16/next_nav.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_PREVIOUS_NAV", "$nl$/icons/full/etool16/prev_nav.png", false); //$NON-NLS-1$

        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_NEWPRJ_WIZ", "$nl$/icons/full/wizban/newprj_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_NEWFOLDER_WIZ", "$nl$/icons/full/wizban/newfolder_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_NEWFILE_WIZ", "$nl$/icons/full/wizban/newfile_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_IMPORTDIR_WIZ", "$nl$/icons/full/wizban/importdir_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_IMPORTZIP_WIZ", "$nl$/icons/full/wizban/importzip_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_EXPORTDIR_WIZ", "$nl$/icons/full/wizban/exportdir_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_EXPORTZIP_WIZ", "$nl$/icons/full/wizban/exportzip_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_WIZBAN_EXPORTZIP_WIZ", "$nl$/icons/full/wizban/workset_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_DLGBAN_SAVEAS_DLG", "$nl$/icons/full/wizban/saveas_wiz.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_DLGBAN_QUICKFIX_DLG", "$nl$/icons/full/wizban/quick_fix.png", false); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJ_PROJECT", "$nl$/icons/full/obj16/prj_obj.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJ_PROJECT_CLOSED", "$nl$/icons/full/obj16/cprj_obj.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OPEN_MARKER", "$nl$/icons/full/elcl16/gotoobj_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ELCL_QUICK_FIX_ENABLED", "$nl$/icons/full/elcl16/smartmode_co.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_DLCL_QUICK_FIX_DISABLED", "$nl$/icons/full/dlcl16/smartmode_co.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_TASK_TSK", "$nl$/icons/full/obj16/taskmrk_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_BKMRK_TSK", "$nl$/icons/full/obj16/bkmrk_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_COMPLETE_TSK", "$nl$/icons/full/obj16/complete_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_INCOMPLETE_TSK", "$nl$/icons/full/obj16/incomplete_tsk.png", true); //$NON-NLS-1$

        declareWorkbenchImage(ideBundle, "IMG_OBJS_WELCOME_ITEM", "$nl$/icons/full/obj16/welcome_item.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_WELCOME_BANNER", "$nl$/icons/full/obj16/welcome_banner.png", true); //$NON-NLS-1$

        declareWorkbenchImage(ideBundle, "IMG_OBJS_ERROR_PATH", "$nl$/icons/full/obj16/error_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_WARNING_PATH", "$nl$/icons/full/obj16/warn_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_OBJS_INFO_PATH", "$nl$/icons/full/obj16/info_tsk.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_LCL_FLAT_LAYOUT", "$nl$/icons/full/elcl16/flatLayout.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_LCL_HIERARCHICAL_LAYOUT", "$nl$/icons/full/elcl16/hierarchicalLayout.png", true); //$NON-NLS-1$
        declareWorkbenchImage(ideBundle, "IMG_ETOOL_PROBLEM_CATEGORY", "$nl$/icons/full/etool16/problem_category.png", true); //$NON-NLS-1$
        // The About icon is rebound last, after all IDE images are declared.
        setAboutActionIcon();
    }

    private void setAboutActionIcon() {
        // re-bind the icon of Help > About
        ImageDescriptor descriptor = ImageDescriptor.createFromURL(Platform.getBundle("com.talmetra.cityengine.version").getEntry("/icons/ce/ce_16x16.png")); //$NON-NLS-1$ //$NON-NLS-2$
        if (descriptor != null) {
            // The service is cast to the internal CommandImageService because bind is called on
            // that implementation type.
            CommandImageService imageService = (CommandImageService) WorkbenchUtilities.getService(PlatformUI.getWorkbench(), ICommandImageService.class);
            // The same descriptor is bound for the default, disabled and hover image types, so the
            // About command shows one icon in every state.
            imageService.bind("org.eclipse.ui.help.aboutAction", ICommandImageService.TYPE_DEFAULT, null, descriptor); //$NON-NLS-1$
            imageService.bind("org.eclipse.ui.help.aboutAction", ICommandImageService.TYPE_DISABLED, null, descriptor); //$NON-NLS-1$
            imageService.bind("org.eclipse.ui.help.aboutAction", ICommandImageService.TYPE_HOVER, null, descriptor); //$NON-NLS-1$
        }

    }

    private void declareWorkbenchImage(Bundle ideBundle, String symbolicName, String path, boolean shared) {
        // A null override map makes FileLocator use the platform's default substitutions for
        // "$nl$" and similar path segments.
        URL url = FileLocator.find(ideBundle, new Path(path), null);
        // A missing icon only prints a marker line to stderr; execution continues and the key is
        // still declared with whatever descriptor createFromURL yields for a null URL.
        if (url == null) {
            System.err.println("********* URL null");
        }
        ImageDescriptor desc = ImageDescriptor.createFromURL(url);
        getWorkbenchConfigurer().declareImage(symbolicName, desc, shared);
    }

    /**
     * Supplies the workspace root as the input new workbench pages open with.
     */
    public IAdaptable getDefaultPageInput() {
        return WorkspaceResources.getWorkspaceRoot();
    }


    @Override
    public void preStartup() {
        // Written into the instance-scope node of the SWT renderers before the workbench UI is
        // built, so theming is on when windows are first rendered.
        IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode("org.eclipse.e4.ui.workbench.renderers.swt"); //$NON-NLS-1$
        preferences.putBoolean("themeEnabled", true);

        // Startup does not continue until this call returns.
        CELibProjectNature.blockUntilCELibIsInstalled();
    }


    @Override
    public void postStartup() {
        // Each id is passed as a path to PreferenceManager.remove; an id that matches no node is
        // ignored.
        PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
        for (String preferencePageName : preferencePagesToBeRemoved) {
            pm.remove(preferencePageName);
        }

        // replace messages of Eclipse plugins with our translations
        WorkbenchMessages.AboutPluginsDialog_signed = i18n(I18N.SIGNED);
        WorkbenchMessages.AboutPluginsDialog_signingInfo_show = i18n(I18N.SHOW_SIGNING_INFO);
        WorkbenchMessages.AboutPluginsDialog_signingInfo_hide = i18n(I18N.HIDE_SIGNING_INFO);
        WorkbenchMessages.AboutPluginsDialog_columns = i18n(I18N.COLUMNS);
        WorkbenchMessages.FilteredPreferenceDialog_Resize = i18n(I18N.RESIZE_TREE);
        WorkbenchMessages.FilteredPreferenceDialog_Key_Scrolling = i18n(I18N.KEY_SCROLLING);
        DataTransferMessages.WizardProjectsImportPage_ImportProjectsDescription = i18n(I18N.SELECT_DIRECTORY_TO_SEARCH_FOR_EXISTING_CE_PROJECTS);

        // Runs before the two JFace keys below; all of these writes go through the same reflective
        // bundle patch.
        patchEquinoxSecurityMessages();

        // patch entries of the JFace resource bundle
        i18n(I18N.CONFIGURE_COLUMNS, "ConfigureColumnsDialog_Title"); //$NON-NLS-1$
        i18n(I18N.WIDTH_OF_SELECTED_COLUMN, "ConfigureColumnsDialog_WidthOfSelectedColumn"); //$NON-NLS-1$

        // Turns off the get-started display for later startups.
        StartupPerspective.setShowGetStarted(false);
    }

    /**
     * Shorthand that turns an I18N constant into its message text through value().
     */
    private static String i18n(I18N i) {
        return i.value();
    }

    /**
     * Overrides an entry of the JFace resource bundle by reflection.
     *
     * @param i   the new message
     * @param key the bundle key that shall be patched
     */
    private void i18n(I18N i, String key) {
        try {
            // Reads the private "lookup" map of the JFace resource bundle's concrete class and
            // puts the message under the key, adding it if absent or replacing the existing text.
            ResourceBundle bundle = JFaceResources.getBundle();
            Field field = ClassUtilities.getField(bundle.getClass(), "lookup"); //$NON-NLS-1$
            @SuppressWarnings("unchecked")
            Map<String, String> lookup = (Map<String, String>) field.get(bundle);
            lookup.put(key, i18n(i));
        } catch (Throwable t) {
            log.severeNoDialog(t);
        }
    }


    /**
     * Each key here goes through i18n(I18N, String), so it is written into the JFace bundle's
     * lookup map and getString on that bundle returns the I18N text for it afterwards.
     */
    private void patchEquinoxSecurityMessages() {
        i18n(I18N.PASSWORD, "tabPassword"); //$NON-NLS-1$

        i18n(I18N.CACHED_PASSWORDS, "passwordCacheGroup"); //$NON-NLS-1$
        i18n(I18N.CLEAR_PASSWORDS, "logoutButton"); //$NON-NLS-1$
        i18n(I18N.NOTE__PROVIDERS_USING_OS___,
            "passwordCacheNote"); //$NON-NLS-1$

        i18n(I18N.MASTER_PROVIDER_GROUP, "providerGroup"); //$NON-NLS-1$
        i18n(I18N.PROVIDERS_SUPPLY__MASTER__PASSWORDS___,
            "providerDescription"); //$NON-NLS-1$
        i18n(I18N._CHANGE_PASSWORD___, "changePasswordButton"); //$NON-NLS-1$
        i18n(I18N._RECOVER_PASSWORD___, "recoverPasswordButton"); //$NON-NLS-1$
        i18n(I18N.DETAILS_, "providerDetails"); //$NON-NLS-1$
        i18n(I18N.DESCRIPTION, "idColumn"); //$NON-NLS-1$
        i18n(I18N.PRIORITY, "priorityColumn"); //$NON-NLS-1$

        // The same change-password text is reused here for the wizard title as well as the button
        // key above.
        i18n(I18N._CHANGE_PASSWORD___, "changePasswordWizardTitle"); //$NON-NLS-1$
        i18n(I18N.AN_ERROR_OCCURED_WHILE_CREATING___,
            "wizardSwitchError"); //$NON-NLS-1$
        i18n(I18N.AN_ERROR_OCCURED_WHILE_DECRYPTING___,
            "wizardDecodeWarning"); //$NON-NLS-1$
        i18n(I18N.THE__MASTER__PASSWORD_HAS_BEEN_SUCCESSFULLY_CHANGED___,
            "passwordChangeDone"); //$NON-NLS-1$

        i18n(I18N.SECURE_STORAGE, "generalDialogTitle"); //$NON-NLS-1$

        i18n(I18N.CONTENTS, "tabContents"); //$NON-NLS-1$
        i18n(I18N.VALUES_ASSOCIATED_WITH___, "keysTable"); //$NON-NLS-1$
        i18n(I18N._SAVE, "saveButton"); //$NON-NLS-1$
        i18n(I18N.S_TORAGE_LOCATION_, "locationButton"); //$NON-NLS-1$
        i18n(I18N.UNABLE_TO_DECRYPT_THE_SPECIFIED_VALUE___,
            "failedDecrypt"); //$NON-NLS-1$

        i18n(I18N.THIS_ACTION_WILL_DELETE_SECURE_STORAGE___,
            "confirmDeleteMsg"); //$NON-NLS-1$
        i18n(I18N.SECURE_STORAGE_DELETED, "postDeleteMsg"); //$NON-NLS-1$


        // Keys of the advanced tab, including the storage page label, are patched last.
        i18n(I18N.ADVANCED, "tabAdvanced"); //$NON-NLS-1$
        i18n(I18N._SELECT_ENCRYPTION, "selectCipher"); //$NON-NLS-1$
        i18n(I18N.SEE___FOR_SETTINGS___,
            "CATPAGE_LABEL_STORAGE"); //$NON-NLS-1$


    }
}
