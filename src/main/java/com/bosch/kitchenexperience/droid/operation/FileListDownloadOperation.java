package com.bosch.kitchenexperience.droid.operation;

import com.bosch.kitchenexperience.droid.configuration.SettingsService;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadManager;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTask;
import com.bosch.kitchenexperience.droid.downloadmanager.DpsDownloadTaskStatus;
import com.bosch.kitchenexperience.droid.downloadmanager.IDpsDownloadTaskResponse;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.model.Purgeable;
import com.bosch.kitchenexperience.droid.operation.purge.PurgeManager;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.concurrent.BackgroundExecutor;
import com.bosch.kitchenexperience.droid.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * Implementation of the {@link Operation} class to download a list of files
 */
public abstract class FileListDownloadOperation extends Operation<OperationProgress>
{

  /**
   * Interface definition for a callback to be invoked when a downloaded
   * file's progress change is updated
   */
  public interface DownloadTaskProgressListener
  {
    /**
     * Invoked when a downloaded file's progress change is updated.
     *
     * @param operation        The operation performing the download.
     * @param downloadFile     The file that is being updated with progress.
     * @param bytesDownloaded  The latest number of bytes downloaded for this file
     */
    void onTaskProgressChanged(final Operation<OperationProgress> operation,
                               final File downloadFile,
                               final long bytesDownloaded);
  }

  /**
   * Tasks that are ready for processing
   */
  protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
  /**
   * Tasks currently being processed
   */
  protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
  /**
   * Maps each task to its download source
   */
  protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
  /**
   * Files that have been successfully downloaded during this session
   */
  private final HashSet<File> _completedDownloads = new HashSet<File>();

  @Inject
  FileUtils _fileUtils;
  @Inject
  PurgeManager _purgeManager;

  private final DownloadTaskProgressListener _progressListener;
  private final File _rootTempDir;
  private final File _rootDestinationDir;
  private volatile CountDownLatch _downloadLatch = null;
  private volatile Thread _workerThread = null;
  protected final SettingsService _settingsService;
  private final DpsDownloadManager _downloadManager;
  protected final ThreadUtils _threadUtils;
  protected final BackgroundExecutor _executor;
  protected boolean _receivedDownloadProgress = false;

  /**
   * Constructor
   *
   * @param isStateChanging      Indicates that the overall state of the application should be
   *                             set to Updating while this task is working.
   * @param rootTempDir          Temporary file download directory
   * @param rootDestinationDir   Final download directory
   * @param progressListener     Provides servers as a callback listener and transmits progress for individual downloads
   * @param downloadManager      Provides servers as an interface to the DPS Download Manager
   * @param threadUtils          Provides servers as a class to manipulate threads.
   * @param executor             Provides servers for scheduling all background-thread work.
   * @param settingsService      Used to read app settings
   */
  public FileListDownloadOperation(final boolean isStateChanging,
                                   final File rootTempDir,
                                   final File rootDestinationDir,
                                   final DownloadTaskProgressListener progressListener,
                                   final DpsDownloadManager downloadManager,
                                   final ThreadUtils threadUtils,
                                   final BackgroundExecutor executor,
                                   final SettingsService settingsService)
  {
    super(isStateChanging);

    _isPausable = true;
    _isCancelable = true;
    _rootTempDir = rootTempDir;
    _rootDestinationDir = rootDestinationDir;
    _downloadManager = downloadManager;
    _threadUtils = threadUtils;
    _executor = executor;
    _settingsService = settingsService;
    _progressListener = progressListener;
  }

  /**
   * Starts the downloads of this operation
   *
   * @throws java.lang.Exception
   */
  protected abstract void startDownloads() throws Exception;

  /**
   * Returns whether given download source should be downloaded
   *
   * @param source  Source as relative URL
   * @return True if given download source should be downloaded
   */
  protected abstract boolean shouldDownload(final String source);

