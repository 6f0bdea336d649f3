// Stand-in for the second PDF engine's viewer (com.adobe.reader, not served by any registry),
// written from pdf/TetraPdfLibrary: one worker thread runs the posted work and PageView's
// rendering in order. It keeps no page cache, so trimCache has nothing to trim. The library
// argument is the app's TetraPdfLibrary, typed Object so this stand-in does not depend on it.
package com.adobe.reader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ARViewer
{
    private static ExecutorService _workerThread;

    public ARViewer(Context context, Object pdfLibrary)
    {
        workerThread();
    }

    public void postToWorkerThread(Runnable runnable)
    {
        workerThread().execute(runnable);
    }

    public void trimCache(ARDocViewManager docViewManagerExcluded)
    {
    }

    static synchronized ExecutorService workerThread()
    {
        if (_workerThread == null)
        {
            _workerThread = Executors.newSingleThreadExecutor(new ThreadFactory()
            {
                @Override
                public Thread newThread(Runnable runnable)
                {
                    Thread thread = new Thread(runnable, "ARViewer worker");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return _workerThread;
    }
}
