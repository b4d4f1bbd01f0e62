/* Stand-in for the maker's browser library (com.esri.swtchr): embedded browsers over SWT's Browser (WebKitGTK here). */
package com.esri.swtchr;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public final class BrowserManager {

	private BrowserManager() {
	}

	public static IBrowser create(Composite parent) {
		Browser browser = new Browser(parent, SWT.NONE);
		return new IBrowser() {
			@Override
			public Control getWidget() {
				return browser;
			}

			@Override
			public boolean setUrl(String url) {
				return browser.setUrl(url);
			}

			@Override
			public boolean setText(String html) {
				return browser.setText(html);
			}

			@Override
			public void addLocationListener(LocationListener listener) {
				browser.addLocationListener(listener);
			}

			@Override
			public void removeLocationListener(LocationListener listener) {
				browser.removeLocationListener(listener);
			}
		};
	}

	/** Expires the browsers' cookie of that name for the URL; without a browser engine there is none. */
	public static void deleteCookie(String url, String name) {
		Display.getDefault().syncExec(() -> {
			try {
				Browser.setCookie(name + "=; expires=Thu, 01 Jan 1970 00:00:00 GMT", url);
			} catch (SWTError e) {
				// no browser engine, so no cookie
			}
		});
	}
}
