// Stand-in for the second PDF engine's application object (com.adobe.reader, not served by any
// registry), written from pdf/TetraPdfLibrary. ApplicationModule lists it in staticInjections, so
// it has one static @Inject field of a type the graph provides (the application Context); init()
// sets the same field. Its page bitmap pool keeps no bitmaps (PageView draws each page anew), so a
// new document has nothing to drop.
package com.adobe.reader;

import android.content.Context;

import javax.inject.Inject;

public final class ARApp
{
    @Inject
    static Context _appContext;

    private static final PageBitmapPool _bitmapPool = new PageBitmapPool();

    private ARApp()
    {
    }

    public static void init(Context context)
    {
        _appContext = context.getApplicationContext();
    }

    public static PageBitmapPool getBitmapPool()
    {
        return _bitmapPool;
    }

    public static final class PageBitmapPool
    {
        public void onNewPDFDocument()
        {
        }
    }
}
