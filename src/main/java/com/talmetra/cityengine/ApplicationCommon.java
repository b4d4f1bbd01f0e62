/*
 * Starts and stops the desktop application on the Eclipse platform. start checks the CPU, heap
 * size and Java version, then settles the workspace location before any workbench exists. It then
 * sets up preferences, proxies, a background workspace refresh and auto-building, and returns null
 * on success rather than an exit code. The workspace comes from a path in the first argument, an
 * already set instance location, or a chooser dialog, and is guarded by a version file under
 * .metadata and by the location lock. The static workspace field holds a path chosen through
 * setWorkspace, which writeWorkspaceData and restartApplication read.
 */
package com.talmetra.cityengine;

import com.esri.prt.clients.ce.CEClient;
import com.esri.prt.clients.ce.WSResolveMap;
import com.esri.tutorials.CETourProject;
import com.talmetra.ceui.views.Navigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileSystemView;

import org.corebounce.editors.EditorUtilities;
import org.corebounce.inspectors.InspectorView;
import org.corebounce.io.NullOutputStream;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.net.PACSelector;
import org.corebounce.net.SelfConnectionSocksProxyFilter;
import org.corebounce.net.StandardProxySelector;
import org.corebounce.preview.PreviewFactory;
import org.corebounce.rcp.Log;
import org.corebounce.rcp.PluginUtilities;
import org.corebounce.rcp.Restart;
import org.corebounce.rcp.preferences.PluginPreferences;
import org.corebounce.threads.Exec;
import org.corebounce.threads.JobUtilities;
import org.corebounce.ui.ChooseWorkspaceData;
import org.corebounce.ui.ChooseWorkspaceDialog;
import org.corebounce.ui.ChooseWorkspaceResetter;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.preferences.PreferencesUtilities;
import org.corebounce.util.Ask;
import org.corebounce.util.CPUInfoX86;
import org.corebounce.util.ClassUtilities;
import org.corebounce.util.ICPUInfo;
import org.corebounce.util.SystemInfo;
import org.corebounce.util.Version;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;

@SuppressWarnings("restriction")
public class ApplicationCommon
{
  /**
   * Read when the class is first loaded, so the plugin's Activator default instance must already
   * exist by then.
   */
  private static final Log         LOG                  = Activator.getDefault().log;
  protected static final String    INITIAL_PERSPECTIVE  = DefaultPerspective.ID;
  /**
   * Marker kept in workspace until setWorkspace runs; writeWorkspaceData compares against it to
   * skip setting the location.
   */
  private static final String      NO_DEFAULT           = "@noDefault";
  private static final String      DEFAULT_WORKSPACE_NAME = "Default Workspace";
  private static final String      DEFAULT_PROJECT_NAME = CETourProject.getProjectName();
  // .metadata metadata.version support
  private static final String      METADATA_FOLDER      = ".metadata";
  /**
   * version.ini is a properties file holding the single pair org.eclipse.core.runtime=1;
   * checkValidWorkspace compares its value with WORKSPACE_VERSION_VALUE as integers.
   */
  private static final String      VERSION_FILENAME     = "version.ini";
  private static final String      WORKSPACE_VERSION_KEY   = "org.eclipse.core.runtime";
  private static final String      WORKSPACE_VERSION_VALUE = "1";
  /**
   * Flag in this plugin's preferences that is set once, so start writes the log view settings only
   * while the flag is still false.
   */
  private static final String      PB_LOG_ACTIVATED_SET = "org.eclipse.log.activateInited";
  /**
   * 256 * 1024 * 1024 = 268435456 bytes, compared with Runtime.maxMemory in checkMemsize.
   */
  private static final long        MIN_MEM_SIZE         = 256 * 1024 * 1024L;
  /**
   * Together these give the minimum Java version 1.7.0, checked token by token in
   * isCompatibleVersion.
   */
  private static final int         MIN_JVM_VERSION_MAJOR     = 1;
  private static final int         MIN_JVM_VERSION_MINOR     = 7;
  private static final int         MIN_JVM_VERSION_SERVICE   = 0;
  public static String             workspace            = NO_DEFAULT;
  /**
   * Starts empty so checkInstanceLocation can test args.length even when isWorkspaceOk runs
   * without start.
   */
  String[]                         args = ClassUtilities.EMPTY_StringA;

