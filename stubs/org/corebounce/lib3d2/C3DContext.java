/* Stand-in for the maker's 3D library (org.corebounce.lib3d2): a 3D view's camera; nothing is drawn. */
package org.corebounce.lib3d2;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.threads.Exec;

public class C3DContext {

	/** The settings a view keeps: its camera bookmarks are the scene's cameras. */
	public final class Preferences {
		public C3DCameras getBookmarks() {
			return callback.getCameras();
		}

		/** Keeps the context's camera state in the camera of its name. */
		public void storeViewSettings(C3DContext context) {
			if (context.camera != null) {
				getBookmarks().get(context.camera.getName()).set(context.state);
			}
		}
	}

	private final IC3DPreferencesCallback callback;
	private final Runnable changed;
	private C3DCameras.Camera camera;
	private C3DCameras.State state = C3DCameras.Defaults.Perspective.getState();

	/** changed: told after each change of camera or state. */
	public C3DContext(IC3DPreferencesCallback callback, Runnable changed) {
		this.callback = callback;
		this.changed = changed;
	}

	/** Nothing is drawn, so the state is taken at once whichever way it is scheduled. */
	public void applyCameraAndState(C3DCameras.Camera camera, C3DCameras.State state, Exec exec) {
		this.camera = camera;
		this.state = state;
		changed.run();
	}

	public void setCamera(C3DCameras.Camera camera) {
		applyCameraAndState(camera, camera.newCameraState(), Exec.SYNC);
	}

	/** Leaves any named camera for a fixed state. */
	public void setState(C3DCameras.State state) {
		applyCameraAndState(null, state, Exec.SYNC);
	}

	public C3DCameras.Camera getCamera() {
		return camera;
	}

	public C3DCameras.State getState() {
		return state;
	}

	public Preferences getPreferences() {
		return new Preferences();
	}
}
