/*
 * Callbacks a DpsDownloadTask sends to its caller: start and progress only while downloading, and
 * done with the final status and the runnable's error.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

public interface IDpsDownloadTaskResponse {
    public abstract void onTaskStarted(DpsDownloadTask task);
    public abstract void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal);
    public abstract void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error);
}