  public ApplicationCommon(Version.Type appType)
  {
    // Set in the constructor, so later checks such as isStandalone in start already see the type.
    Version.setType(appType);
  }

  public Object start(IApplicationContext context)
  {
    // A first argument that does not begin with '-' is later treated as a file path by
    // checkInstanceLocation.
    args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
    
    ICPUInfo cpuInfo = SystemInfo.getCPUInfo();
    // Only X86_64 can pass: there a missing SSE2 flag ends the process, and every other
    // architecture reaches the default branch, where alert calls System.exit(1).
    switch(Version.getArchitecture())
    {
    case X86_64:
      if(!((CPUInfoX86)cpuInfo).bSSE2) alert(I18N.CPU_NOT_SUPPORTED.value(), I18N.YOUR_CPU_INFO_GETVENDOR_INFO_GETTYPE_NDOES_NOT_SUPPORT_SSE2_WHICH_IS_REQUIRED_FOR_AppName_APP_NAME.value(cpuInfo.getVendor(), cpuInfo.getType(), "CityEngine"));
    break;
    default:
      alert(I18N.CPU_NOT_SUPPORTED.value(), I18N.YOUR_CPU_INFO_GETVENDOR_INFO_GETTYPE_NIS_NOT_SUPPORTED_BY_AppName_APP_NAME.value(cpuInfo.getVendor(), cpuInfo.getType(), "CityEngine"));
    }
    
    if(Version.isStandalone()) {
      // In standalone mode both console streams are discarded, so diagnostics only reach LOG.
      System.setErr(new PrintStream(new NullOutputStream()));
      System.setOut(new PrintStream(new NullOutputStream()));
      Restart.setupEclipseCommands(false, null);
    }
    
    InspectorView.excludePart("com.talmetra.ceui.navigator");
    InspectorView.excludePart(Navigator.class.getName());
    
    // In safe mode the persisted chooser state is reset before checkInstanceLocation reads it.
    if(Version.isSafeMode())
      ChooseWorkspaceResetter.reset();
    WorkbenchUtilities.setFallbackPerspectiveId(INITIAL_PERSPECTIVE);
    
    final Display display = Display.getDefault();
    try
    { 
      try
      {
        // Temporary on-top shell that parents the error dialogs of the checks; the finally
        // disposes it whether a check passes or fails.
        Shell shell = new Shell(display, SWT.ON_TOP);
        try
        {
          // Memory and Java checks run before the workspace check, so no workspace lock is taken
          // when they fail; each failure shows its own dialog and ends with EXIT_OK.
          if(!checkMemsize(shell)) return IApplication.EXIT_OK;
          if(!checkJavaRuntimeVersion(shell)) return IApplication.EXIT_OK;
          if(!checkInstanceLocation(true, shell)) return IApplication.EXIT_OK;
        }
        finally
        {
          shell.dispose();
        }
        
        // After a version change the restart is prepared with the static workspace path, which is
        // still NO_DEFAULT unless setWorkspace ran, and EXIT_RELAUNCH is returned.
        if(Version.isStandalone() && !Version.isSameVersionAsLastRun("CityEngine")) {
          LOG.info("New CityEngine version detected. Clearing caches and restarting.");
          restartApplication();
          return IApplication.EXIT_RELAUNCH;
        }
                
        LOG.info(com.talmetra.cityengine.version.Version.getFullVersionString() + ", using workspace:" + Platform.getLocation());
        
        initDefaultPreferences();

        PluginPreferences prefs = PluginPreferences.get(Activator.getDefault());

        // On the first run the log view is limited to 100 entries, shows every severity and all
        // sessions, and the log plugin's activate preference is turned off; the flag is set first.
        if(!prefs.getBoolean(PB_LOG_ACTIVATED_SET))
        {
          prefs.setValue(PB_LOG_ACTIVATED_SET, true);

          AbstractUIPlugin logPlugin = PluginUtilities.getUIPlugin(this, "org.eclipse.ui.internal.views.log.Activator");
          IDialogSettings section = logPlugin.getDialogSettings().addNewSection("org.eclipse.ui.internal.views.log.LogView");
          section.put("useLimit", true);
          section.put("limit", 100);
          section.put("info", true);
          section.put("ok", true);
          section.put("warning", true);
          section.put("error", true);
          section.put("allSessions", true);

          prefs = PluginPreferences.get(logPlugin);
          prefs.setValue("activate", false);
        }

        WorkbenchUtilities.setIDEDialogSettings();
        
        try
        {
          // Network selectors and the client are initialised before the refresh job is scheduled.
          SelfConnectionSocksProxyFilter.init();
          StandardProxySelector.init();
          PACSelector.init();
          CEClient.init();
          
          // The job refreshes the whole workspace synchronously inside its own thread, clears the
          // CGA error markers at every depth, enables the resources plugin's refresh.enabled
          // preference, then refreshes WSResolveMap; failures are logged as warnings and the job
          // still reports OK.
          JobUtilities.scheduleSystem(JobUtilities.Priority.LONG, null, new Job("Refreshing Workspace...") {
            @Override
            protected IStatus run(IProgressMonitor monitor)
            {
              try
              {
                WorkspaceResources.refresh(WorkspaceResources.getWorkspaceRoot(), Exec.SYNC);
                WorkspaceResources.getWorkspaceRoot().deleteMarkers("com.talmetra.lang.cga.error", true, IResource.DEPTH_INFINITE);
                
                PreferencesUtilities.getStorePreferences(ResourcesPlugin.getPlugin().getBundle().getSymbolicName()).putBoolean("refresh.enabled", true);
                
                WSResolveMap.refresh();
              }
              catch(Throwable e)
              {
                LOG.warning(e);
              }
              return Status.OK_STATUS;
            }
          });
          
          PreviewFactory.getDefault().cleanupWorkspace();
          
          IWorkspace ws = ResourcesPlugin.getWorkspace();
          IWorkspaceDescription description = ws.getDescription();
          try
          {
            // setDescription is called only when auto-building is off; a failure is logged without
            // a dialog and startup continues.
            if(!description.isAutoBuilding()) {
              description.setAutoBuilding(true);
              ws.setDescription(description);
            }
          }
          catch (Throwable e)
          {
            LOG.severeNoDialog(e);
          }
        }
        catch(Throwable t) {}

        // When the prtInitErr system property is set, its text is shown as a fatal error, yet
        // startup still returns null.
        String errorMsg = System.getProperty("prtInitErr");
        if(errorMsg!=null) MessageDialog.openError(WorkbenchUtilities.getActiveShell(true), I18N.FATAL_ERROR.value(), errorMsg);

        // null is the success result, as opposed to the EXIT_OK and EXIT_RELAUNCH codes returned
        // above.
        return null;
      }
      catch(Exception e)
      {
        LOG.severeNoDialog(e);
        return IApplication.EXIT_OK;
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
      return IApplication.EXIT_OK;
    }
  }
  
  public void stop()
  {
    // Nothing is closed when no workbench was created or it no longer runs.
    final IWorkbench workbench = PlatformUI.isWorkbenchRunning() ? PlatformUI.getWorkbench() : null;
    // Nothing to close if no workbench was created or it no longer runs.
    if(workbench == null) return;
    final Display display = workbench.getDisplay();
    // syncExec runs the close on the UI thread and waits; the disposed check skips the close when
    // the display has already shut down.
    display.syncExec(new Runnable() {
      public void run()
      {
        if(!display.isDisposed()) workbench.close();
      }
    });
  }
  
  /**
   * Returns null after logging, so initDefaultPreferences skips the IDE default instead of
   * failing.
   */
  private static IPreferenceStore getIDEPreferencesStore()
  {
    try
    {
      return WorkbenchUtilities.getIDEWorkbenchPlugin().getPreferenceStore();
    }
    catch(Exception e)
    {
      LOG.severe("Could not get application preferences.", e);
    }
    return null;
  }
  
  private static void initDefaultPreferences()
  {
    IPreferenceStore prefStore = getIDEPreferencesStore();
    if(prefStore!=null) prefStore.setDefault("resourceFilters", ".*");
    // RUN_IN_BACKGROUND is set both as default and as current value, so a user's earlier choice is
    // overwritten on every start.
    prefStore = WorkbenchUtilities.getWorkbenchPlugin().getPreferenceStore();
    if(prefStore!=null) {
      String idRunInBackground = "RUN_IN_BACKGROUND";
      prefStore.setDefault(idRunInBackground, true);
      prefStore.setValue(idRunInBackground, true); 
    }
  }
    
  private static boolean checkMemsize(Shell shell)
  {
    // Example: with -Xmx128m maxMemory is about 128 MiB, below 256 MiB, so the error dialog opens
    // and false is returned.
    if(Runtime.getRuntime().maxMemory() < MIN_MEM_SIZE)
    {
      MessageDialog.openError(shell, I18N.MEMORY_CHECK.value(), I18N.MAXIMUM_HEAP_SIZE_TOO_LOW_NMINIMAL_SIZE_MIN_MEM_SIZE_1024_1024_MB_NRECOMMENDED_SIZE_MIN_MEM_SIZE_2_1024_1024_MB_NCURRENT_SIZE_Runtime_getRuntime_maxMemory_1024_1024_MB_N_NCONFIGURE_WIHT_XMX_SIZE_M_ON_THE_COMMAND_LINE_OR_IN_AppName_APP_NAME_INI.value(MIN_MEM_SIZE, 1024, 1024, MIN_MEM_SIZE, 2, 1024, 1024, Runtime.getRuntime().maxMemory(), 1024, 1024, "CityEngine"));
      return false;
    }
    return true;
  }
  
  private static boolean checkJavaRuntimeVersion(Shell shell)
  {
    try
    {
      // true for a compatible version; otherwise shows the required and current version and
      // returns false, while a SecurityException or NumberFormatException lets startup continue.
      if(isCompatibleVersion(System.getProperty("java.version"))) return true;
      String reqVersion = Integer.toString(MIN_JVM_VERSION_MAJOR)+'.'+MIN_JVM_VERSION_MINOR+'.'+MIN_JVM_VERSION_SERVICE;
      MessageDialog.openError(shell, I18N.JVM_CHECK.value(), I18N.INCOMPATIBLE_JVM_NREQUIRED_VERSION_reqVersion_CURRENT_System_getProperty_JAVA_VERSION.value(reqVersion, System.getProperty("java.version")));
      return false;
    }
    catch(SecurityException e) {}
    catch(NumberFormatException e) {}
    return true;
  }
  
  private static boolean isCompatibleVersion(String version)
  {
    if(version == null) return false;
    // Tokens are split on space, dot and underscore. Examples: "1.8.0_291" passes because 8 > 7,
    // "1.6.0_45" fails because 6 < 7, "11.0.2" passes because 11 > 1, and "1.7.0-ea" passes
    // because "0-ea" throws NumberFormatException, which falls through to true; a missing token
    // also counts as compatible.
    StringTokenizer tokenizer = new StringTokenizer(version, " ._");
    try {
      if(!tokenizer.hasMoreTokens()) return true;
      int major = Integer.parseInt(tokenizer.nextToken());
      if(major != MIN_JVM_VERSION_MAJOR) {
        if(major > MIN_JVM_VERSION_MAJOR) return true;
        return false;
      }

      if(!tokenizer.hasMoreTokens()) return true;
      int minor = Integer.parseInt(tokenizer.nextToken());
      if(minor != MIN_JVM_VERSION_MINOR) {
        if(minor > MIN_JVM_VERSION_MINOR) return true;
        return false;
      }
      
      if(!tokenizer.hasMoreTokens()) return true;
      int service = Integer.parseInt(tokenizer.nextToken());
      if(service < MIN_JVM_VERSION_SERVICE) return false;
      return true;
    }
    catch(SecurityException e) {}
    catch(NumberFormatException e) {}
    return true;
  }
  
  /**
   * Non-interactive unless in safe mode, with no shell, so no dialogs open and no lock is taken.
   */
  public boolean isWorkspaceOk()
  {
    return checkInstanceLocation(Version.isSafeMode(), null);
  }
  
  /**
   * Returns true when a workspace location is settled. Steps in order: an existing path in the
   * first argument, an already set location, then the chooser loop.
   */
  private boolean checkInstanceLocation(boolean interactive, Shell shell)
  {
    Location loc = Platform.getInstanceLocation();
    if(loc == null)
    {
      if(interactive) MessageDialog.openError(shell, I18N.WORKSPACE_REQUIRED.value(), I18N.CANNOT_RUN_WITHOUT_WORKSPACE.value());
      return false;
    }
          
    // Example: args[0] = /ws/proj/rules/a.cga is not a directory, so findWorkspace tries
    // /ws/proj/rules, /ws/proj, then /ws, where .metadata exists; the location is set to /ws
    // without locking.
    if(args.length>0 && args[0].length()>0 && args[0].charAt(0)!='-')
    {
      File selProject = new File(args[0]);
      if(selProject.exists())
      {
        File workspaceFile = findWorkspace(selProject);
        try
        {
          loc.set(new URL("file", null, workspaceFile.getAbsolutePath()), false);
          // Deferred until the window is configured, because opening editors needs an active page;
          // each argument that maps to workspace files is opened, and failures per file are
          // ignored.
          ApplicationWorkbenchWindowAdvisor.postConfigure(new GuardedRunnable()
          {
            @Override
            public void runGuarded()
            {
              for(String arg : args)
                for(IFile file : WorkspaceResources.toIFile(new File(arg)))
                  try
                  {
                    EditorUtilities.openEditor(WorkbenchUtilities.getActivePage(), file, true);
                  }
                  catch(Throwable e) {}
            }
          });
        }
        catch(Throwable e) {}
      }
    }
    
    if(loc.isSet())
    {
      // An already set location must pass the version check; only interactive runs outside safe
      // mode also take the lock and write the version file.
      if(!checkValidWorkspace(interactive, shell, loc.getURL())) return false;
      if(interactive && !Version.isSafeMode())
      {
        try
        {
          if(!loc.lock())
          {
            MessageDialog.openError(shell, I18N.WORKSPACE_LOCK.value(), I18N.WORKSPACE_IN_USE_NCANNOT_OBTAIN_LOCK_FOR_WORKSPACE.value());
            return false;
          }
          writeWorkspaceVersion();
          return true;
        }
        catch(IOException e)
        {
          LOG.severe("Could not obtain lock for workspace location", e);
          if(interactive)
          {
            MessageDialog.openError(shell, I18N.WORKSPACE_INTERNAL_ERROR.value(), e.getMessage());
            // After a lock failure the recent workspaces list is reduced to a folder under the
            // user's home and the chooser is forced to show on the next start.
            ChooseWorkspaceData data = new ChooseWorkspaceData(NO_DEFAULT);
            String[] recentWorkspaces = data.getRecentWorkspaces();
            for(int i = 0; i < recentWorkspaces.length; i++)
              recentWorkspaces[i] = null;
            recentWorkspaces[0] = System.getProperty("user.home") + File.separator + "CityEngine";
            data.setShowDialogValue(true);
            data.writePersistedData();
            return false;
          }
          return false;
        }
      }
      return true;
    }
    
    // For an unset location the chooser data is seeded with the default workspace path.
    File defaultWorkspaceDirectory = new File(getDefaultWorkspace());
    ChooseWorkspaceData launchData = new ChooseWorkspaceData(defaultWorkspaceDirectory.getAbsolutePath());
    // Without a dialog there is nothing to choose from unless at least one recent workspace is
    // recorded.
    if(!interactive)
    {
      boolean last = false;
      for(String path : launchData.getRecentWorkspaces())
        if(path != null) last = true;
      if(!last) return false;
    }
    boolean force = false;
    // A null URL from the prompt ends the process. After the first round force is true so the
    // dialog always reappears; interactively, a failed lock or an exception shows an error and
    // loops, while a non-interactive run sets the location without locking.
    while(true)
    {
      URL workspaceUrl;
      if(((workspaceUrl=promptForWorkspace(interactive, shell, launchData, force))==null)) System.exit(1);
      force = true;
      try
      {
        if(!interactive)
        {
          loc.set(workspaceUrl, false);
          launchData.writePersistedData();
          return true;
        }

        if(loc.set(workspaceUrl, true))
        {
          launchData.writePersistedData();
          writeWorkspaceVersion();
          return true;
        }
      }
      catch(Exception e)
      {
        if(interactive)
        {
          MessageDialog.openError(shell, I18N.SET_WORKSPACE.value(), I18N.WORKSPACE_CANNOT_BE_SET_e_getMessage.value(e.getMessage()));
          continue;
        }
        return false;
      }
      if(!interactive) return false;
      MessageDialog.openError(shell, I18N.SET_WORKSPACE.value(), I18N.WORKSPACE_IS_IN_USE.value());
    }
  }
  
  /**
   * Climbs from a file or directory to the nearest directory holding a .metadata folder; returns
   * null after passing the filesystem root without finding one.
   */
  private File findWorkspace(File selProject)
  {
    if(selProject == null) return null;
    if(!selProject.isDirectory()) return findWorkspace(selProject.getParentFile());
    File metaData = new File(selProject, METADATA_FOLDER);
    if(metaData.exists() && metaData.isDirectory()) return metaData.getParentFile();
    return findWorkspace(selProject.getParentFile());
  }

  /**
   * Interactive runs read the dialog's selection and non-interactive runs read the stored
   * candidate. A null path returns null, and the loop repeats while an interactive URL fails
   * checkValidWorkspace, which includes a null URL after an empty or malformed path.
   */
  private static URL promptForWorkspace(boolean interactive, Shell shell, ChooseWorkspaceData launchData, boolean force)
  {
    URL workspaceUrl = null;
    do
    {
      if(interactive) {
        ChooseWorkspaceDialog dialog = new ChooseWorkspaceDialog(shell, launchData, false, true, "CityEngine");
        dialog.prompt(force);
      }

      String instancePath = interactive ? launchData.getSelection() : launchData.getCandidate();
      if(instancePath == null) return null;
      force = true;
      if(instancePath.length() <= 0)
      {
        if(!interactive) return null;
        MessageDialog.openError(shell, I18N.WORKSPACE_CHOOSER.value(), I18N.THIS_IS_AN_EMPTY_WORKSPACE.value());
      }
      else
      {
        File workspaceLocation = new File(instancePath);
        // mkdir creates only the last directory level, so a path with a missing parent stays
        // uncreated.
        if(!workspaceLocation.exists()) workspaceLocation.mkdir();
        String text = "?";
        try
        {
          // Backslashes become '/' so a Windows path forms a valid file URL path.
          text = workspaceLocation.getAbsolutePath().replace(File.separatorChar, '/');
          workspaceUrl = new URL("file", null, text);
        }
        catch(MalformedURLException e)
        {
          if(!interactive) return null;
          MessageDialog.openError(shell, I18N.WORKSPACE_CHOOSER.value(), I18N.INVALID_WORKSPACE.value() + text);
        }
      }
    }
    while(interactive && !checkValidWorkspace(true, shell, workspaceUrl));
    return workspaceUrl;
  }
  
  /**
   * A missing version file or key is accepted, as is an equal value. Example: a stored value of 2
   * against the required 1 opens an OK/Cancel warning whose OK accepts; non-interactive runs
   * reject it.
   */
  private static boolean checkValidWorkspace(boolean interactive, Shell shell, URL url)
  {
    if(url == null) return false;
    String version = readWorkspaceVersion(url);
    if(version == null) return true;
    int required = Integer.parseInt(WORKSPACE_VERSION_VALUE);
    int parsed = Integer.parseInt(version);
    if(parsed == required) return true;
    if(interactive)
    {
      String caption = I18N.WORKSPACE_CHOOSER.value();
      String message = I18N.WORKSPACE_VERSIONS_DO_NOT_MATCH_url_getFile.value(url.getFile());
      MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.OK | SWT.CANCEL | SWT.APPLICATION_MODAL);
      messageBox.setText(caption);
      messageBox.setMessage(message);
      return (messageBox.open() == SWT.OK);
    }
    return false;
  }

