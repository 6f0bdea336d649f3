package com.bosch.kitchenexperience.droid.operation;

import java.io.File;
import java.util.HashMap;

/**
 * Implementation of the {@link OperationProgress} class to track the status of individual file downloads.
 */
public class FileListDownloadProgress implements OperationProgress
{
  private long _bytesDownloaded = 0;
  private final long _totalBytes;
  private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();

  /**
   * Constructor.
   *
   * @param totalBytes  The total byte size of all files.
   */
  public FileListDownloadProgress(long totalBytes)
  {
    _totalBytes = totalBytes;
  }

  @Override
  public long getMaxProgress()
  {
    return _totalBytes;
  }

  /**
   * Updates the bytes downloaded for this object given the {@code file} that has been updated.
   *
   * @param file             The file that is being updated with progress.
   * @param bytesDownloaded  The latest number of bytes downloaded for this file
   */
  public void setBytesDownloaded(File file, long bytesDownloaded)
  {
    // Update the map and calculate the delta
    Long previous = _bytesDownloadedMap.put(file, bytesDownloaded);
    // The map stores the latest value per file, and only the change is added. For example, reports
    // of 400 and then 1000 for one file add 400 and then 600, and a repeated 1000 adds 0.
    final long diff = bytesDownloaded - (previous == null ? 0 : previous);
    _bytesDownloaded += diff;
  }

  @Override
  public long getCurrentProgress()
  {
    return _bytesDownloaded;
  }

  @Override
  public double getProgressPercent()
  {
    // When _totalBytes is 0, floating division gives NaN or Infinity instead of throwing.
    return _bytesDownloaded / (double) _totalBytes;
  }
}
