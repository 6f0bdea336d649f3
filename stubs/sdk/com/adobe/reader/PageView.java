// Stand-in for the second PDF engine's page view (com.adobe.reader, not served by any registry),
// written from pdf/TetraPdfDocument, PdfDocument and PdfAssetRenderer. A renderer is not rebuilt:
// on ARViewer's worker thread, openDocument checks that the file is a PDF, calls the document's
// onOpened() and then does what getPageBitmap does: draw the requested patch (srcRect) as a plain
// white page and answer the document's onPageBitmapReady(0, pageNum, bitmap, cropBox), with the
// page's declared size as crop box. A file that is not a PDF is answered with status 1, a bitmap
// that does not fit in memory with status 7. A request cancelled or closed before its turn is
// dropped without an answer (the caller has already given up on it). The document is the app's
// TetraPdfDocument, typed Object so this stand-in does not depend on it; its two public callbacks
// are called by name.
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.pdf.PdfPageBitmapRequest;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

public class PageView
{
    private final Object _document;
    private final AtomicInteger _requestGeneration = new AtomicInteger();
    private volatile boolean _closed;

    public PageView(Object document)
    {
        _document = document;
    }

    public void openDocument(final PdfPageBitmapRequest request)
    {
        final int generation = _requestGeneration.get();
        ARViewer.workerThread().execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isCurrent(generation))
                {
                    return;
                }
                if (!isPdf(request.filePath))
                {
                    pageBitmapReady(1, request.pageNum, null, null);
                    return;
                }
                callDocument("onOpened", new Class<?>[0]);
                render(request);
            }
        });
    }

    public void getPageBitmap(final PdfPageBitmapRequest request)
    {
        final int generation = _requestGeneration.get();
        ARViewer.workerThread().execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (isCurrent(generation))
                {
                    render(request);
                }
            }
        });
    }

    public void cancelGetPageBitmap()
    {
        _requestGeneration.incrementAndGet();
    }

    public void closeDocument()
    {
        _closed = true;
    }

    private boolean isCurrent(int generation)
    {
        return !_closed && generation == _requestGeneration.get();
    }

    private void render(PdfPageBitmapRequest request)
    {
        int width = request.srcRect != null ? request.srcRect.width() : request.declaredSize.width;
        int height = request.srcRect != null ? request.srcRect.height() : request.declaredSize.height;
        Bitmap bitmap;
        try
        {
            bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            pageBitmapReady(7, request.pageNum, null, null);
            return;
        }
        bitmap.eraseColor(Color.WHITE);
        Rect cropBox = request.declaredSize != null
                ? new Rect(0, 0, request.declaredSize.width, request.declaredSize.height)
                : new Rect(0, 0, width, height);
        pageBitmapReady(0, request.pageNum, bitmap, cropBox);
    }

    private void pageBitmapReady(int status, int pageNum, Bitmap bitmap, Rect cropBox)
    {
        callDocument("onPageBitmapReady", new Class<?>[] {int.class, int.class, Bitmap.class, Rect.class},
                status, pageNum, bitmap, cropBox);
    }

    private void callDocument(String method, Class<?>[] parameterTypes, Object... arguments)
    {
        try
        {
            _document.getClass().getMethod(method, parameterTypes).invoke(_document, arguments);
        }
        catch (InvocationTargetException e)
        {
            if (e.getCause() instanceof RuntimeException)
            {
                throw (RuntimeException) e.getCause();
            }
            if (e.getCause() instanceof Error)
            {
                throw (Error) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("The document has no " + method, e);
        }
    }

    private static boolean isPdf(String filePath)
    {
        if (filePath == null)
        {
            return false;
        }
        byte[] head = new byte[1024];
        int count;
        try
        {
            InputStream in = new FileInputStream(filePath);
            try
            {
                count = in.read(head);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return count > 0 && new String(head, 0, count, Charset.forName("ISO-8859-1")).contains("%PDF-");
    }
}
