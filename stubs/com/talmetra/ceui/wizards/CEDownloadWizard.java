/* Stand-in for the download wizard (com.talmetra.ceui, another part of the product): lists what the update service offers. */
package com.talmetra.ceui.wizards;

import com.talmetra.cityengine.UpdateCheck;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.TreeMap;

import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.threads.JobUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * One page: the downloads the update service named ("url.download.*" entries). Finish downloads
 * the checked ones into the workspace folder "downloads", each in a job of the progress view.
 */
public class CEDownloadWizard extends Wizard {

	private static final String PREFIX = "url.download.";
	private CheckboxTableViewer list;

	public CEDownloadWizard() {
		setWindowTitle("Download");
	}

	@Override
	public void addPages() {
		addPage(new WizardPage("downloads", "Downloads", null) {
			@Override
			public void createControl(Composite parent) {
				list = CheckboxTableViewer.newCheckList(parent, SWT.BORDER);
				list.setContentProvider(ArrayContentProvider.getInstance());
				list.setLabelProvider(new LabelProvider() {
					@Override
					public String getText(Object element) {
						return ((String) element).substring(PREFIX.length());
					}
				});
				list.setInput(getDownloads().keySet());
				setDescription(getDownloads().isEmpty() ? "Nothing can be downloaded now." : "Check what to download.");
				setControl(list.getControl());
			}
		});
	}

	private static Map<String, URL> getDownloads() {
		Map<String, URL> downloads = new TreeMap<>();
		UpdateCheck.getURLs().forEach((key, url) -> {
			if (key.startsWith(PREFIX)) {
				downloads.put(key, url);
			}
		});
		return downloads;
	}

	@Override
	public boolean performFinish() {
		File folder = new File(WorkspaceResources.toFile(WorkspaceResources.getWorkspaceRoot()), "downloads");
		folder.mkdirs();
		for (Object key : list.getCheckedElements()) {
			URL url = getDownloads().get(key);
			File file = new File(folder, new File(url.getPath()).getName());
			JobUtilities.scheduleUser(JobUtilities.Priority.LONG, null, new Job("Download " + file.getName()) {
				@Override
				protected IStatus run(IProgressMonitor monitor) {
					try {
						URLConnection connection = url.openConnection();
						monitor.beginTask(getName(), connection.getContentLength());
						try (InputStream in = connection.getInputStream()) {
							IOUtilitiesWorkspace.copy(in, file, monitor);
						}
						return Status.OK_STATUS;
					} catch (IOException e) {
						return Status.error("Could not download " + url, e);
					}
				}
			});
		}
		return true;
	}
}
