/* Stand-in for the scene model (com.talmetra.cemodel, another part of the product): the scene that is open. */
package com.talmetra.cemodel;

import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameras;
import org.eclipse.core.runtime.ListenerList;

/** Holds the scene of the current scene editor and tells listeners when it changes. */
public class CEModelProvider implements IC3DPreferencesCallback {

	private static final CEModelProvider DEFAULT = new CEModelProvider();

	private final ListenerList<Runnable> listeners = new ListenerList<>();
	private CEModel currentModel;
	private final C3DCameras noCameras = new C3DCameras();

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	/** Null while no scene is open. */
	public CEModel getCurrentModel() {
		return currentModel;
	}

	public void setCurrentModel(CEModel model) {
		currentModel = model;
		listeners.forEach(Runnable::run);
	}

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	public void removeListener(Runnable listener) {
		listeners.remove(listener);
	}

	/** The cameras of the current scene; none while no scene is open. */
	@Override
	public C3DCameras getCameras() {
		return currentModel != null ? currentModel.getCameras() : noCameras;
	}
}