  /**
   * Returns the overall download progress for the files downloaded by the subclass.
   *
   * @param runningTasks The map task to download source file of running tasks.
   * @return downloadProgress The total download progress for the files downloaded by the subclass.
   */
  protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> runningTasks);

  /**
   * Runs the downloads, blocks until every started download has finished, then does purge
   * bookkeeping and calls the success or failure hook.
   */
  @Override
  public void doWork() throws Throwable
  {
    try
    {
      // Shares the monitor with cancel() and the FAILED callback, so neither can look at
      // _workerThread or the task maps until the worker is registered and the latch exists.
      synchronized (this)
      {
        checkForInterruption();
        _workerThread = Thread.currentThread();
        startDownloads();
        // Counts only started (pending) tasks. Prepared tasks are never waited on, and if nothing
        // was started, await() returns at once.
        _downloadLatch = new CountDownLatch(_pendingDownloads.size());

        updateProgress(getOperationProgress(_pendingDownloads));
      }
      try
      {
        // Only SUCCEEDED results for pending tasks count down. PAUSED does not count down, so a
        // paused operation keeps waiting here.
        _downloadLatch.await();
      }
      catch (InterruptedException ignored)
      {
        // Interrupted by cancel or a failed download; only a failed download gets its failure callback
        if (getState() == OperationState.FAILED)
        {
          onOperationFailure();
        }
        return;
      }
    }
    catch (Throwable e)
    {
      // The finally block still runs after this, and the rethrow skips the state switch below, so
      // this is the only failure callback on this path.
      onOperationFailure();
      throw e;
    }
    finally
    {
      if (_receivedDownloadProgress)
      {
        // Don't update the purgeable size if we didn't perform any downloads
        _purgeManager.updatePurgeableSize(getPurgeable());

        if (isStateChanging())
        {
          // Don't update the last used time if we didn't perform any downloads for this operation
          _purgeManager.updateLastAccessedTime(getPurgeable(), _key);
        }
      }

      // A purge is requested only when the stored failure is an IOException and free space is
      // under 30000000. Other failures never trigger it.
      final Throwable throwable = getThrowable();
      // if ran out of storage, signal to the PurgeManager to clean up some space
      if (throwable instanceof IOException &&
          (_fileUtils.getAvailableSpaceOnSdCard() < 30000000L))
      {
        _purgeManager.onDiskFullFailure();
      }
    }

    // Reached only after the latch hit zero. ACTIVE counts as success because no download set
    // FAILED. Any other state gets neither callback.
    switch (getState())
    {
      case ACTIVE:
      case COMPLETED:
        onOperationSuccess();
        break;
      case FAILED:
        onOperationFailure();
        break;
    }
  }

  /**
   * Prepared and pending tasks are paused, not cancelled. The worker is then interrupted so
   * await() returns. Nothing happens if super.cancel() refuses.
   */
  @Override
  public boolean cancel()
  {
    synchronized (this)
    {
      boolean result;
      if (super.cancel())
      {
        // Since we stored something in the pending but no longer want to store it lets cancel that activity
        for (final DpsDownloadTask task : _preparedDownloads.values())
        {
          task.pause();
        }

        // Since we stored something in the pending but no longer want to store it lets cancel that activity
        for (final DpsDownloadTask task : _pendingDownloads.values())
        {
          task.pause();
        }

        // Interrupt the active worker thread so it frees its blocking
        if (_workerThread != null)
        {
          _workerThread.interrupt();
          // Cleared so a later cancel or failed download does not interrupt the thread again after
          // it has moved on.
          _workerThread = null;
        }
        result = true;
      }
      else
      {
        result = false;
      }

      return result;
    }
  }

  @Override
  public boolean pause()
  {
    synchronized (this)
    {
      boolean result;
      // Only pending tasks have been started, so prepared ones need no pause. The latch is left
      // untouched.
      if (super.pause())
      {
        // Give the downloads a chance to pause themselves if possible
        for (final DpsDownloadTask task : _pendingDownloads.values())
        {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", task.getDownloadToFile());
          task.pause();
        }
        result = true;
      }
      else
      {
        result = false;
      }

      return result;
    }
  }

  @Override
  public boolean resume()
  {
    synchronized (this)
    {
      boolean result;
      // Resumes only pending tasks. Prepared tasks still wait for a prepareAndStartDownload call
      // with start set to true.
      if (super.resume())
      {
        // Let the downloaded resume themselves from their paused state
        for (final DpsDownloadTask task : _pendingDownloads.values())
        {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", task.getDownloadToFile());
          task.resume();
        }
        result = true;
      }
      else
      {
        result = false;
      }

      return result;
    }
  }

  /**
   * Invoked when the download operation succeeds.
   */
  protected abstract void onOperationSuccess() throws Throwable;

  /**
   * Invoked when the download operation fails.
   */
  protected abstract void onOperationFailure();

  /**
   * Invoked when the download of an individual file is complete. Subclasses may override to implement custom action
   * upon successful download. The default implementation of this method performs no action.
   *
   * @param task The DpsDownloadTask that was started to download the file.
   */
  protected void onDownloadTaskSuccess(DpsDownloadTask task)
  {
    // Override in subclass to perform custom actions upon successful download.
  }

  protected abstract Purgeable getPurgeable();

  /**
   * Creates a download task to download the specified file. This method checks whether the file is already on the
   * device or already queued before requesting the download from the DPS Download Manager.
   *
   * @param rootDownloadUrl  The baseUrl from where manifest is downloaded
   * @param source           The name of the file to download
   * @param md5              The md5 of the file being downloaded
   * @param start            Set true if the download of the file is started immediately, false if the download of the
   *                         file should be queued to start later.
   * @param entity           The entity the file belongs to
   * @param parentCollection Collection that contains the entity
   * @param isThumbnail      Set as true if trying to download a thumbnail
   * @return DpsDownloadTask representing the download task for the file, or null if the file was not downloaded for
   * some reason (e.g. the file was already on the device, no source was passed, or the file was already downloaded
   * during this download session).
   * @throws java.io.IOException
   */
  protected final DpsDownloadTask prepareAndStartDownload(final String rootDownloadUrl,
                                                          final String source,
                                                          final String md5,
                                                          final boolean start,
                                                          final Entity entity,
                                                          final Collection parentCollection,
                                                          final boolean isThumbnail) throws IOException
  {
    DpsDownloadTask result = null;
    // Returns null without touching any lists when the subclass rejects the source.
    if (shouldDownload(source))
    {
      final String downloadUrl = _settingsService.createDeliveryUrl(rootDownloadUrl, source);
      result = prepareAndStartDownload(downloadUrl, _rootTempDir, _rootDestinationDir, source, md5, start, entity, parentCollection, isThumbnail);
    }

    return result;
  }

  /**
   * Creates a download task to download the specified file. This method checks whether the file is already on the
   * device or already queued before requesting the download from the DPS Download Manager.
   *
   * @param downloadUrl          Full URL of the file to download
   * @param rootTempDirectory    Temporary file download directory
   * @param rootDestinationDir   Final download directory
   * @param source               The name of the file to download
   * @param md5                  The md5 of the file being downloaded
   * @param start                Set true if the download of the file is started immediately, false if the download of the
   *                             file should be queued to start later.
   * @param entity               The entity the file belongs to
   * @param parentCollection     Collection that contains the entity
   * @param isThumbnail          Set as true if trying to download a thumbnail
   * @return DpsDownloadTask representing the download task for the file, or null if the file was not downloaded for
   * some reason (e.g. the file was already on the device, no source was passed, or the file was already downloaded
   * during this download session).
   */
  protected final DpsDownloadTask prepareAndStartDownload(final String downloadUrl,
                                                          final File rootTempDirectory,
                                                          final File rootDestinationDir,
                                                          final String source,
                                                          final String md5,
                                                          final boolean start,
                                                          final Entity entity,
                                                          final Collection parentCollection,
                                                          final boolean isThumbnail) throws MalformedURLException
  {
    DpsDownloadTask result = null;
    if (source == null)
    {
      result = null;
    }
    else
    {
      // Prepare paths and URL for downloading
      final File destinationFile = new File(rootDestinationDir, source); // Final destination
      // Canonical containment check runs before any file access. A source such as "../x" throws an
      // unchecked IllegalArgumentException.
      if (!isInsideDirectory(rootDestinationDir, destinationFile))
      {
        throw new IllegalArgumentException("Download source resolves outside of the destination directory: " + source);
      }

      // An existing file is reported as fully downloaded so that overall progress includes it. No
      // task is created, so the method returns null, and the file is not added to
      // _completedDownloads.
      if (destinationFile.exists())
      {
        // Already have this file, do nothing.
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists: %s", source);

        final long fileLength = destinationFile.length();
        if (_progress != null)
        {
          ((FileListDownloadProgress) _progress).setBytesDownloaded(destinationFile, fileLength);
          updateProgress(_progress);
        }
        if (_progressListener != null)
        {
          _progressListener.onTaskProgressChanged(this, destinationFile, fileLength);
        }
      }
      else
      {
        // Same monitor as doWork and the SUCCEEDED/FAILED callbacks, so a file cannot be queued
        // twice or be completed while it moves between maps.
        synchronized (this)
        {
          // file not downloaded yet, check whether this task has been added to queue already
          if (_preparedDownloads.containsKey(destinationFile))
          {
            // Already in the list of things that want to be downloaded, just update it.
            if (start)
            {
              result = _preparedDownloads.get(destinationFile);
              _pendingDownloads.put(destinationFile, result);
              _preparedDownloads.remove(destinationFile);
              result.start();
            }
          }
          else if (_pendingDownloads.containsKey(destinationFile) || _completedDownloads.contains(destinationFile))
          {
            // Already in the download queue, do nothing.
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File was already added to download queue or downloaded: %s", source);
          }
          else
          {
            // Not in any list at all
            final URL url = new URL(downloadUrl);
            final File tempFile = new File(rootTempDirectory, source); // While downloading
            if (!isInsideDirectory(rootTempDirectory, tempFile))
            {
              throw new IllegalArgumentException("Download source resolves outside of the temporary directory: " + source);
            }

            DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file: %s", source);
            // Every task reports back through _response, which drives progress, the task maps and
            // the latch.
            result = _downloadManager.createDownload(url, tempFile, destinationFile, md5, null, entity, parentCollection, isThumbnail, _response);

            // Cache this download
            _taskToSourceMap.put(result, source);

            // Only tasks put into pending here count toward the latch when it is created. Prepared
            // tasks finish without ever being awaited.
            if (start)
            {
              _pendingDownloads.put(destinationFile, result);
              result.start();
            }
            else
            {
              _preparedDownloads.put(destinationFile, result);
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns whether the given file resolves to a location inside the given directory.
   */
  private static boolean isInsideDirectory(final File directory, final File file)
  {
    try
    {
      // A null directory falls back to the canonical current directory. Canonical paths resolve
      // ".." and symlinks before comparing.
      final String basePath = (directory != null ? directory : new File("")).getCanonicalPath();
      final String filePath = file.getCanonicalPath();
      // A trailing separator stops "/a/dir2/f" from matching base "/a/dir". The base directory
      // itself never counts as inside.
      final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.startsWith(prefix);
    }
    catch (IOException e)
    {
      // An unresolvable path counts as outside, so the caller throws.
      return false;
    }
  }

  /**
   * The download task callback
   */
  private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse()
  {
    @Override
    public void onTaskStarted(final DpsDownloadTask task)
    {
      DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s", task.getDownloadToFile());
    }

    // bytesDownloaded is cumulative for this one file. FileListDownloadProgress turns it into a
    // delta for the total.
    @Override
    public void onTaskProgress(final DpsDownloadTask task, final long bytesDownloaded, final long bytesTotal)
    {
      // Set the flag to indicate that we have made at least some individual progress for this operation
      _receivedDownloadProgress = true;

      if (_progress != null)
      {
        ((FileListDownloadProgress) _progress).setBytesDownloaded(task.getDownloadToFile(), bytesDownloaded);
        updateProgress(_progress);
      }
      if (_progressListener != null)
      {
        _progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), bytesDownloaded);
      }
    }

    // Runs on the download manager's callback thread. Map changes are made under the operation
    // monitor, and the latch countdown happens after leaving it.
    @Override
    public void onTaskDone(final DpsDownloadTask task, final DpsDownloadTaskStatus status, final Throwable throwable)
    {
      // We want to decrement the latch once its done
      boolean decrement = false;

      switch (status)
      {

        case SUCCEEDED:
        {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file: %s", task.getDownloadToFile());
          synchronized (FileListDownloadOperation.this)
          {
            // Remove the task's source mapping
            _taskToSourceMap.remove(task);

            // Check to see if we should fulfill this request on success and remove this task
            final File file = task.getDownloadToFile();
            // A prepared task that succeeds is marked complete but never counts down, because the
            // latch did not include it.
            if (_preparedDownloads.remove(file) != null)
            {
              _completedDownloads.add(file);
            }
            else if (_pendingDownloads.remove(file) != null)
            {
              _completedDownloads.add(file);
              decrement = true;
            }
          }
          onDownloadTaskSuccess(task);
          break;
        }
        case PAUSED:
        {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file: %s", task.getDownloadToFile());
          break;
        }
        case CANCELLED:
        {
          DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file: %s", task.getDownloadToFile());
          break;
        }
        case FAILED:
        {

          DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file: %s", task.getDownloadToFile());
          // The state is set to FAILED before the worker is interrupted, so the stored throwable
          // is in place when doWork's finally checks for disk-full.
          setState(OperationState.FAILED, throwable);
          synchronized (FileListDownloadOperation.this)
          {
            // Check to see if we should fulfill this request on success and remove this
            final File file = task.getDownloadToFile();
            // The failed file leaves whichever map holds it. All remaining tasks are then paused,
            // and the interrupt ends the wait in doWork.
            if (_preparedDownloads.remove(file) == null)
            {
              _pendingDownloads.remove(file);
            }

            // Since we stored something in the pending but no longer want to store it lets cancel that activity
            for (final DpsDownloadTask pendingTask : _preparedDownloads.values())
            {
              pendingTask.pause();
            }
            // Since we stored something in the pending but no longer want to store it lets cancel that activity
            for (final DpsDownloadTask pendingTask : _pendingDownloads.values())
            {
              pendingTask.pause();
            }

            // Interrupt the active worker thread so it frees its blocking
            if (_workerThread != null)
            {
              _workerThread.interrupt();
              _workerThread = null;
            }
          }
          break;
        }
        default:
          break;
      }

      // A task is released only in a terminal state. Paused tasks stay alive so that resume() can
      // restart them.
      switch (status)
      {
        case SUCCEEDED:
        case CANCELLED:
        case FAILED:
        {
          // Terminal States
          task.release();
          break;
        }
        default:
          break;
      }

      // The null check covers a task that finished during startDownloads on the worker's own
      // thread. That file was already removed from pending before the latch was sized.
      if (decrement && _downloadLatch != null)
      {
        _downloadLatch.countDown();
      }
    }
  };
}
