/*
 * Opens a workspace file in the browser through a portal page. The directory holding the file's
 * project is served by the local HTTP server. The file's path relative to that directory becomes a
 * localhost URL, which is appended to the portal host and the page path a subclass supplies.
 * Subclasses can override the host and how the browser opens.
 */
package com.talmetra.formats.webgl;

import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.HTTPServer;
import com.talmetra.cityengine.version.URLs;

import java.net.URL;
import java.net.URLEncoder;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.ui.IEditorLauncher;

public abstract class WebPreview implements IEditorLauncher
{
    protected static final Log log = Activator.getDefault().log;

    @Override
    public void open(IPath iPath)
    {
        try
        {
            final HTTPServer webServer = HTTPServer.getWebServer();
            // Without a running server, nothing opens and nothing is logged.
            if (webServer == null)
                return;
            final IFile file = WorkspaceResources.getWorkspaceRoot()
                    .getFileForLocation(iPath);
            if (file != null)
            {
                final String basePath = WorkspaceResources.toFile(file.getProject()).getParentFile()
                        .getAbsolutePath();
                // Serving the project's parent directory makes the relative path built below
                // resolve on the local server.
                webServer.addHandlerResource(basePath);
                // With base C:\ws and file C:\ws\p\a b.spk, the path \p\a b.spk becomes /p/a
                // b.spk, encodes to %2Fp%2Fa+b.spk, and ends as /p/a%20b.spk.
                String localHostUrl = "http://localhost:" + webServer.getPort()
                        + URLEncoder.encode(WorkspaceResources.toFile(file).getAbsolutePath().substring(
                                basePath.length()).replace('\\', '/'), "UTF-8").replace("%2F", "/").replace("+", "%20");
                String portalPreviewUrl = getHostName() + getPortalPath() + localHostUrl;
                openBrowser(new URL(portalPreviewUrl));
            }
        }
        catch (Exception e)
        {
            // Any exception, including a malformed URL, is logged under this one message.
            log.severe("Could not start web server", e);
        }
    }

    protected abstract String getPortalPath();

    protected String getHostName() throws Exception
    {
        return URLs.PORTAL_URL;
    }

    protected void openBrowser(final URL url)
    {
        WorkbenchUtilities.openBrowser(url);
    }
}
