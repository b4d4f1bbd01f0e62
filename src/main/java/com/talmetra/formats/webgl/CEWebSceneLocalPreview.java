/*
 * Local preview that loads the offline viewer page from the built-in HTTP server on localhost,
 * using the server's current port.
 */
package com.talmetra.formats.webgl;

import com.talmetra.cityengine.HTTPServer;

public class CEWebSceneLocalPreview extends WebPreview {

	@Override
	protected String getPortalPath() {
		return "ceviewer_offline.html?3dWebScene="; 
	}

	@Override
	protected String getHostName() throws Exception {
		HTTPServer server = HTTPServer.getWebServer();
		return "http://localhost:" + server.getPort() + "/";
	}
}
