/*
 * Preview that opens the portal-hosted viewer page, passing the scene as 3dWebScene.
 */
package com.talmetra.formats.webgl;

public class CEWebScenePreview extends WebPreview {
	
	@Override
	protected String getPortalPath() {
		return "/apps/CEWebViewer/viewer.html?3dWebScene=";
	}
}
