/*
 * Decodes image files into bitmaps whose sides fit within MAX_BITMAP_SIZE, a per-device limit
 * computed once from the screen's larger side. decodeFile first reads the image bounds and picks a
 * power-of-two inSampleSize with getMinimumInSampleSize. With no downsampling needed, it decodes
 * into a pooled bitmap of the exact size; otherwise it decodes fresh and registers the result with
 * BitmapPool for reference counting. The WithoutBitmapPool methods decode outside the pool and
 * report an OutOfMemoryError to MemoryManager instead of letting it propagate.
 * copyAndCreateRefCountedPdfBitmap drains the pool when the copy cannot fit, then registers the
 * copy.
 */
package com.bosch.kitchenexperience.droid.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.content.MemoryManager;
import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle.LifecycleState;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;
import com.bosch.kitchenexperience.droid.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Responsible for decoding the bitmaps.
 * 
 */
@Singleton
public class BitmapFactory
{
    /**
     * Computed once at class load from the system display metrics; every sample-size calculation
     * divides by this value.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();
    
    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;
    
    @Inject
    public BitmapFactory(final FileUtils fileUtils, final BitmapUtils bitmapUtils, final BitmapPool bitmapPool, final MemoryManager memoryManager)
    {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }
    
    
    /**
     * Decodes the asset's file and returns the Options that were used, with the decoded bitmap
     * placed in inBitmap. The caller can pass the same Options back so the next decode reuses that
     * bitmap. On an OutOfMemoryError the MemoryManager is notified and inBitmap comes back null.
     */
    public Options decodeAssetWithoutBitmapPool(final Overlay overlay, final LifecycleState forLifecycleState, final Asset asset,
            final Options options)
    {
        String filePath;        
        Bitmap bitmap;
        Options optionsToUse;
        
        if (options == null) 
        {
            optionsToUse = new Options();
            optionsToUse.inMutable = true;
            optionsToUse.inSampleSize = this.getMinimumInSampleSize(asset.size);
        }
        else 
        {
            optionsToUse = options;
            
            if (optionsToUse.inBitmap != null) 
            {                
                // A passed-in bitmap is reused only when no downsampling is requested and it
                // matches the asset size exactly. Otherwise it is recycled and the sample size is
                // recomputed from the asset size. Example: a 1024x768 inBitmap with a 1024x768
                // asset at inSampleSize 1 is kept, but a 1024x769 asset discards it.
                if (optionsToUse.inSampleSize != 1 ||
                        asset.size.width != optionsToUse.inBitmap.getWidth() ||
                        asset.size.height != optionsToUse.inBitmap.getHeight()) 
                {
                    optionsToUse.inBitmap.recycle();
                    optionsToUse.inBitmap = null;
                    optionsToUse.inSampleSize = this.getMinimumInSampleSize(asset.size);
                }
            }
        }
        
        bitmap = null;
        filePath = asset.uri.getPath();
        
        try 
        {
            bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, optionsToUse);
        }
        catch(final OutOfMemoryError anOom) 
        {
            _memoryManager.onOutOfMemory(overlay, forLifecycleState);
        }
        
        // inBitmap is overwritten even when decoding failed, so a null here tells the caller that
        // no bitmap was produced.
        optionsToUse.inBitmap = bitmap;
        