  private static String readWorkspaceVersion(URL url)
  {
    // create is false, so null is returned unless .metadata and version.ini both exist already.
    File versionFile = getVersionFile(url, false);
    if(versionFile == null || !versionFile.exists()) return null;
    try
    {
      Properties props = new Properties();
      FileInputStream is = new FileInputStream(versionFile);
      try { props.load(is); }
      finally { is.close(); }
      return props.getProperty(WORKSPACE_VERSION_KEY);
    }
    catch(IOException e)
    {
      LOG.severe("Could not read version file", e);
      return null;
    }
  }

  private static void writeWorkspaceVersion()
  {
    Location instanceLocation = Platform.getInstanceLocation();
    // A missing or read-only location skips the write, since the file could not be created.
    if(instanceLocation == null || instanceLocation.isReadOnly()) return;
    File versionFile = getVersionFile(instanceLocation.getURL(), true);
    if(versionFile == null) return;

    OutputStream output = null;
    try
    {
      // The whole file is replaced by one line without a line ending, which Properties.load reads
      // back as the same single key.
      String versionValue = WORKSPACE_VERSION_KEY + '=' + WORKSPACE_VERSION_VALUE;
      output = new FileOutputStream(versionFile);
      output.write(versionValue.getBytes(StandardCharsets.UTF_8));
    }
    catch(IOException e)
    {
        LOG.severe("Could not write version file", e);
    }
    finally
    {
      try { if(output != null) output.close(); }
      catch(IOException e) {}
    }
  }
  
