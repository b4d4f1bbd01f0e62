/*
 * Base for perspective factories: it builds tab folders of views into a page layout and, after the
 * workbench window is configured, resets 3D views, toolbar, status line, framing and per-view
 * variants. Subclasses chain configure calls, first on the page layout and then on the returned
 * TabFolders, each placed relative to an earlier folder. runPostConfigure queues the reset steps
 * in a fixed order: navigator previews off, cameras reset, toolbar set, status line hidden,
 * framing and focus fixed, then variants assigned or cleared.
 */
package com.talmetra.cityengine;

import com.talmetra.cemodel.CEModel;
import com.talmetra.cemodel.CEModelProvider;
import com.talmetra.cemodel.CEVariant;
import com.talmetra.cemodel.CEVariants;
import com.talmetra.ceui.commands.StatusLineVisibilityRefresher;
import com.talmetra.ceui.commands.ToggleCoolbarHandler;
import com.talmetra.ceui.views.CE3DView;
import com.talmetra.ceui.views.Navigator;

import java.util.List;

import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.ui.GuardedRunnable;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.e4.ui.model.application.ui.MUIElement;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.internal.e4.compatibility.ModeledPageLayout;

public abstract class Perspective implements IPerspectiveFactory {
	private static final int DEF_MANAGERS_WIDTH = 350;
	protected static final float DEF_SCENE_EDITOR_RATIO_V = 0.33f;
	
	private static final String GETSTARTED_VIEW_ID  = "com.talmetra.cityengine.welcomewizard.view.getStarted";
	private static final String WELCOME_VIEW_ID     = "com.talmetra.cityengine.welcomewizard.welcomeView";
	
	/**
	 * Per-instance counter appended to folder ids, so each folder made by one factory instance
	 * gets its own suffix, such as .0, .1 and .2.
	 */
	private int count = 0;
	
	protected static final void configureEditorArea(IPageLayout layout) {
		layout.setEditorAreaVisible(true);		
	}
	
	protected final TabFolder configure(IPageLayout layout, int relationship, float ratio, String refId, String... viewIds){
		// The post-increment gives the first folder the suffix .0, and the id is built from the
		// concrete subclass.
		String folderId = IDUtilities.id(getClass(), "." + count++);
		IFolderLayout folder = layout.createFolder(folderId, relationship, ratio, refId);
		for (String viewId : viewIds) {
			folder.addView(viewId);
		}
		// The returned handle keeps the folder id so that later folders can use it as their
		// reference.
		return new TabFolder(folderId, folder, layout);
	}
	
	protected static final void setNavigatorPreview(boolean previewAllScenes) {
		for (Navigator view : WorkbenchUtilities.getViews(Navigator.class, true)) {
			view.showPreview(previewAllScenes);
		}
	}

	protected static final void setMainToolbar(boolean visible) {
		ToggleCoolbarHandler.setVisible(WorkbenchUtilities.getActiveWorkbenchWindow(), visible);
	}
	
	protected static final float getInspectorWidth() {
		return DEF_MANAGERS_WIDTH;
	}
	
	protected static final float getManagersWidth() {
		return DEF_MANAGERS_WIDTH;
	}

