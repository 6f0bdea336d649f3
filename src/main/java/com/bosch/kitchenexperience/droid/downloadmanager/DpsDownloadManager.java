/*
 * Runs file downloads on a shared thread pool and sizes that pool from the current network type.
 * createDownload checks its arguments, then, under the manager's lock, reuses or builds one
 * DpsDownloadRunnable per destination path and wraps it in a new DpsDownloadTask for the caller.
 * The package-private resume, stop and cancel methods submit a runnable to the pool, cancel its
 * Future and drop its path entry, all under that same lock, so the two maps change together. The
 * pool size starts from the active network in the constructor and follows later network-change
 * signals.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.logging.LoggingService;
import com.bosch.kitchenexperience.droid.model.Collection;
import com.bosch.kitchenexperience.droid.model.Entity;
import com.bosch.kitchenexperience.droid.signal.PropertyChange;
import com.bosch.kitchenexperience.droid.signal.Signal;
import com.bosch.kitchenexperience.droid.utils.NameValuePair;
import com.bosch.kitchenexperience.droid.utils.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DpsDownloadManager {

    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;
    /**
     * Static, so sizes chosen by adjustThreadPoolSize carry over to any later instance; 16 is used
     * when no active network is found at construction.
     */
    private static int _corePoolSize = 16;
    private static int _maxPoolSize = 16;

    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;
    @Inject
    LoggingService _loggingService;
    @Inject
    NetworkUtils _networkUtils;

    private final ConnectivityManager _connectivityMgr;
    private final BlockingQueue<Runnable> _downloadWorkQueue;
    private final ThreadPoolExecutor _downloadThreadPool;
    /**
     * Maps a destination path, taken from File.toString, to the runnable downloading it; entries
     * are removed only in cancelTaskRunnable.
     */
    private final Map<String, DpsDownloadRunnable> _currentRunnableMap;
    /**
     * Holds the Future for each submitted runnable so stopTaskRunnable can cancel it; resubmitting
     * the same runnable replaces the earlier Future.
     */
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    @Inject
    public DpsDownloadManager() {
        // Must run first: it fills _networkUtils and the other injected fields, and the signal
        // registration below would throw a NullPointerException without it.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        Context applicationContext = MainApplication.getApplication().getApplicationContext();
        // With no context there is no ConnectivityManager and no active network, so the pool keeps
        // the static sizes as they are.
        _connectivityMgr = (applicationContext == null)
                ? null
                : (ConnectivityManager) applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (_connectivityMgr == null)
                ? null
                : _connectivityMgr.getActiveNetworkInfo();
        // Here this only updates the static sizes, which the pool constructor below then reads;
        // for example, an EDGE mobile connection gives a pool of 4 threads.
        if (activeNetwork != null)
            adjustThreadPoolSize(activeNetwork.getType(), activeNetwork.getSubtype());

        // The queue is unbounded, so ThreadPoolExecutor never starts threads beyond the core size,
        // and the core size is what limits concurrent downloads.
        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        _downloadThreadPool = new ThreadPoolExecutor(_corePoolSize, _maxPoolSize, 0l,
                KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);

        // The handler field is already set here, since field initializers run before the
        // constructor body.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();
        _submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * Returns null, after logging and sending a DownloadError event, when the url, temp file,
     * destination file or response is null; only the first missing one, in that order, is
     * reported. md5, headers, entity and collection are passed on unchecked.
     */
    public DpsDownloadTask createDownload(URL downloadFrom,
            File downloadTempFile,
            File downloadToFile,
            String md5,
            List<NameValuePair> headers,
            Entity downloadEntity,
            Collection collection,
            boolean isThumbnailDownload,
            IDpsDownloadTaskResponse downloadResponse) {
        DpsDownloadTask task = null;
        DpsDownloadRunnable taskRunnable = null;

        String errorMessage = null;
        if (downloadFrom == null) {
            errorMessage = "url parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (downloadTempFile == null) {
            errorMessage = "temp parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (downloadToFile == null) {
            errorMessage = "destination parameter passed to DpsDownloadManager.createDownload is null";
        }
        else if (downloadResponse == null) {
            errorMessage = "response parameter passed to DpsDownloadManager.createDownload is null";
        }
        if (errorMessage != null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, errorMessage);
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.DownloadError)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                    .setMessage(errorMessage)
                    .send();
        }
        else {
            // Downloads to the same destination file share one runnable.
            synchronized (this) {
                String toFilePath = downloadToFile.toString();
                // A later request for a destination already in the map gets the existing runnable,
                // and its own url, md5, headers and other arguments are not used.
                taskRunnable = _currentRunnableMap.get(toFilePath);
                if (taskRunnable == null) {
                    taskRunnable = _downloadRunnableFactory.createRunnable(this,
                            downloadFrom, downloadTempFile, downloadToFile, md5,
                            headers, downloadEntity, collection, isThumbnailDownload);
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "DpsDownloadManager.createRunnable(%d)", taskRunnable.hashCode());
                    _currentRunnableMap.put(toFilePath, taskRunnable);
                }
            }
            // Built outside the lock; each call returns a new task even when the runnable is
            // shared, and the task constructor attaches itself to the runnable.
            task = new DpsDownloadTask(taskRunnable, downloadResponse);
            DpsLog.v(DpsLogCategory.DOWNLOAD,
                    "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
                    task.hashCode(), taskRunnable.hashCode());
        }

        return task;
    }

    /**
     * The pool wraps the runnable in a Future, which is kept for stopTaskRunnable; the lock keeps
     * the submit and the map entry together.
     */
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            Future<?> taskFuture = _downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, taskFuture);
        }
    }

    /**
     * Does nothing if the runnable was never submitted or was already stopped. A finished or
     * cancelled Future is only dropped from the map; an active one is cancelled with interruption,
     * and the pool is asked to remove the runnable from its queue.
     */
    void stopTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            Future<?> taskFuture = _submittedRunnableMap.get(taskRunnable);
            if (taskFuture != null) {
                _submittedRunnableMap.remove(taskRunnable);
                if (!taskFuture.isDone() && !taskFuture.isCancelled()) {
                    DpsLog.v(DpsLogCategory.DOWNLOAD,
                            "DpsDownloadManager.stopTaskRunnable(%d)", taskRunnable.hashCode());
                    taskFuture.cancel(true);
                    _downloadThreadPool.remove(taskRunnable);
                }
            }
        }
    }

    /**
     * Dropping the path entry means the next createDownload for the same destination builds a
     * fresh runnable. The nested stopTaskRunnable takes the same monitor again, which Java allows
     * because the lock is reentrant.
     */
    void cancelTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            String toFilePath = taskRunnable.getDownloadToFile().toString();
            _currentRunnableMap.remove(toFilePath);
            stopTaskRunnable(taskRunnable);
        }
    }

    /**
     * Resizes only when the new network object differs from the old one and is connected; a
     * disconnect leaves the pool size unchanged.
     */
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
            new Signal.Handler<PropertyChange<NetworkUtils>>() {
                @Override
                public void onDispatch(PropertyChange<NetworkUtils> networkChanges) {
                    NetworkInfo oldNetwork = (NetworkInfo) networkChanges.getOldValue();
                    NetworkInfo newNetwork = (NetworkInfo) networkChanges.getNewValue();
                    if (newNetwork != oldNetwork && newNetwork != null && newNetwork.isConnected()) {
                        adjustThreadPoolSize(newNetwork.getType(), newNetwork.getSubtype());
                    }
                }
            };

    /**
     * Picks sizes from the network type and subtype, then applies them to a live pool. For
     * example, mobile UMTS gives 4, mobile LTE gives 16, an unlisted mobile subtype keeps the
     * previous sizes, and Wi-Fi or any other type gives 16; core and max always end up equal.
     */
    void adjustThreadPoolSize(int networkType, int networkSubType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkSubType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        _corePoolSize = 4;
                        _maxPoolSize = 4;
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        _corePoolSize = 16;
                        _maxPoolSize = 16;
                        break;

                    default:
                        break;
                }
                break;

            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_WIMAX:
            default:
                _corePoolSize = 16;
                _maxPoolSize = 16;
                break;
        }

        // Null during the constructor call, because the pool is not built yet. Shrinking from 16
        // to 4 sets core before max, while growing from 4 to 16 raises max first, so the core size
        // never exceeds the maximum.
        if (_downloadThreadPool != null && _downloadThreadPool.getCorePoolSize() != _corePoolSize) {
            if (_corePoolSize > _downloadThreadPool.getMaximumPoolSize()) {
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
            }
            _downloadThreadPool.setCorePoolSize(_corePoolSize);
            _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
        }
    }

}
