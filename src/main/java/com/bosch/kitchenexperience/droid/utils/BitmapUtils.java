/*
 * Estimates bitmap memory sizes and prepares decode options that reuse an existing bitmap's
 * memory. The size estimate is width times height times a per-config byte count, and the config
 * defaults to ARGB_8888.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils
{
	@Inject
	public BitmapUtils()
	{
	}
	
	/**
	 * Returns BitmapFactory.Options object with it's 'inBitmap' and 'inSampleSize' properties set to the
	 * given values. Also sets 'inMutable' flag to 'true' as only the mutable bitmaps can be recycled.
	 * 
	 * @param bitmapToRecycle 	Bitmap object that will be recycled.
	 * @param inSampleSize 		If set to a value > 1, requests the decoder 
	 * 							to subsample the original image, returning a smaller image to save memory.
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize)
	{
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inBitmap = bitmapToRecycle;
		o.inSampleSize = inSampleSize;
		o.inMutable = true; 
		return o;
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height)
	{
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}

	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config)
	{
		// For example, 1024 x 768 at ARGB_8888 gives 1024*768*4 = 3,145,728 bytes; very large
		// dimensions overflow int.
		return width * height * getBytesPerPixel(config);
	}

	public int getBytesPerPixel(Bitmap.Config config)
	{
		// A bitmap by default is ARGB_8888
		int bytesPerPixel = 4;
		switch(config)	{
			case ALPHA_8:		bytesPerPixel = 1; break;
			case RGB_565:		bytesPerPixel = 2; break;
			// ARGB_4444 counts as 4 bytes from KitKat on and as 2 bytes on earlier versions,
			// following this SDK check.
			case ARGB_4444:		bytesPerPixel = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? 4 : 2; break;
			case ARGB_8888:		bytesPerPixel = 4; break;
			default:			
				// Configs not listed throw here rather than fall back to 4 bytes; a null config
				// throws NullPointerException at the switch itself.
				throw new IllegalArgumentException("Unsupported config: " + config);
		}
		return bytesPerPixel;
	}
}
