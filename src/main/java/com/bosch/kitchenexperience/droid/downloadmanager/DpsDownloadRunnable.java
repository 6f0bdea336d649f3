/*
 * Downloads one URL to a temp file and, after an optional MD5 check, moves it to its destination,
 * while any number of attached DpsDownloadTask objects steer it. Tasks send start, pause, resume
 * or cancel, and per-command counters under _taskLock pick the effective command: download wins
 * over pause, which wins over cancel, and cancel also runs when the last task detaches. The do*
 * methods drive a state machine under _stateLock and ask DpsDownloadManager to resume, stop or
 * cancel this runnable. run does the HTTP transfer and ends through onTaskRunnableDone, which
 * records the outcome, applies any deferred follow-up and notifies the tasks.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import android.os.Process;
import android.util.Base64;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.ViewerExceptionCode;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.entitlement.EdgeAuthToken;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementHelper;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.operation.exceptions.DistributionException;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.bosch.kitchenexperience.droid.utils.HttpUtils;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class DpsDownloadRunnable implements Runnable {

    /**
     * The last command each attached task sent. UNKNOWN marks a task that is attached but has not
     * yet sent a command.
     */
    private enum TaskCommand {

        UNKNOWN    ("Unknown"),
        DOWNLOAD   ("Download"),
        PAUSE      ("Pause"),
        CANCEL     ("Cancel");

        private final String _text;

        private TaskCommand(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    /**
     * The values _currentState walks through. A *_PENDING value means a request has gone to the
     * download manager but its outcome has not yet arrived through onTaskRunnableDone.
     * _pendingState reuses IDLE, DOWNLOAD_PENDING and CANCEL_PENDING to record a deferred
     * follow-up.
     */
    private enum State {

        IDLE               ("Idle"),
        DOWNLOAD_PENDING   ("Download_Pending"),
        DOWNLOADING        ("Downloading"),
        PAUSE_PENDING      ("Pause_Pending"),
        PAUSED             ("Paused"),
        CANCEL_PENDING     ("Cancel_Pending"),
        CANCELLED          ("Cancelled"),
        SUCCEEDED          ("Succeeded"),
        FAILED             ("Failed");

        private final String _text;

        private State(String text) {
            _text = text;
        }

        @Override
        public String toString() {
            return _text;
        }
    }

    private static final char[]                             hexArray = "0123456789ABCDEF".toCharArray();

    private final URL                                       _from;
    private final List<NameValuePair>                       _headers;
    private final Entity                                    _entity;
    private final Collection                                _parentCollection;
    private final boolean                                   _isThumbnailDownload;
    /**
     * The final destination. Bytes first land in _temp, and the length of _temp at the start of
     * run is the offset the download resumes from.
     */
    private final File                                      _to;
    private final File                                      _temp;
    /**
     * Base64 text of the expected raw MD5 digest. When it is null, verification is skipped.
     */
    private final String                                    _md5;
    private final DpsDownloadManager                        _downloadManager;
    /**
     * Maps every attached task to its last command. Being a ConcurrentHashMap lets run and the
     * callbacks iterate the keys without holding _taskLock.
     */
    private final Map<DpsDownloadTask, TaskCommand>         _tasksMap;
    /**
     * Number of tasks per command, kept in step with _tasksMap under _taskLock, so the counts add
     * up to the number of attached tasks. onTaskCommandChanged decides only from these counts.
     */
    private final Map<TaskCommand, AtomicInteger>           _taskCommandsMap;
    /**
     * Written under _stateLock by the do* methods, run and onTaskRunnableDone. handleException
     * reads it without the lock.
     */
    private State                                           _currentState = State.IDLE;
    /**
     * A follow-up deferred while a pause is in flight, either DOWNLOAD_PENDING or CANCEL_PENDING.
     * onTaskRunnableDone applies it once the state reaches PAUSED, and IDLE means no follow-up.
     */
    private State                                           _pendingState = State.IDLE;
    /**
     * Lock order is _taskLock first, then _stateLock, as in onTaskCommandChanged and cancel.
     * _stateLock is re-entered when onTaskRunnableDone calls doDownload or doCancel.
     */
    private final Object                                    _taskLock = new Object();
    private final Object                                    _stateLock = new Object();

    @Inject HttpUtils                                       _httpUtils;
    @Inject LoggingService                                  _loggingService;
    @Inject FileUtils                                       _fileUtils;
    @Inject EntitlementHelper                               _entitlementHelper;

    DpsDownloadRunnable(final DpsDownloadManager downloadManager,
                        final URL from,
                        final File temp,
                        final File to,
                        final String md5,
                        final List<NameValuePair> headers,
                        final Entity entity,
                        final Collection parentCollection,
                        final boolean isThumbnailDownload) {
        // Injection runs first, so the injected helpers are in place before any other method uses
        // them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _downloadManager                  = downloadManager;
        _from                             = from;
        _to                               = to;
        _temp                             = temp;
        _md5                              = md5;
        _headers                          = headers;
        _entity                           = entity;
        _parentCollection                 = parentCollection;
        _isThumbnailDownload              = isThumbnailDownload;
        _tasksMap                         = new ConcurrentHashMap<DpsDownloadTask, TaskCommand>();
        _taskCommandsMap                  = new ConcurrentHashMap<TaskCommand, AtomicInteger>();
        // A counter is created for every TaskCommand value, so _taskCommandsMap.get never returns
        // null in the methods below.
        for (TaskCommand curTaskCommand : TaskCommand.values())
            _taskCommandsMap.put(curTaskCommand, new AtomicInteger(0));
    }

    public URL getDownloadFromURL() {
        return _from;
    }

    public File getDownloadToFile() {
        return _to;
    }

    void attachTask(final DpsDownloadTask task) {
        synchronized (_taskLock) {
            // A new task counts under UNKNOWN, which onTaskCommandChanged ignores, so attaching
            // alone never starts a download. Attaching a task that is already present overwrites
            // its entry but still adds one to the UNKNOWN count.
            _tasksMap.put(task, TaskCommand.UNKNOWN);
            _taskCommandsMap.get(TaskCommand.UNKNOWN).addAndGet(1);
        }
    }

    void detachTask(final DpsDownloadTask task) {
        // Detaching is the same as cancelling that task: the download is cancelled only when no
        // task remains.
        cancel(task);
    }

    /**
     * Moves this task's count from its old command to DOWNLOAD, then re-evaluates after _taskLock
     * is released. An unattached task is logged and ignored, and repeating the task's current
     * command triggers no re-evaluation.
     */
    void start(final DpsDownloadTask requestTask) {
        boolean taskCommandChanged = false;
        synchronized (_taskLock) {
            TaskCommand newTaskCommand = TaskCommand.DOWNLOAD;
            TaskCommand curTaskCommand = _tasksMap.get(requestTask);
            if (null == curTaskCommand) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.start invalid requestTask");
                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.requestUrl = _from.getPath();
                _loggingService
                    .createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(clientEventPayload)
                    .setMessage("DpsDownloadRunnable.start invalid requestTask")
                    .send();
                return;
            }
            if (newTaskCommand != curTaskCommand) {
                taskCommandChanged = true;
                _taskCommandsMap.get(curTaskCommand).decrementAndGet();
                _tasksMap.put(requestTask, newTaskCommand);
                _taskCommandsMap.get(newTaskCommand).addAndGet(1);
            }
        }
        if (taskCommandChanged)
            onTaskCommandChanged();
    }

    /**
     * Same bookkeeping as start, but toward PAUSE. The pause takes effect only if no other task
     * still counts under DOWNLOAD.
     */
    void pause(final DpsDownloadTask requestTask) {
        boolean taskCommandChanged = false;
        synchronized (_taskLock) {
            TaskCommand newTaskCommand = TaskCommand.PAUSE;
            TaskCommand curTaskCommand = _tasksMap.get(requestTask);
            if (null == curTaskCommand) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.pause invalid requestTask");
                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.requestUrl = _from.getPath();
                _loggingService
                    .createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(clientEventPayload)
                    .setMessage("DpsDownloadRunnable.pause invalid requestTask")
                    .send();
                return;
            }
            if (newTaskCommand != curTaskCommand) {
                taskCommandChanged = true;
                _taskCommandsMap.get(curTaskCommand).decrementAndGet();
                _tasksMap.put(requestTask, newTaskCommand);
                _taskCommandsMap.get(newTaskCommand).addAndGet(1);
            }
        }
        if (taskCommandChanged)
            onTaskCommandChanged();
    }

    /**
     * Identical to start, because resuming is just a DOWNLOAD command. doDownload treats a PAUSED
     * download as restartable.
     */
    void resume(final DpsDownloadTask requestTask) {
        boolean taskCommandChanged = false;
        synchronized (_taskLock) {
            TaskCommand newTaskCommand = TaskCommand.DOWNLOAD;
            TaskCommand curTaskCommand = _tasksMap.get(requestTask);
            if (null == curTaskCommand) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.resume invalid requestTask");
                LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                clientEventPayload.requestUrl = _from.getPath();
                _loggingService
                    .createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setPayload(clientEventPayload)
                    .setMessage("DpsDownloadRunnable.resume invalid requestTask")
                    .send();
                return;
            }
            if (newTaskCommand != curTaskCommand) {
                taskCommandChanged = true;
                _taskCommandsMap.get(curTaskCommand).decrementAndGet();
                _tasksMap.put(requestTask, newTaskCommand);
                _taskCommandsMap.get(newTaskCommand).addAndGet(1);
            }
        }
        if (taskCommandChanged)
            onTaskCommandChanged();
    }

    /**
     * Removes the task and its count, and doCancel runs only when the last task has gone. The
     * remaining tasks' commands are not re-evaluated here, so the current state holds until
     * another command arrives.
     */
    void cancel(final DpsDownloadTask requestTask) {
        synchronized (_taskLock) {
            TaskCommand curTaskCommand = _tasksMap.get(requestTask);
            if (null != curTaskCommand) {
                _taskCommandsMap.get(curTaskCommand).decrementAndGet();
                _tasksMap.remove(requestTask);
                if (_tasksMap.isEmpty())
                    doCancel();
            }
        }
    }

    /**
     * Chooses the effective command from the counts: any DOWNLOAD wins, then PAUSE, then CANCEL.
     * For example, with one task on DOWNLOAD and two on PAUSE, the DOWNLOAD count is 1, so
     * doDownload runs. If only UNKNOWN tasks remain, nothing changes and the counts are logged.
     */
    void onTaskCommandChanged() {
        synchronized (_taskLock) {
            if (_taskCommandsMap.get(TaskCommand.DOWNLOAD).get() > 0)
                doDownload();
            else if (_taskCommandsMap.get(TaskCommand.PAUSE).get() > 0)
                doPause();
            else if (_taskCommandsMap.get(TaskCommand.CANCEL).get() > 0)
                doCancel();
            else
                DpsLog.w(DpsLogCategory.DOWNLOAD,
                         "DpsDownloadTaskRunnable.onTaskCommandChanged no-op:\n" +
                         "TaskCommand.UNKNOWN=%d\n" +
                         "TaskCommand.DOWNLOAD=%d\n" +
                         "TaskCommand.PAUSE=%d\n" +
                         "TaskComamnd.CANCEL=%d",
                         _taskCommandsMap.get(TaskCommand.UNKNOWN).get(),
                         _taskCommandsMap.get(TaskCommand.DOWNLOAD).get(),
                         _taskCommandsMap.get(TaskCommand.PAUSE).get(),
                         _taskCommandsMap.get(TaskCommand.CANCEL).get());
        }
    }

    private void doDownload() {
        synchronized (_stateLock) {
            switch (_currentState) {
                // Nothing is running yet, so the state is marked pending and the runnable is
                // handed to the manager. run later sets DOWNLOADING.
                case IDLE:
                    _currentState = State.DOWNLOAD_PENDING;
                    _downloadManager.resumeTaskRunnable(this);
                    break;
                // The download is already requested or running, so the only change is dropping any
                // deferred follow-up.
                case DOWNLOAD_PENDING:
                case DOWNLOADING:
                    _pendingState = State.IDLE;
                    break;
                case PAUSE_PENDING:
                    /**
                     * Change (_pendingState) from (PAUSE) to (DOWNLOAD)
                     */
                    _pendingState = State.DOWNLOAD_PENDING;
                     break;
                // A paused download restarts the same way as from IDLE. run then continues from
                // the length of the temp file the pause kept.
                case PAUSED:
                    _currentState = State.DOWNLOAD_PENDING;
                    _downloadManager.resumeTaskRunnable(this);
                    break;
                // CANCEL_PENDING, CANCELLED, SUCCEEDED and FAILED are not restarted here; the call
                // is only logged.
                default:
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doDownload failed(_currentState=%s)", _currentState.toString());
            }
        }
    }

    private void doPause() {
        synchronized (_stateLock) {
            switch (_currentState) {
                // run has not set DOWNLOADING yet, so the PAUSED result is reported at once
                // instead of waiting for run to end.
                case DOWNLOAD_PENDING:
                    _downloadManager.stopTaskRunnable(this);
                    onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
                    break;
                // run is active, so the state becomes PAUSE_PENDING. If run then ends by
                // interruption, handleException reports PAUSED instead of FAILED.
                case DOWNLOADING:
                    _currentState = State.PAUSE_PENDING;
                    _downloadManager.stopTaskRunnable(this);
                    break;
                // A pause is already under way or done. Clearing the follow-up also drops a resume
                // queued during PAUSE_PENDING, so this later pause wins.
                case PAUSE_PENDING:
                case PAUSED:
                    _pendingState = State.IDLE;
                    break;
                // From IDLE or an end state, pausing is only logged.
                default:
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.doPause failed(_currentState=%s)", _currentState.toString());
            }
        }
    }

    private void doCancel() {
        synchronized (_stateLock) {
            switch (_currentState) {
                // A pause is still in flight, so the cancel is queued. onTaskRunnableDone applies
                // it once the pause lands on PAUSED.
                case PAUSE_PENDING:
                    _pendingState = State.CANCEL_PENDING;
                    break;
                // Nothing is running, so the cancel is reported immediately. Reporting CANCELLED
                // also deletes the temp file in onTaskRunnableDone.
                case PAUSED:
                     _downloadManager.cancelTaskRunnable(this);
                     onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
                     break;
                case DOWNLOAD_PENDING:
                    _downloadManager.cancelTaskRunnable(this);
                    onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
                    break;
                // run is active. It reports CANCELLED through handleException if it ends by
                // interruption while the state is CANCEL_PENDING.
                case DOWNLOADING:
                    /**
                     * Changes (_currentState) from (DOWNLOADING) to (CANCEL_PENDING)
                     */
                    _currentState = State.CANCEL_PENDING;
                    _downloadManager.cancelTaskRunnable(this);
                    break;
                // Cancellation is already requested or done, so only the deferred follow-up is
                // cleared.
                case CANCEL_PENDING:
                case CANCELLED:
                    _pendingState = State.IDLE;
                    break;
                // From IDLE, SUCCEEDED or FAILED, the manager is told to cancel, but no done
                // callback fires and the state stays unchanged.
                default:
                    _downloadManager.cancelTaskRunnable(this);
            }
        }
    }

    /**
     * Forwards progress to every attached task; run always passes 0 as bytesTotal. It is called on
     * the download thread without either lock held.
     */
    private void onTaskRunnableProgress(final long bytesDownloaded, final long bytesTotal) {
        for (DpsDownloadTask curTask : _tasksMap.keySet()) {
            curTask.onTaskRunnableProgress(bytesDownloaded, bytesTotal);
        }
    }

    /**
     * Records the outcome as _currentState, then applies a follow-up deferred during a pause.
     * Every status other than PAUSED deletes the temp file, so only a paused download keeps its
     * partial bytes for a later Range request.
     */
    private void onTaskRunnableDone(final DpsDownloadTaskStatus status, final Throwable throwable) {
        boolean taskDone = true;
        synchronized (_stateLock) {
            switch (status) {
                case PAUSED:
                    _currentState = State.PAUSED;
                    break;
                case CANCELLED:
                    _currentState = State.CANCELLED;
                    break;
                case FAILED:
                    _currentState = State.FAILED;
                    break;
                case SUCCEEDED:
                    _currentState = State.SUCCEEDED;
                    break;
                default:
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid status(%s)", status.toString());
            }
    
            if (State.PAUSED != _currentState)
                _fileUtils.deleteFile(_temp);
    
            // Worked case: while DOWNLOADING, a pause sets PAUSE_PENDING, and a resume then sets
            // _pendingState to DOWNLOAD_PENDING. When run ends as PAUSED, doDownload moves the
            // state from PAUSED to DOWNLOAD_PENDING and the tasks are never told it paused.
            if (State.IDLE != _pendingState && State.PAUSED == _currentState) {
                if (State.DOWNLOAD_PENDING == _pendingState) {
                    taskDone = false;
                    _pendingState = State.IDLE;
                    doDownload();
                } else if (State.CANCEL_PENDING == _pendingState) {
                    taskDone = false;
                    _pendingState = State.IDLE;
                    doCancel();
                } else {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.onTaskDone invalid _pendingState(%s) _currentState(%s)", _pendingState.toString(), _currentState.toString());
                }
            }
        }
        // The tasks are notified after _stateLock is released, so their callbacks run without the
        // state lock held.
        if (taskDone) {
            for (DpsDownloadTask curTask : _tasksMap.keySet()) {
                curTask.onTaskRunnableDone(status, throwable);
            }
        }
    }

    @Override
    public void run() {
        // An interrupt that arrives before the transfer starts is mapped by the current state,
        // just like one during the transfer. Otherwise DOWNLOADING tells doPause and doCancel that
        // they must now wait for run to end.
        synchronized (_stateLock) {
            if (Thread.interrupted()) {
                handleException(new InterruptedException());
                return;
            } else {
                _currentState = State.DOWNLOADING;
            }
        }
        for (DpsDownloadTask curTask : _tasksMap.keySet()) {
            curTask.onTaskRunnableStarted();
        }

        long downloadedBytes = 0;
        // Progress is reported at the first buffer read and then once per 11 reads, because the
        // counter is post-decremented from 10 to 0. So a file shorter than 11 reads reports too.
        int progressReportDelayCount = 0;
        Response response = null;
        InputStream inputStream = null;
        OutputStream fileOutputStream = null;
        // The interrupt flag is checked between each blocking step below. A pending stop therefore
        // surfaces as InterruptedException and reaches handleException.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            _fileUtils.ensureDirExists(_temp.getParentFile(), FileUtils.DirectoryLocation.CACHE);
            // A temp file left by an earlier paused run sets the resume offset. For example, 5000
            // bytes already on disk leads makeRequest to send Range: bytes=5000-.
            if (_temp.exists()) {
                downloadedBytes = _temp.length();
            }
            if (Thread.interrupted()) throw new InterruptedException();

            EdgeAuthToken authToken = fetchEdgeAuthToken();
            if (Thread.interrupted()) throw new InterruptedException();

            String fromUrl = getDownloadFromURL().toString();
            boolean rangeRequest;
            int responseCode;
            // At most one retry follows the first request. rangeRequest switches that retry to the
            // escaped URL, and a 401 or 403 while a token was sent invalidates and refetches the
            // token. Both can apply to the same retry.
            rangeRequest = false;
            try {
                response = makeRequest(fromUrl, downloadedBytes, authToken);
                if (!response.isSuccessful()) {
                    int code = response.code();
                    // On 404 or an I/O failure, retry with an escaped URL
                    if (code == 404) {
                        rangeRequest = true;
                    }
                }
            } catch (IOException ioe) {
                // After an I/O error, response stays null, so the auth check below is skipped and
                // the retry has to supply the response.
                rangeRequest = true;
            }
            boolean needsRetry = rangeRequest;
            if (authToken != null && response != null && !response.isSuccessful()) {
                responseCode = response.code();
                if (responseCode == 401 || responseCode == 403) {
                    authToken.invalidate();
                    authToken = fetchEdgeAuthToken();
                    needsRetry = true;
                }
            }
            if (rangeRequest) {
                closeResponseAndInputStream(response, inputStream);
                fromUrl = _fileUtils.getEscapedPath(fromUrl);
            }
            if (Thread.interrupted()) throw new InterruptedException();
            if (needsRetry) {
                response = makeRequest(fromUrl, downloadedBytes, authToken);
            }

            if (Thread.interrupted()) throw new InterruptedException();

            // The response checked here is from whichever request ran last. A failure becomes a
            // DistributionException, which handleException reports as FAILED.
            responseCode = response.code();
            if (!response.isSuccessful()) {
                if (responseCode == 401) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "401: Entitlement authorization credentials invalid " + fromUrl);
                    LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                    clientEventPayload.httpStatusCode = Integer.toString(responseCode);
                    clientEventPayload.requestUrl = fromUrl;
                    clientEventPayload.message = "401: Entitlement authorization credentials invalid ";
                    _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(clientEventPayload)
                        .send();
                } else if (responseCode == 403) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "403: Entitlement ticket missing valid product ids " + fromUrl);
                    LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                    clientEventPayload.httpStatusCode = Integer.toString(responseCode);
                    clientEventPayload.requestUrl = fromUrl;
                    clientEventPayload.message = "403: Entitlement ticket missing valid product ids ";
                    _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.EntitlementError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.entitlement)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(clientEventPayload)
                        .send();
                } else {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP request failed " + fromUrl);
                    LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                    clientEventPayload.httpStatusCode = Integer.toString(responseCode);
                    clientEventPayload.requestUrl = fromUrl;
                    clientEventPayload.message = "HTTP request failed ";
                    _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.failureResponse)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.RequestFailed)
                        .setPayload(clientEventPayload)
                        .send();
                }

                // Logs the request headers and the server's x-dps-request-id value, so a failed
                // request can be matched on the server side.
                DpsLog.e(DpsLogCategory.DOWNLOAD, "Request:\n%s\nResponse:\n%s: %s",
                         response.request().headers().toString(), "x-dps-request-id",
                         response.header("x-dps-request-id"));
                throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE,
                                                "Http request failed",
                                                new IOException(),
                                                response.request().url().toString(),
                                                response.code());
            }

            // The status is only checked for a resumed download. 206 continues, 200 restarts from
            // zero, and any other success code is only logged while the transfer proceeds.
            if (0L != downloadedBytes) {
                if (200 == responseCode) {
                    /**
                     * The server ignored the (Range) header and sent the whole file,
                     *   so the download restarts from the beginning.
                     */
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns 200 instead of 206: %s", fromUrl);
                    _fileUtils.deleteFile(_temp);
                    downloadedBytes = 0;
                } else if (HttpURLConnection.HTTP_PARTIAL != responseCode) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "HTTP rangeRequest returns %d instead of 206: %s", responseCode, fromUrl);
                    LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                    clientEventPayload.httpStatusCode   = Integer.toString(responseCode);
                    clientEventPayload.requestUrl       = fromUrl;
                    clientEventPayload.message          = "Expected response code was 206";
                    _loggingService
                        .createLogBuilder()
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.unexpectedResponse)
                        .setPayload(clientEventPayload)
                        .send();
                }
            }

            fileOutputStream = _fileUtils.createFileOutputStream(_temp);

            inputStream = response.body().byteStream();

            if (Thread.interrupted())
                throw new InterruptedException();

            // Reads in 16 KB blocks until read returns -1. The reported progress includes the
            // resume offset.
            byte[] byteBuffer = new byte[16384];
            int bytesRead = -1;
            while ((bytesRead = inputStream.read(byteBuffer)) > 0) {
                fileOutputStream.write(byteBuffer, 0, bytesRead);
                downloadedBytes += bytesRead;
                if (0 == progressReportDelayCount--) {
                    onTaskRunnableProgress(downloadedBytes, 0L);
                    progressReportDelayCount = 10;
                }
            }

            // The streams are closed before hashing so the temp file holds every byte. The finally
            // block closes them again to cover the exception paths.
            closeResponseAndInputStream(response, inputStream);

            closeCloseable(fileOutputStream);

            if (Thread.interrupted()) throw new InterruptedException();

            if (_md5 != null) { // Verify MD5 checksum
                // md5File returns null on any failure, and null never equals the decoded array, so
                // a hashing failure counts as a mismatch. Malformed Base64 in _md5 makes decode
                // throw, which ends the run as FAILED.
                boolean isEqual = Arrays.equals(Base64.decode(_md5, Base64.DEFAULT), md5File(_temp));
                if (!isEqual) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "MD5 doesn't match: %s", fromUrl);
                    _fileUtils.deleteFile(_temp);
                    LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
                    clientEventPayload.requestUrl = fromUrl;
                    _loggingService
                        .createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.DownloadError)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.MD5Mismatch)
                        .setPayload(clientEventPayload)
                        .send();
                    throw new DistributionException(ViewerExceptionCode.INVALID_MD5,
                                                    "Http request failed",
                                                    new IOException(),
                                                    response.request().url().toString(),
                                                    -1);
                }
            }

            // The temp file moves to its destination only after verification has passed or been
            // skipped.
            File file = getDownloadToFile();
            _fileUtils.ensureDirExists(file.getParentFile(), FileUtils.DirectoryLocation.FINAL);
            if (Thread.interrupted()) throw new InterruptedException();

            _fileUtils.moveFile(_temp, file);
            onTaskRunnableDone(DpsDownloadTaskStatus.SUCCEEDED, null);
        }
        catch (Exception e) {
            // Every exception, interrupts included, ends in exactly one onTaskRunnableDone call
            // through handleException.
            handleException(e);
        }
        finally {
            // Closing again here covers early exits. The interrupt flag is then cleared so it does
            // not carry over into the next work run on this thread.
            closeCloseable(fileOutputStream);
            closeResponseAndInputStream(response, inputStream);
            /**
             * Clear interrupted flag
             */
            Thread.interrupted();
        }
    }

    /**
     * Builds and executes one blocking OkHttp call. A non-zero offset adds an open-ended Range
     * header, so 5000 gives bytes=5000-. The extra headers are added next and the token's headers
     * are set last, and an IOException propagates to run.
     */
    private Response makeRequest(String url, long downloadedBytes, EdgeAuthToken edgeAuthToken) throws IOException {
        Request.Builder builder = _httpUtils.createRequestBuilder();
        builder.url(url);

        if (downloadedBytes != 0) {
            builder.addHeader("Range", "bytes=" + downloadedBytes + "-");
        }
        _httpUtils.addHeaders(builder, _headers);

        if (edgeAuthToken != null) {
            _httpUtils.setHeaders(builder, edgeAuthToken.getHeaders());
        }

        Request request = builder.build();
        Call call = _httpUtils.getHttpClient().newCall(request);
        return call.execute();
    }

    /**
     * Thumbnails and content use different entitlement token calls. run treats a null token as
     * none and sends no token headers.
     */
    private EdgeAuthToken fetchEdgeAuthToken() {
        return _isThumbnailDownload ? _entitlementHelper.fetchThumbnailEdgeAuthToken(_entity)
                                    : _entitlementHelper.fetchContentEdgeAuthToken(_entity, _parentCollection);
    }

    /**
     * An interrupt reports PAUSED in PAUSE_PENDING or PAUSED, and CANCELLED in CANCEL_PENDING or
     * CANCELLED. In any other state, and for every non-interrupt exception, it reports FAILED with
     * the exception. Checking InterruptedIOException covers an interrupt that surfaces inside the
     * HTTP read.
     */
    private void handleException(Exception e) {
        if (e instanceof InterruptedIOException || e instanceof InterruptedException) {
            if ((State.PAUSE_PENDING == _currentState) || (State.PAUSED == _currentState)) {
                onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
            } else if ((State.CANCEL_PENDING == _currentState) || (State.CANCELLED == _currentState)) {
                onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
            } else {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "DpsDownloadRunnable.run is interrupted(%s): %s", _currentState, getDownloadFromURL());
                onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, e);
            }
        } else {
            String fromUrl = getDownloadFromURL().toString();
            LoggingService.ClientEventPayload clientEventPayload = new LoggingService.ClientEventPayload();
            clientEventPayload.requestUrl = fromUrl;
            clientEventPayload.message    = "DpsDownloadRunnable receives an exception ";
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "DpsDownloadRunnable receives an exception " + fromUrl);
            _loggingService
                .createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setPayload(clientEventPayload)
                .send();
            onTaskRunnableDone(DpsDownloadTaskStatus.FAILED, e);
        }
    }

    /**
     * Accepts nulls and does not throw. A close failure is logged instead, so cleanup in finally
     * does not replace the outcome already reported.
     */
    private void closeResponseAndInputStream(Response response, InputStream inputStream) {
        if (response != null && response.body() != null) {
            response.body().close();
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close input stream");
                _loggingService
                    .createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setMessage("Failed to close input stream")
                    .send();
            }
        }
    }

    /**
     * Closes the object and logs an IOException instead of throwing it, so callers in finally
     * blocks continue.
     */
    private void closeCloseable(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to close object");
                _loggingService
                    .createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setMessage("Failed to close object")
                    .send();
            }
        }
    }

    /**
     * Streams the file through MD5 in 4 KB blocks and returns the 16-byte digest. It returns null
     * if getting the digest, opening the file or reading it fails.
     */
    private byte[] md5File(File f) {
        InputStream is = null;
        byte[] digest = null;
        try {
            byte[] buffer = new byte[4096];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            is = new BufferedInputStream(new FileInputStream(f));
            int bytesRead;
            while((bytesRead = is.read(buffer)) != -1){
                md5.update(buffer, 0, bytesRead);
            }
            digest = md5.digest();
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "Failed to MD5 downloaded file: %s", f.getAbsolutePath());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }
        return digest;
    }
}
