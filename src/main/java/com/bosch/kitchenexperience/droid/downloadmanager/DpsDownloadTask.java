/*
 * Gives each caller its own handle on a possibly shared DpsDownloadRunnable, with its own status
 * and response callback. start, pause, resume and cancel update the status under the task's lock
 * and forward to the runnable, passing this task. The runnable reports back through the
 * package-private onTaskRunnable methods, which pass start and progress events to the callback
 * only while the status is DOWNLOADING. Once a task is cancelled, pause and resume are refused;
 * release detaches the task from the runnable.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.io.File;

public class DpsDownloadTask {

    private DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    private final Object _statusLock = new Object();

    private final DpsDownloadRunnable _taskRunnable;
    private final IDpsDownloadTaskResponse _response;

    public DpsDownloadTask(DpsDownloadRunnable taskRunnable,
            IDpsDownloadTaskResponse response) {
        this._taskRunnable = taskRunnable;
        // The runnable learns of this task at construction, before any start, pause or cancel call
        // reaches it.
        this._taskRunnable.attachTask(this);
        this._response = response;
    }

    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    public void start() {
        // Status changes are guarded by this task's own lock, which never changes and is not
        // shared with other tasks.
        synchronized (_statusLock) {
            _status = DpsDownloadTaskStatus.DOWNLOADING;
            _taskRunnable.start(this);
        }
    }

    public void pause() {
        synchronized (_statusLock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD,
                        "DpsDownloadTask.pause failed(_status=%s)", _status.toString());
            }
            else {
                _status = DpsDownloadTaskStatus.PAUSED;
                _taskRunnable.pause(this);
            }
        }
    }

    public void resume() {
        synchronized (_statusLock) {
            if (DpsDownloadTaskStatus.CANCELLED == _status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD,
                        "DpsDownloadTask.resume failed(_status=%s)", _status.toString());
            }
            else {
                _status = DpsDownloadTaskStatus.DOWNLOADING;
                _taskRunnable.resume(this);
            }
        }
    }

    public void cancel() {
        synchronized (_statusLock) {
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                _status = DpsDownloadTaskStatus.CANCELLED;
                _taskRunnable.cancel(this);
            }
        }
    }

    public void release() {
        this._taskRunnable.detachTask(this);
    }

    void onTaskRunnableStarted() {
        if (this._status == DpsDownloadTaskStatus.DOWNLOADING) {
            this._response.onTaskStarted(this);
        }
    }

    /**
     * Events are dropped while the task is PAUSED or CANCELLED, so a paused task sharing a
     * runnable with a downloading one gets no progress.
     */
    void onTaskRunnableProgress(long bytesDownloaded, long bytesTotal) {
        if (this._status == DpsDownloadTaskStatus.DOWNLOADING) {
            this._response.onTaskProgress(this, bytesDownloaded, bytesTotal);
        }
    }

    /**
     * The runnable's status replaces this task's status without the lock or any check, then goes
     * to the callback.
     */
    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable) {
        this._status = status;
        this._response.onTaskDone(this, this._status, throwable);
    }

}
