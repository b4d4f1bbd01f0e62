/*
 * A menu action that opens a new secondary 3D view, either with an existing camera or with a newly
 * created named camera. With a camera, the label is the camera's pretty name, and run applies that
 * camera's state to the new view's context and stores the view settings. With null, run first asks
 * for a new camera name, creates the camera with the default perspective state and bookmarks it in
 * the new view. All of the work goes through SafeRunner, so failures are logged.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.cityengine.Activator;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.I18N;
import org.corebounce.lib3d2.preferences.View3DCamerasPage;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.actions.ShowViewAction;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.ui.IWorkbenchWindow;

public class Show3DViewAction extends ShowViewAction
{
  static final Log log = Activator.getDefault().log;
  static String ID = IDUtilities.id(Show3DViewAction.class);

  static int instancesCounter = 0;

  C3DCameras.Camera camera;

  public Show3DViewAction(IWorkbenchWindow window, C3DCameras.Camera camera)
  {
    super(window, "com.talmetra.cityengine.views.view.cE3D", camera != null ? camera.getPrettyName()
        : I18N.NEW_CAMERA_.value(), true);
    this.camera = camera;
  }

  /**
   * @return <b>null</b> for the "Open new 3D view with camera…"
   *         action
   */
  public C3DCameras.Camera getCamera()
  {
    return camera;
  }

  @Override
  public void run()
  {
    /*
     * run safely, so that exceptions are logged instead of
     * bubbling to the UI
     */
    SafeRunner.run(new ISafeRunnable() {
      @Override
      public void handleException(Throwable exception)
      {
        log.severe("Could not open " + getLabel(), exception);
      }

      @Override
      public void run() throws Exception
      {
        C3DCameras.Camera newCamera = null;
        if (camera == null)
        {
          final String cameraName = View3DCamerasPage.getNewCameraName(
              CEModelProvider.getDefault().getCameras().getNames(), null,
              I18N.CAMERA_.value());
          // A null name ends run before any view is opened.
          if (cameraName == null)
          {
            return; // user canceled
          }
          newCamera = CEModelProvider.getDefault().getCameras().get(cameraName);
          newCamera.set(C3DCameras.Defaults.Perspective.getState());
        }

        // The cast assumes the opened view is a CE3DView; if it is not, the exception reaches
        // handleException and is logged.
        CE3DView view = (CE3DView)WorkbenchUtilities.openNewSecondaryView(getWindow(),
            getViewID());
        C3DContext context = view.getOnscreen().getC3DContext();
        if (camera != null)
        {
          context.applyCameraAndState(camera, camera.newCameraState(),
              Exec.SYNC);
          context.getPreferences().storeViewSettings(context);
        }
        else
        {
          context.setCamera(newCamera);
          // The new camera is also added as a bookmark under its own name, so it can be recalled
          // later.
          context.getPreferences().getBookmarks().addState(newCamera.getName(), newCamera);
        }
      }
    });
  }
}
