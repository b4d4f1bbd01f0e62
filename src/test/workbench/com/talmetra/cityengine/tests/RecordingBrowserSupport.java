package com.talmetra.cityengine.tests;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.ui.browser.AbstractWebBrowser;
import org.eclipse.ui.browser.AbstractWorkbenchBrowserSupport;
import org.eclipse.ui.browser.IWebBrowser;

/** The browser support of the in-program tests: it records each URL opened instead of showing it. */
public class RecordingBrowserSupport extends AbstractWorkbenchBrowserSupport {

	public static final List<URL> OPENED = new CopyOnWriteArrayList<>();

	@Override
	public IWebBrowser createBrowser(int style, String browserId, String name, String tooltip) {
		return createBrowser(browserId);
	}

	@Override
	public IWebBrowser createBrowser(String browserId) {
		return new AbstractWebBrowser(browserId) {
			@Override
			public void openURL(URL url) {
				OPENED.add(url);
			}
		};
	}
}
