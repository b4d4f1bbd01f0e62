/* Stand-in for the maker's browser library (com.esri.swtchr): an embedded web browser. */
package com.esri.swtchr;

import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Control;

public interface IBrowser {
	Control getWidget();

	boolean setUrl(String url);

	boolean setText(String html);

	void addLocationListener(LocationListener listener);

	void removeLocationListener(LocationListener listener);
}
