/*
 * Keeps released mutable bitmaps in a list, most recently released first, together with a running
 * byte total. Every bitmap it hands out is wrapped in a RefCountedBitmap, whose last release calls
 * back onBitmapReleased. getBitmap first looks for an exact width, height and config match in the
 * list. If none is found, it checks heap room, drains the pool and checks again before allocating.
 * Byte sizes come from the same BitmapUtils estimate when a bitmap enters and when it leaves the
 * list, so _freeBytes stays consistent. The methods that touch the list are synchronized on the
 * pool.
 */
package com.bosch.kitchenexperience.droid.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Color;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;

import java.util.Iterator;
import java.util.LinkedList;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out ref-counted bitmaps and keeps the released ones for reuse, so that pages of the same
 * size do not allocate a new bitmap each time they are drawn.
 */
@Singleton
public class BitmapPool
{
    /**
     * Released bitmaps are kept up to this part of the maximum heap; beyond it they are recycled.
     */
    private static final float MAX_POOLED_FRACTION_OF_HEAP = 0.25f;

    private final BitmapUtils _bitmapUtils;
    /**
     * New releases go to the front and the search starts at the front, so the most recently
     * released match is reused first.
     */
    private final LinkedList<Bitmap> _freeBitmaps = new LinkedList<Bitmap>();
    /**
     * The estimated size of everything in _freeBitmaps. It is kept in step on add, reuse and
     * drain.
     */
    private long _freeBytes = 0;

    @Inject
    public BitmapPool(final BitmapUtils bitmapUtils)
    {
        _bitmapUtils = bitmapUtils;
    }

    /**
     * Returns a bitmap of the given size and config: a released one of the same size and config when
     * the pool has one (erased to transparent if eraseReused), otherwise a new one. Returns null for
     * an empty size or when there is not enough memory for a new bitmap.
     */
    public synchronized RefCountedBitmap getBitmap(final Dimension dimension, final Bitmap.Config config, final boolean eraseReused)
    {
        if (dimension.width <= 0 || dimension.height <= 0)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap() asked for an empty %dx%d bitmap", dimension.width, dimension.height);
            return null;
        }

        final Iterator<Bitmap> iterator = _freeBitmaps.iterator();
        while (iterator.hasNext())
        {
            final Bitmap bitmap = iterator.next();
            // Only an exact match of width, height and config is reused. A larger bitmap is never
            // cut down to fit.
            if (bitmap.getWidth() == dimension.width && bitmap.getHeight() == dimension.height && bitmap.getConfig() == config)
            {
                iterator.remove();
                // Subtracts the same estimate that was added on release, so the total returns to
                // what it was before that release.
                _freeBytes -= getByteCount(bitmap);
                if (eraseReused)
                {
                    bitmap.eraseColor(Color.TRANSPARENT);
                }
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap() reused %dx%d", dimension.width, dimension.height);
                // A reused bitmap gets a new handle with no options and a fresh count of 1.
                return wrap(bitmap, null);
            }
        }

        // When there is not enough room, draining recycles the pooled bitmaps to give their memory
        // back before the second check. Only a second failure returns null.
        if (!canCreateBitmap(dimension.width, dimension.height, config))
        {
            drain();
            if (!canCreateBitmap(dimension.width, dimension.height, config))
            {
                DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap() no memory for %dx%d", dimension.width, dimension.height);
                return null;
            }
        }

        try
        {
            return wrap(Bitmap.createBitmap(dimension.width, dimension.height, config), null);
        }
        catch (final OutOfMemoryError anOom)
        {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap() out of memory for %dx%d", dimension.width, dimension.height);
            drain();
            return null;
        }
    }

    /**
     * Takes a bitmap decoded elsewhere into the pool's reference counting. Returns null for a null
     * bitmap.
     */
    public RefCountedBitmap refCountBitmap(final Bitmap bitmap, final Options options)
    {
        // The options are kept on the handle, so release can clear an inBitmap that points at this
        // bitmap.
        return bitmap == null ? null : wrap(bitmap, options);
    }

    public RefCountedPdfBitmap refCountPdfBitmap(final Bitmap bitmap, final Options options)
    {
        // Starts a shared count of 1 directly in a PDF handle, without making a plain handle
        // first.
        return bitmap == null ? null : new RefCountedPdfBitmap(new RefCountedBitmap.SharedBitmap(this, bitmap), options);
    }

    /**
     * True if the heap still has room for a bitmap of this size next to what is in use.
     */
    public boolean canCreateBitmap(final int width, final int height, final Bitmap.Config config)
    {
        final Runtime runtime = Runtime.getRuntime();
        final long usedBytes = runtime.totalMemory() - runtime.freeMemory();
        // A null config is sized as ARGB_8888.
        final long neededBytes = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config == null ? Bitmap.Config.ARGB_8888 : config);
        // Example: maxMemory 256 MB, 240 MB in use and 20 MB needed give 260 > 256, which is
        // false.
        return usedBytes + neededBytes <= runtime.maxMemory();
    }

    /**
     * Recycles every bitmap the pool keeps for reuse. Bitmaps still referenced are not touched.
     */
    public synchronized void drain()
    {
        DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain() recycling %d bitmaps (%d bytes)", _freeBitmaps.size(), _freeBytes);
        for (final Bitmap bitmap : _freeBitmaps)
        {
            // Recycled bitmaps cannot be drawn or reused again, which is why only list entries are
            // recycled and handles still in use are never reached from here.
            bitmap.recycle();
        }
        _freeBitmaps.clear();
        _freeBytes = 0;
    }

    public void releaseResources()
    {
        drain();
    }

    /**
     * Called when the last reference on a bitmap is released: keeps it for reuse if it can be drawn
     * into again and the pool has room, otherwise recycles it.
     */
    synchronized void onBitmapReleased(final Bitmap bitmap)
    {
        // An already recycled bitmap is dropped. It is neither kept nor counted.
        if (bitmap.isRecycled())
        {
            return;
        }

        // Example: maxMemory 256 MB allows 64 MB of pooled bitmaps.
        final long maxFreeBytes = (long) (Runtime.getRuntime().maxMemory() * MAX_POOLED_FRACTION_OF_HEAP);
        final int byteCount = getByteCount(bitmap);
        // Only mutable bitmaps are kept, because reuse may call eraseColor and draw into them,
        // which an immutable bitmap does not allow. A bitmap that would pass the cap is recycled
        // instead.
        if (bitmap.isMutable() && _freeBytes + byteCount <= maxFreeBytes)
        {
            // Goes to the front, where getBitmap starts its search.
            _freeBitmaps.addFirst(bitmap);
            _freeBytes += byteCount;
        }
        else
        {
            bitmap.recycle();
        }
    }

    private RefCountedBitmap wrap(final Bitmap bitmap, final Options options)
    {
        return new RefCountedBitmap(new RefCountedBitmap.SharedBitmap(this, bitmap), options);
    }

    private int getByteCount(final Bitmap bitmap)
    {
        // An estimate from BitmapUtils rather than the bitmap's own byte count. The same estimate
        // is used everywhere the total changes, so the total stays balanced.
        return _bitmapUtils.getEstimatedBitmapSizeInBytes(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
    }
}