	/**
	 * Views are matched by numeric secondary id: ids below currentCamCnt get a perspective reset,
	 * and higher ids are shifted down and given Top, Side and Front in turn while defaultsCnt
	 * allows, else Perspective. Example: currentCamCnt 1 and defaultsCnt 2 give id 0 perspective,
	 * id 1 Top, id 2 Side and id 3 Perspective.
	 */
	protected static final void resetCE3DViews(final int currentCamCnt, boolean resetCamPerspectivePos, int defaultsCnt) {
		String currCamPerspName = null;
		// The first pass remembers the camera of a view in camera-perspective mode; if several
		// are, the last one visited wins, and that camera is applied to every low-index view.
		if (resetCamPerspectivePos) {
			for (CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, true)) {
				if (GuardedRunnable.isOkToRun(view) && view.getOnscreen().getCameraPerspective()) {
					currCamPerspName = view.getOnscreen().getCameraName();
				}
			}
		}
		for (CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, true)) {
			if (!GuardedRunnable.isOkToRun(view)) continue;
			// Secondary ids must be numeric strings, or parseInt throws.
			int idIdx = Integer.parseInt(view.getViewSite().getSecondaryId());
			if (idIdx < currentCamCnt) {
				if (resetCamPerspectivePos) {
					if (currCamPerspName != null) {
						view.resetView(currCamPerspName);
					} else {
						view.resetView(C3DCameras.Defaults.Perspective);
					}
				} else {
					view.resetView();
				}
			} else {
				idIdx -= currentCamCnt;
				if (idIdx == 0 && defaultsCnt >= 1) {
					view.resetView(C3DCameras.Defaults.Top);
				} else if (idIdx == 1 && defaultsCnt >= 2) {
					view.resetView(C3DCameras.Defaults.Side);
				} else if ((idIdx == 2 && defaultsCnt >= 3)) {
					view.resetView(C3DCameras.Defaults.Front);
				} else {
					view.resetView(C3DCameras.Defaults.Perspective);
				}
			}
		}
	}
	
	/**
	 * Frames the selection in each 3D view that is not in camera-perspective mode, then sets the
	 * navigation and TD targets on the view holding keyboard focus; if several report focus, the
	 * last one found wins.
	 */
	protected static final void frameViewsAndFixFocus() {
		CE3DView currentFramed = null;
		for (CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, false)) {
			if (!view.getOnscreen().getCameraPerspective()) {
				view.getFrameActions().frameSelection();
			}
			if (view.getOnscreen().isFocusControl()) {
				currentFramed = view;
			}
		}
		if (currentFramed != null) {
			currentFramed.getOnscreen().setTargetNav();
			currentFramed.getOnscreen().setTargetTD();
		}
	}

	protected static final void resetVisibleVariant(){
		for (CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, false)) {
			if (GuardedRunnable.isOkToRun(view)) {
				view.setSelectedVariant(null);
			}
		}
	}

	/**
	 * When the current model has variants, a default active variant is first replaced by the first
	 * variant. View 0 then shows no specific variant, and view n shows the variant n places after
	 * the active one, wrapping round. Example: with 3 variants and active index 1, view 1 gets
	 * index 2, view 2 gets index 0 and view 3 gets index 1.
	 */
	protected static final void setVisibleVariants() {
		CEModel currModel = CEModelProvider.getDefault().getCurrentModel();
		if (currModel != null) {
			CEVariants variants = currModel.getVariants();
			List<CEVariant> allVariants = variants.getVariants();
			int cnt = allVariants.size();
			if (cnt > 0) {
				if (variants.getActiveVariant() == CEVariants.DEFAULT_VARIANT) {
					variants.setActiveVariant(allVariants.get(0));
				}
				int idx = allVariants.indexOf(variants.getActiveVariant());
				for (CE3DView view : WorkbenchUtilities.getViews(CE3DView.class, true)) {
					if (!GuardedRunnable.isOkToRun(view)) continue;
					int idIdx = Integer.parseInt(view.getViewSite().getSecondaryId());
					if (idIdx == 0 || allVariants.size() == 0) {
						view.setSelectedVariant(null);
					} else {
						view.setSelectedVariant(allVariants.get((idx + idIdx) % allVariants.size()));
					}
				}
			}
		}
	}
	
	/**
	 * The arguments are captured for the deferred run; scenePreviews chooses between spreading
	 * variants across views and clearing them.
	 */
	public static void runPostConfigure(final int currentCamCnt, final boolean resetCamPerspectivePos, final int defaultsCnt, final boolean mainToolbar, final boolean scenePreviews) {
		ApplicationWorkbenchWindowAdvisor.postConfigure(new GuardedRunnable() {
			@Override
			public void runGuarded() {
				setNavigatorPreview(false);
				resetCE3DViews(currentCamCnt, resetCamPerspectivePos, defaultsCnt);
				setMainToolbar(mainToolbar);
				StatusLineVisibilityRefresher.setStatusBarVisible(false);
				frameViewsAndFixFocus();
				if (scenePreviews)
					setVisibleVariants();
				else
					resetVisibleVariant();				
			}
		});		
	}
	
	/**
	 * Handle on a created folder that lets a subclass place a new folder relative to this one, by
	 * passing this folder's id as the reference.
	 */
	protected class TabFolder {
		private final String id;
		private final IFolderLayout folderLayout;
		private final IPageLayout pageLayout;

		protected TabFolder(String id, IFolderLayout folderLayout, IPageLayout pageLayout) {
			this.id = id;
			this.folderLayout = folderLayout;
			this.pageLayout = pageLayout;
		}
		
		protected TabFolder configure(int relationship, float ratio, String... viewIds){
			return Perspective.this.configure(pageLayout, relationship, ratio, id, viewIds);
		}
		
		protected void addWelcomeViewPlaceholder() {
			addPlaceholder(WELCOME_VIEW_ID);
			addPlaceholder(GETSTARTED_VIEW_ID);
		}

		/**
		 * Any element already in the layout's model with this id is deleted first, so the id
		 * occurs once after it is added to this folder. The cast requires the page layout to be
		 * the modeled e4 implementation.
		 */
		private void addPlaceholder(String placeholder) {
			EModelService modelService = WorkbenchUtilities.getService(null, EModelService.class);
			MUIElement welcomeViewPlaceholder = modelService.find(placeholder, ((ModeledPageLayout)pageLayout).getModel());
			if (welcomeViewPlaceholder != null) {
				modelService.deleteModelElement(welcomeViewPlaceholder);
			}
			folderLayout.addPlaceholder(placeholder);
		}
	}
}
