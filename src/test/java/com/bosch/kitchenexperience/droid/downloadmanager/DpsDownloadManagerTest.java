/*
 * Tests DpsDownloadManager, taken from the application graph. A download that StandInServer
 * answers with 404 must report FAILED through its IDpsDownloadTaskResponse. It must also produce a
 * DownloadError client event carrying httpStatusCode=404 among the server's logged events.
 * adjustThreadPoolSize must size the private download pool, read by reflection, to 4 threads on
 * EDGE mobile data and 16 on Wi-Fi. The server is stopped after each test.
 */
package com.bosch.kitchenexperience.droid.downloadmanager;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A download the edge answers with not found fails and sends its client event to the logging
 * endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsDownloadManagerTest
{
    @After
    public void stopServer()
    {
        StandInServer.stop();
    }

    @Test
    public void aFailedDownloadLogsItsClientEvent() throws Exception
    {
        StandInServer server = StandInServer.start(StandInServer.DEFAULT_PORT);
        AppDriver.prepareDevice();
        // Capacity one: add throws IllegalStateException if onTaskDone were called a second time
        // before the poll takes the first status.
        final BlockingQueue<DpsDownloadTaskStatus> done = new ArrayBlockingQueue<DpsDownloadTaskStatus>(1);
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        String url = server.getBaseUrl() + "/publication/retired-project/images/thumbnail.png";

        // The temporary file and the final file sit in the app's cache folder; the other arguments
        // go in as null and false.
        MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class).createDownload(new URL(url),
                new File(folder, "thumbnail.tmp"), new File(folder, "thumbnail.png"), null, null, null, null, false,
                new IDpsDownloadTaskResponse()
                {
                    @Override public void onTaskStarted(DpsDownloadTask task) { }
                    @Override public void onTaskProgress(DpsDownloadTask task, long bytesDownloaded, long bytesTotal) { }
                    @Override public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable error)
                    {
                        done.add(status);
                    }
                }).start();

        // poll returns null after five seconds if onTaskDone never ran, so the test fails instead
        // of hanging.
        assertEquals(DpsDownloadTaskStatus.FAILED, done.poll(5, TimeUnit.SECONDS));
        // The event is sent to the server asynchronously, so the test polls, and the current event
        // list is the failure message.
        assertTrue(server.getLoggedEvents().toString(), AppDriver.runUntil(20000, () -> {
            for (Map<String, String> event : server.getLoggedEvents()) {
                // An event counts only if its code is DownloadError and its data text carries the
                // 404 status.
                if ("DownloadError".equals(event.get("code")) && event.get("data").contains("httpStatusCode=404")) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void movingFromSlowMobileDataToWifiGrowsTheDownloadPool() throws Exception
    {
        AppDriver.prepareDevice();
        DpsDownloadManager manager = MainApplication.getApplication().getApplicationGraph().get(DpsDownloadManager.class);
        // Reads the private field by name, so renaming it makes getDeclaredField throw
        // NoSuchFieldException.
        Field field = DpsDownloadManager.class.getDeclaredField("_downloadThreadPool");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(manager);

        manager.adjustThreadPoolSize(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE);
        // Core and maximum sizes must both be 4 on EDGE, and both grow to 16 on Wi-Fi: a
        // fixed-size pool in each case.
        assertEquals(4, pool.getCorePoolSize());
        assertEquals(4, pool.getMaximumPoolSize());
        manager.adjustThreadPoolSize(ConnectivityManager.TYPE_WIFI, 0);
        assertEquals(16, pool.getCorePoolSize());
        assertEquals(16, pool.getMaximumPoolSize());
    }
}
