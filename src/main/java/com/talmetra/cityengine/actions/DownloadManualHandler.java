/*
 * Downloads the offline help manual as a PDF into a file the user chooses. execute builds a
 * default file name from the major.minor version, asks for a target through a save dialog and
 * brings up the progress view. It then schedules a user job that looks up the manual URL in the
 * update-check URL map and streams it into the file with progress. The handler returns at once,
 * and success or failure is reported only through the job's status.
 */
package com.talmetra.cityengine.actions;

import com.talmetra.cityengine.Activator;
import com.talmetra.cityengine.I18N;
import com.talmetra.cityengine.UpdateCheck;
import com.talmetra.cityengine.version.Version;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;

import org.corebounce.io.FileFormats;
import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.threads.JobUtilities;
import org.corebounce.ui.FileSaveDialogs;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.PartInitException;

public class DownloadManualHandler extends AbstractHandler
{
  private static final String URL_KEY = "url.offlinemanual";
  private static final String FILE_NAME_PATTERN = "CityEngine_Help_{0}.pdf";

  public DownloadManualHandler()
  {
  }

  @Override
  public Object execute(ExecutionEvent event) throws ExecutionException
  {
    // Dots become underscores, so a version string "1.2" gives "CityEngine_Help_1_2.pdf".
    String fileName = MessageFormat.format(FILE_NAME_PATTERN, Version
        .getMajorMinorVersionString().replace('.', '_'));
    final File file = FileSaveDialogs.saveAs(WorkbenchUtilities
        .getActiveShell(), getClass().getName(), null, fileName,
        I18N.DOWNLOAD_OFFLINE_MANUAL.value(), new FileFormats(new String[] { ".pdf" }));
    if (file == null)
    {
      return null; // cancel was pressed
    }
    try
    {
      // If the progress view cannot be shown, this is only logged and the download still goes
      // ahead.
      WorkbenchUtilities.getActivePage().showView("org.corebounce.views.ProgressView");
    }
    catch (PartInitException e)
    {
      Activator.getDefault().log.warning(e);
    }
    JobUtilities.scheduleUser(JobUtilities.Priority.LONG, null, new Job(I18N.DOWNLOAD_OFFLINE_MANUAL.value()) {
      @Override
      protected IStatus run(IProgressMonitor monitor)
      {
        try
        {
          // The lookup happens inside the job, so it runs on the job's worker thread and not on
          // the UI thread.
          URL url = UpdateCheck.getURLs().get(URL_KEY);
          if (url == null)
          {
            return new Status(Status.ERROR, Activator.ID, "Help download URL is missing.");
          }
          URLConnection connection = url.openConnection();
          // getContentLength returns -1 when the server sends no length, which equals
          // IProgressMonitor.UNKNOWN, so the progress then shows as indeterminate.
          monitor.beginTask(I18N.DOWNLOADING.value(), connection.getContentLength());
          // try-with-resources closes the stream even if the copy throws.
          try (InputStream downloadStream = connection.getInputStream())
          {
            IOUtilitiesWorkspace.copy(downloadStream, file, monitor);
          }
        }
        catch (IOException e)
        {
          return new Status(Status.ERROR, Activator.ID, "An error occured while downloading.", e);
        }
        return new Status(Status.OK, Activator.ID, "Done.");
      }
    });
    return null;
  }
}
