/*
 * Each handle has its own released flag, while the reference count lives in the SharedBitmap that
 * all handles on one bitmap point to. toPdf adds a reference and a second handle, and each release
 * removes one. Only the release that takes the count to zero hands the bitmap back to the pool. A
 * handle's flag and options are guarded by its own monitor and the shared count by an atomic. The
 * draw rect, viewport and scale are plain fields that toPdf copies into the new handle.
 */
package com.bosch.kitchenexperience.droid.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A handle on a bitmap shared through the {@link BitmapPool}. Every handle holds one reference;
 * when the last handle on a bitmap is released, the bitmap goes back to the pool for reuse.
 */
public class RefCountedBitmap
{
    /**
     * The bitmap and its reference count, shared by every handle made from it (see {@link #toPdf()}).
     */
    static final class SharedBitmap
    {
        final BitmapPool _pool;
        final Bitmap _bitmap;
        /**
         * Starts at 1 for the handle created together with it.
         */
        final AtomicInteger _referenceCount = new AtomicInteger(1);

        SharedBitmap(final BitmapPool pool, final Bitmap bitmap)
        {
            _pool = pool;
            _bitmap = bitmap;
        }
    }

    private final SharedBitmap _sharedBitmap;
    /**
     * Belongs to this handle only. It makes getBitmap return null and keeps a second release from
     * dropping the count again.
     */
    private boolean _released = false;
    /**
     * May reference the bitmap as inBitmap, and release clears that.
     */
    private Options _options;
    protected Rect _drawRect = null;
    protected Rect _viewport = null;
    protected float _scalingFactor = 1.0f;

    RefCountedBitmap(final SharedBitmap sharedBitmap, final Options options)
    {
        _sharedBitmap = sharedBitmap;
        _options = options;
    }

    /**
     * Returns null once this handle has been released.
     */
    public synchronized Bitmap getBitmap()
    {
        return _released ? null : _sharedBitmap._bitmap;
    }

    /**
     * Drops this handle's reference. Releasing a handle twice is logged and ignored.
     */
    public void release()
    {
        synchronized (this)
        {
            // Releasing twice would take the count down one extra time and could give the bitmap
            // back to the pool while another handle still uses it.
            if (_released)
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap.release() called on a released bitmap");
                return;
            }
            _released = true;

            // The decode options must not keep the bitmap alive once it is back in the pool.
            if (_options != null && _options.inBitmap == _sharedBitmap._bitmap)
            {
                _options.inBitmap = null;
            }
            _options = null;
        }

        // Runs outside this handle's lock, so this handle's lock is not held while
        // onBitmapReleased takes the pool's lock. Example: handle A and its PDF handle B give
        // count 2. A's release leaves 1 and does nothing more. B's release reaches 0 and calls the
        // pool.
        if (_sharedBitmap._referenceCount.decrementAndGet() == 0)
        {
            _sharedBitmap._pool.onBitmapReleased(_sharedBitmap._bitmap);
        }
    }

    public synchronized void setOptions(final Options options)
    {
        _options = options;
    }

    /**
     * The rectangle of the view the bitmap is drawn into; null when it covers the whole view.
     */
    public Rect getDrawRect()
    {
        return _drawRect;
    }

    public Rect getViewport()
    {
        return _viewport;
    }

    public float getScalingFactor()
    {
        return _scalingFactor;
    }

    /**
     * Returns a new PDF handle on the same bitmap, holding its own reference: this handle still has
     * to be released.
     */
    public RefCountedPdfBitmap toPdf()
    {
        synchronized (this)
        {
            if (_released)
            {
                throw new IllegalStateException("RefCountedBitmap.toPdf() called on a released bitmap");
            }
        }

        // The count is raised before the new handle exists, so it already includes that handle.
        _sharedBitmap._referenceCount.incrementAndGet();
        // Both handles share the same options object, and each handle's release clears an inBitmap
        // that points at this bitmap.
        final RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_sharedBitmap, _options);
        pdfBitmap._drawRect = _drawRect;
        pdfBitmap._viewport = _viewport;
        pdfBitmap._scalingFactor = _scalingFactor;
        return pdfBitmap;
    }
}
