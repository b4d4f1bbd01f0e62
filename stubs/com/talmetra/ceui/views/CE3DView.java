/* Stand-in for the 3D viewport (com.talmetra.ceui, another part of the product): a view that names its camera and variant; no 3D is drawn. */
package com.talmetra.ceui.views;

import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;

import java.util.Arrays;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.state.C3DCameras;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.part.ViewPart;

/** The 3D view "com.talmetra.cityengine.views.view.cE3D"; its secondary ids are numbers. */
public class CE3DView extends ViewPart {

	/** The view's drawing surface: it keeps the camera the view looks through. */
	public class Onscreen {
		private final C3DContext context = new C3DContext(CEModelProvider.getDefault(), CE3DView.this::update);
		private String cameraName = C3DCameras.Defaults.Perspective.name();
		private boolean cameraPerspective;

		public C3DContext getC3DContext() {
			return context;
		}

		/** True while the view looks through a named camera of the scene. */
		public boolean getCameraPerspective() {
			return cameraPerspective || context.getCamera() != null;
		}

		public String getCameraName() {
			return context.getCamera() != null ? context.getCamera().getName() : cameraName;
		}

		public boolean isFocusControl() {
			return label != null && !label.isDisposed() && label.isFocusControl();
		}

		/** Navigation targets the view with the focus. */
		public void setTargetNav() {
			navigationTarget = CE3DView.this;
		}

		/** Tool input targets the view with the focus. */
		public void setTargetTD() {
			toolTarget = CE3DView.this;
		}
	}

	/** Framing the selection moves no camera here: nothing is drawn. */
	public class FrameActions {
		public void frameSelection() {
			framed++;
		}
	}

	private static CE3DView navigationTarget;
	private static CE3DView toolTarget;

	private final Onscreen onscreen = new Onscreen();
	private final FrameActions frameActions = new FrameActions();
	private CEVariant selectedVariant;
	private int framed;
	private Label label;

	public Onscreen getOnscreen() {
		return onscreen;
	}

	public FrameActions getFrameActions() {
		return frameActions;
	}

	/** Resets the view to where its camera started. */
	public void resetView() {
		C3DCameras.Camera camera = onscreen.context.getCamera();
		if (camera != null) {
			onscreen.context.setCamera(camera);
		} else {
			resetView(C3DCameras.Defaults.valueOf(onscreen.cameraName));
		}
	}

	/** Looks through the scene's camera of that name. */
	public void resetView(String cameraName) {
		onscreen.context.setCamera(CEModelProvider.getDefault().getCameras().get(cameraName));
		onscreen.cameraPerspective = true;
	}

	public void resetView(C3DCameras.Defaults camera) {
		onscreen.cameraName = camera.name();
		onscreen.cameraPerspective = false;
		onscreen.context.setState(camera.getState());
	}

	/** Null shows the scene's active variant. */
	public void setSelectedVariant(CEVariant variant) {
		selectedVariant = variant;
		update();
	}

	public CEVariant getSelectedVariant() {
		return selectedVariant;
	}

	@Override
	public void createPartControl(Composite parent) {
		label = new Label(parent, SWT.CENTER);
		update();
	}

	private void update() {
		if (label != null && !label.isDisposed()) {
			label.setText("Camera: " + onscreen.getCameraName() + "  " + Arrays.toString(onscreen.context.getState().position)
					+ (selectedVariant != null ? "\nVariant: " + selectedVariant : ""));
		}
	}

	@Override
	public void setFocus() {
		label.setFocus();
	}
}
