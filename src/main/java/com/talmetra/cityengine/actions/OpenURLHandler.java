/*
 * A command handler that opens a web page in the browser. The command's urlKey parameter names an
 * entry in the update-check URL map, and the URL mapped to that key is opened.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.UpdateCheck;

import java.net.URL;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

public class OpenURLHandler extends AbstractHandler
{
  public OpenURLHandler()
  {
  }

  public static final String ID = "com.talmetra.cityengine.actions.openURL";

  public static final String PARAMETER_URL_KEY = "com.talmetra.cityengine.actions.urlKey";

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    String urlKey = event.getParameter(PARAMETER_URL_KEY);
    // Without the parameter the command silently does nothing, while an unknown key is logged as a
    // warning.
    if (urlKey != null)
    {
      URL url = UpdateCheck.getURLs().get(urlKey);
      if (url != null)
      {
        WorkbenchUtilities.openBrowser(url);
      }
      else
      {
        Activator.getDefault().log.warning(//
            "Missing URL for key " + urlKey);
      }
    }
    return null;
  }
}
