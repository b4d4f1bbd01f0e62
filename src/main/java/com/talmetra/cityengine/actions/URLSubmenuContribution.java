/*
 * Builds a dynamic submenu of web links from the update-check properties. Each key that starts
 * with menu.socialmedia and ends in .label yields one menu item. The item's text is that
 * property's value, and its action opens the matching .url property in the browser. Keys that lack
 * a URL are logged and skipped.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.UpdateCheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.actions.CompoundContributionItem;

public class URLSubmenuContribution extends CompoundContributionItem
{
  private final String PREFIX = "menu.socialmedia";

  public URLSubmenuContribution()
  {
  }

  @Override
  protected IContributionItem[] getContributionItems()
  {
    List<IContributionItem> list = new ArrayList<IContributionItem>();
    // The TreeSet sorts the keys, so items appear in alphabetical key order rather than in
    // Properties hash order.
    Set<String> keys = new TreeSet<>();
    Properties properties = UpdateCheck.getProperties();
    for (Object key : properties.keySet())
    {
      if (((String)key).startsWith(PREFIX) && ((String)key).endsWith(".label"))
      {
        keys.add((String)key);
      }
    }
    for (String key : keys)
    {
      // keeps the trailing dot, so "<prefix>.label" becomes "<prefix>.url"
      String prefix = key.substring(0, key.length() - "label".length());
      String urlString = properties.getProperty(prefix + "url");
      String label = properties.getProperty(key);
      if (label != null && urlString != null)
      {
        list.add(createContributionItem(label, urlString));
      }
      else
      {
        Activator.getDefault().log.warning(//
            "Missing URL or label for key " + key);
      }
    }
    // With no matching keys the submenu is empty.
    return list.toArray(new IContributionItem[list.size()]);
  }

  private IContributionItem createContributionItem(String label,
      final String url)
  {
    return new ActionContributionItem(new Action(label) {
      @Override
      public void run()
      {
        WorkbenchUtilities.openBrowser(url);
      }
    });
  }
}
