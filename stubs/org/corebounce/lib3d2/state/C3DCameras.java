/* Stand-in for the maker's 3D library (org.corebounce.lib3d2): named cameras and their states; nothing is drawn. */
package org.corebounce.lib3d2.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The cameras of a scene by name, in the order they were added. */
public class C3DCameras {

	/** Where a camera stands and where it looks. */
	public static final class State {
		public final double[] position;
		public final double[] rotation;

		public State(double[] position, double[] rotation) {
			this.position = position.clone();
			this.rotation = rotation.clone();
		}
	}

	/** The fixed cameras every view can be reset to. */
	public enum Defaults {
		Top(new State(new double[] { 0, 1000, 0 }, new double[] { -90, 0, 0 })),
		Side(new State(new double[] { 1000, 0, 0 }, new double[] { 0, 90, 0 })),
		Front(new State(new double[] { 0, 0, 1000 }, new double[] { 0, 0, 0 })),
		Perspective(new State(new double[] { 600, 600, 600 }, new double[] { -35, 45, 0 }));

		private final State state;

		Defaults(State state) {
			this.state = state;
		}

		public State getState() {
			return state;
		}
	}

	public static class Camera {
		private final String name;
		private State state = Defaults.Perspective.getState();

		public Camera(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		/** The name as menus show it. */
		public String getPrettyName() {
			return name.replace('_', ' ');
		}

		public void set(State state) {
			this.state = state;
		}

		/** A copy of the camera's state that a view can change on its own. */
		public State newCameraState() {
			return new State(state.position, state.rotation);
		}
	}

	private final Map<String, Camera> cameras = new LinkedHashMap<>();

	public Collection<Camera> getAll() {
		return new ArrayList<>(cameras.values());
	}

	public List<String> getNames() {
		return new ArrayList<>(cameras.keySet());
	}

	/** The camera of that name; a new one is added for a name not used yet. */
	public Camera get(String name) {
		return cameras.computeIfAbsent(name, Camera::new);
	}

	/** Keeps the camera's state under the name, as a bookmark. */
	public void addState(String name, Camera camera) {
		get(name).set(camera.newCameraState());
	}
}