  private static File getVersionFile(URL workspaceUrl, boolean create)
  {
    if(workspaceUrl == null) return null;
    try
    {
      // Uses the URL path directly as a directory and creates only one level of .metadata; with
      // create false nothing is made on disk.
      File metaDir = new File(workspaceUrl.getPath(), METADATA_FOLDER);
      if(!metaDir.exists() && (!create || !metaDir.mkdir())) return null;
      File versionFile = new File(metaDir, VERSION_FILENAME);
      if(versionFile.exists() || (create && versionFile.createNewFile())) return versionFile;
    }
    catch(IOException e) { }
    return null;
  }
  
  public static void restartApplication()
  {
    Restart.prepareForRestart(true, workspace);
  }
  
  /**
   * Example on a non-Windows system whose default directory is /home/u: when /home/u/Documents
   * exists the result is /home/u/Documents/CityEngine/Default Workspace, otherwise the Documents
   * part is removed again.
   */
  public static String getDefaultWorkspace()
  {
    StringBuilder builder = new StringBuilder(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
    if(Version.getOS() != Version.OS.WINDOWS) {
      int sidx = builder.length();
      builder.append(File.separator).append("Documents");
      if(!new File(builder.toString()).exists())
        builder.delete(sidx, builder.length());
    }
    builder.append(File.separator).append("CityEngine");
    builder.append(File.separator).append(DEFAULT_WORKSPACE_NAME);
    return builder.toString();
  }
  
  public static void setWorkspace(final File selection)
  {
    _setWorkspace(selection);
  }
  
  /**
   * Only the absolute path is stored; whether it exists is not checked here.
   */
  private static void _setWorkspace(File selection)
  {
    workspace = selection.getAbsolutePath();
  }
  
  public static void writeWorkspaceData()
  {
    try
    {
      Location instanceLocation = Platform.getInstanceLocation();
      // The location is set only when it is still unset and a workspace was chosen through
      // setWorkspace; the choice is also recorded as the chooser's selection, and any failure is
      // logged without a dialog.
      if(!instanceLocation.isSet() && !NO_DEFAULT.equals(workspace)) {
        instanceLocation.set(new URL("file", null, workspace), false);
        ChooseWorkspaceData launchData = new ChooseWorkspaceData(workspace);
        launchData.workspaceSelected(workspace);
        launchData.writePersistedData();
      }
    }
    catch(Throwable e)
    {
      LOG.severeNoDialog(e);
    }
  }
  
  public static boolean hasDefaultProject(File selection)
  {
    // True when an entry named after the tutorial project exists directly inside the selection.
    File projectFile = new File(selection.getAbsolutePath(), DEFAULT_PROJECT_NAME);
    return projectFile.exists();
  }
  
  public static void createDefaultProject(File selection)
  {
    try
    {
      // The selection argument is not used; install failures are logged at info level and do not
      // stop the caller.
      CETourProject.install();
    }
    catch (InvocationTargetException | IOException | InterruptedException e)
    {
      LOG.info("Cannot install Tutorial Project", e);
    }
  }
  
  private static void alert(String title, String message)
  {
    // The dialog offers only an exit button, and the process ends with status 1 whatever the user
    // does.
    new Ask(title, message, new String[] { I18N.EXIT.value() }).open();
    System.exit(1);
  }

}