        return optionsToUse;
    }
    
    
    /**
     * Decodes at a reduced sample size, then scales the result to fit inside desiredWidth x
     * desiredHeight while keeping the aspect ratio. Both desired sizes must be non-zero because
     * they divide the source size.
     */
    public Bitmap decodeFileWithoutBitmapPool(final File imageFile, final int desiredWidth, final int desiredHeight)
    {
        final String userFilePath = imageFile.getAbsolutePath();
        final Dimension dimensions = this.getDimensions(userFilePath);
        final int scalingWidth = dimensions.width / desiredWidth;
        final int scalingHeight = dimensions.height / desiredHeight;
        final int minimumNeededDepth = this.getMinimumInSampleSize(dimensions);
        // The sample size is the larger integer shrink ratio, capped by the minimum needed for
        // MAX_BITMAP_SIZE. Example: a 4000x3000 file with a desired size of 500x500 gives ratios 8
        // and 6, so 8. With a limit of 2048 the minimum is 2, so min(2, 8) = 2 and the decode is
        // 2000x1500. A source smaller than the desired size gives 0, which Android treats like 1.
        final int desiredSampleSize = Math.min(minimumNeededDepth, Math.max(scalingWidth, scalingHeight));
        
        Bitmap resultBitmap;
        final Options options = new Options();
        Bitmap bitmap;
        int width;
        int height;
        float widthScale;
        float heightScale;
        
        resultBitmap = null;
        options.inMutable = true;
        options.inSampleSize = desiredSampleSize;
        
        try 
        {
            bitmap = BitmapFactoryInstrumentation.decodeFile(userFilePath, options);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            widthScale = ((float) desiredWidth / (float) width);
            heightScale = ((float) desiredHeight / (float) height);
            
            // Scales by the smaller of the two ratios so the result fits both bounds. For
            // 2000x1500 into 500x500, widthScale is 0.25 and heightScale about 0.333, so the else
            // branch produces 500x375.
            if (widthScale > heightScale) 
            {
                resultBitmap = this.createScaledBitmap(bitmap, (int) (width * heightScale), desiredHeight);
            }
            else 
            {
                resultBitmap = this.createScaledBitmap(bitmap, desiredWidth, (int) (height * widthScale));
            }
            
            // createScaledBitmap returns the source unchanged when the sizes already match. The
            // decoded bitmap is therefore recycled only when a new one was drawn.
            if (resultBitmap != bitmap) 
            {
                bitmap.recycle();
            }
        }
        catch (final OutOfMemoryError anOom) 
        {
            // The path is reported with no lifecycle state, and resultBitmap is still null at this
            // point, so the method returns null.
            _memoryManager.onOutOfMemory(userFilePath, null);
        }
        
        return resultBitmap;
    }
    
    
    /**
     * Draws the source into a new ARGB_8888 bitmap of the requested size, with bitmap filtering on
     * to smooth the resampling. When the size already matches, the source itself is returned, so
     * callers must compare the result with the source before recycling it.
     */
    public Bitmap createScaledBitmap(final Bitmap srcBitmap, final int dstWidth, final int dstHeight)
    {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        
        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d", 
                dstWidth, dstHeight, width, height);
        
        if (dstWidth != width || dstHeight != height) 
        {
            final Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas();
            final Paint paint = new Paint();
            final Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
            
            paint.setFilterBitmap(true);
            canvas.setBitmap(dstBitmap);
            canvas.drawBitmap(srcBitmap, null, dstRect, paint);
            
            return dstBitmap;
        }
        
        return srcBitmap;
    }
    
    
    /**
     * Returns a reference-counted bitmap, or null after logging an error when no bitmap could be
     * obtained.
     */
    public RefCountedBitmap decodeFile(final String openFilePath)
    {
        RefCountedBitmap refBitmap;
        Options options;
        Bitmap bitmap;
        
        // The normalised path is used for both the bounds read and the full decode.
        final String filePath = _fileUtils.normalizeUnicodeInFilePath(openFilePath);
        
        Dimension dimensions = this.getDimensions(filePath);
        final int inSampleSize = this.getMinimumInSampleSize(dimensions);
        
        // change dimensions to post sample size
        dimensions = this.getScaledDimensions(dimensions, inSampleSize);
        
        refBitmap = null;
        
        // The pooled bitmap must match the post-sample dimensions exactly. If the pool has no such
        // bitmap, refBitmap stays null and no decode is attempted at all.
        if (inSampleSize == 1) // recycle
        {
            refBitmap = _bitmapPool.getBitmap(dimensions, Bitmap.Config.ARGB_8888, false);
            
            if (refBitmap != null) 
            {
                options = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), inSampleSize);
                bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
                
                // Decoding into a reused bitmap must return that same object. A null or a
                // different bitmap releases the pooled reference and counts as a failure.
                if (bitmap != null && (bitmap == refBitmap.getBitmap())) 
                {                    
                    refBitmap.setOptions(options);
                }
                else 
                {
                    refBitmap.release();
                    refBitmap = null;
                }
            }
        }
        else 
        {
            // Downsampled images bypass pool reuse: they decode into a fresh bitmap, which is then
            // wrapped for reference counting.
            options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            bitmap = BitmapFactoryInstrumentation.decodeFile(filePath, options);
            refBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }
        
        if (refBitmap == null)
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        
        return refBitmap;
    }
    
    
    /**
     * Returns the smallest power of two that brings the longer side down to at most
     * MAX_BITMAP_SIZE, or 1 when both sides already fit. Example with a limit of 2048: a 5000x3000
     * image gives ceil(5000/2048) = 3, and log2(3) rounded up is 2. That yields 4, for a decoded
     * size of 1250x750.
     */
    public int getMinimumInSampleSize(final Dimension dimension)
    {
        int divideSize = 1;
        
        if (dimension.width > MAX_BITMAP_SIZE || dimension.height > MAX_BITMAP_SIZE) // if either side is greater than max bitmap side size
        {
            // divide biggest side until it is smaller than max size
            divideSize = (int) (dimension.width > dimension.height ?
                    Math.ceil((double) dimension.width / (double) MAX_BITMAP_SIZE) : Math.ceil((double) dimension.height / (double) MAX_BITMAP_SIZE));
            
            // figure out next power of 2 size (e.g 2 4 8 16)
            final int depth = (int) Math.ceil(Math.log(divideSize) / Math.log(2.0d));
            
            // set appropriate inSampleSize
            divideSize = (int) Math.pow(2d, depth);
        }
        
        return divideSize;
    }
    
    
    /**
     * Integer division truncates, so 5000x3000 at sample size 4 gives 1250x750, and a width of
     * 5001 also gives 1250. With sample size 1 the same Dimension object is returned rather than a
     * new one.
     */
    public Dimension getScaledDimensions(final Dimension dimensions, final int inSampleSize)
    {
        if (inSampleSize < 1) 
        {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }
        
        Dimension scaledSize = dimensions;
        
        if (inSampleSize != 1) 
        {
            scaledSize = new Dimension(dimensions.width / inSampleSize, dimensions.height / inSampleSize);
        }
        
        return scaledSize;
    }
    
    
    /**
     * Returns null for a null input. The copy keeps the source's config and mutability, and the
     * pool is drained first if it reports that it cannot create a bitmap of that size and config.
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap inBitmap)
    {
    	RefCountedPdfBitmap refCountedBitmap = null;
    	
    	if(inBitmap != null)
    	{
	        Options options;
	        Bitmap bmpCopy;
	        
	        if (!_bitmapPool.canCreateBitmap(inBitmap.getWidth(), inBitmap.getHeight(), inBitmap.getConfig())) 
	        {
	            _bitmapPool.drain();
	        }
	        
	        bmpCopy = inBitmap.copy(inBitmap.getConfig(), inBitmap.isMutable());
	        options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
	        refCountedBitmap = _bitmapPool.refCountPdfBitmap(bmpCopy, options);        
    	}
    	
        return refCountedBitmap;
    }
    
    
    public void releaseResources()
    {
    	_bitmapPool.releaseResources();
    }
    
    
    /**
     * Reads only the image header: with inJustDecodeBounds set, no pixels are allocated, and
     * outWidth and outHeight carry the size.
     */
    private Dimension getDimensions(final String filePath)
    {
        final Options options = new Options();
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filePath, options);
        return new Dimension(options.outWidth, options.outHeight);
    } 
    
    
    // rounds the larger screen side up to a supported bitmap size (2048 or 4096)
    private static int getMaxBitmapSize()
    {
        // Resources.getSystem() needs no Context, so this can run from a static initialiser.
        // Taking the larger side makes the result the same in either orientation.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        final int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int maxBitmapSize;
        
        // Example: a 1920x1080 screen gives 2048 and a 2560x1600 screen gives 4096. Anything above
        // 4096 logs an error and still uses 4096.
        if (maxSide <= 2048) 
        {
            maxBitmapSize = 2048;
        }
        else if (maxSide > 2048 && maxSide <= 4096) 
        {
            maxBitmapSize = 4096;               
        }
        else
        {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxSide);
            maxBitmapSize = 4096;
        }
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
        
        return maxBitmapSize;
    }
}
