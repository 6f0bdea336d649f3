package com.bosch.kitchenexperience.droid.model;

import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.vo.DownSamplesLinkDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.LinkDescriptor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Contains a default image href and all of the downsampled images for a link.  
 * The list of downsampled images is ordered by the longest side of the image (width or height) and they all have the same aspect ratio.
 */
public class DynamicSizedImageHref implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys looked up in the link's otherData map.
	 */
	public static String WIDTH = "width";
	public static String HEIGHT = "height";
	
	private String _defaultHref = null;
	/**
	 * -1 means the size is unknown; getImageRatio then falls back to 1.
	 */
	private int _width = -1;
	private int _height = -1;

	/**
	 * A TreeMap, so iteration runs from the smallest longest-side value to the largest.
	 * getHrefForSize depends on that order.
	 */
	private Map<Integer, String> _downSampledList = new TreeMap<Integer, String>();

	
	/**
	 * Cached and not written by writeObject. After deserialization it is null and is recomputed on
	 * first use.
	 */
	private Float _ratio = null;
	
	
	/**
	 * Convert a link descriptor to a dynamic sized image href.
	 */
	public DynamicSizedImageHref(LinkDescriptor linkDescriptor) {
		
		_defaultHref = linkDescriptor.href;

		if (linkDescriptor.otherData != null) {
			if (linkDescriptor.otherData.containsKey(WIDTH) && linkDescriptor.otherData.containsKey(HEIGHT)) {
				// Both keys must be present. The values must be numeric Strings, or parsing
				// throws.
				_width = Integer.parseInt((String) linkDescriptor.otherData.get(WIDTH));
				_height = Integer.parseInt((String) linkDescriptor.otherData.get(HEIGHT));
			}
		}
		
		DownSamplesLinkDescriptor downSamplesLinkDescriptor = linkDescriptor.downSamplesDescriptor;
		
		// When a descriptor is present, its downSamples map is expected to be non-null.
		if ((downSamplesLinkDescriptor != null) && !downSamplesLinkDescriptor.downSamples.isEmpty()) {
	        for (Map.Entry<Integer, String> downSample : downSamplesLinkDescriptor.downSamples.entrySet()) {
	        	_downSampledList.put(downSample.getKey(), downSample.getValue());
	        }
		}
	}
	
	
	// specialized serializable implementation
	
    private void writeObject(ObjectOutputStream out) throws IOException {
    	
    	// Must always be first to track version change
    	out.writeLong(serialVersionUID);
    	
    	// readObject reads fields in exactly this order. Reordering or adding fields breaks data
    	// that is already serialized.
    	out.writeObject(_defaultHref);
    	out.writeInt(_width);
    	out.writeInt(_height);
    	out.writeObject(_downSampledList);
    }
	
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {

    	// Version marker written first by writeObject
    	in.readLong();
    	
    	_defaultHref = (String)in.readObject();
    	_width = in.readInt();
    	_height = in.readInt();
    	_downSampledList = (TreeMap<Integer, String>)in.readObject();
    }
    
    public String getDefaultHref() {
    	return _defaultHref;
    }
    
    
	/**
	 * Get the href that is most appropriate for the current desired width and height, while still maintaining a crisp image.
	 * @param width The desired view width that the image should be associated with.
	 * @param height The desired view height that the image should be associated with.
	 * @param optimizedPercent The percent used to reduce the width and height requested by our image to ensure we maintain image quality so we can resize the image.
	 * @return the href pointing to the optimal image for the size, 
	 * 
	 * if an image is not found that is large enough to meet our requirements, the default href is used.
	 */
	public String getHrefForSize(int width, int height, float optimizedPercent) {
		// check for the smallest availible size that the image should show in
		
		int optimizedWidth = Math.round(width * optimizedPercent);
		// For example, 400x300 at 0.75 becomes 300x225. For a 1600x1200 image (ratio 1.333), key
		// 256 gives 256x192 and is rejected, while 512 gives 512x384 and is chosen.
		int optimizedHeight = Math.round(height * optimizedPercent);
		
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Requesting URL value to get image with width: %d height: %d optimizedPercent: %.2f", width, height, optimizedPercent);
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Looking for image with optimizedWidth: %d optimizedHeight %d", optimizedWidth, optimizedHeight);
		
		// step through all of the presampled images, from smallest to largest.
		for (Map.Entry<Integer, String> presampledImageEntry : _downSampledList.entrySet())
		{
			// Determine if the presampled image is smaller than the container that wants to display it.
			
			// Make a width and height that is appropriate for the given image ratio, so we don't have to worry about which one is smaller and bigger.
			int entryWidth, entryHeight;
			
			if (isImageLandscape())
			{
				entryWidth = presampledImageEntry.getKey();
				entryHeight = (int) (presampledImageEntry.getKey() / getImageRatio()); 
			}
			else
			{
				entryWidth = (int) (presampledImageEntry.getKey() * getImageRatio()); 
				entryHeight = presampledImageEntry.getKey();
			}
			
			// The smallest entry covering both sides wins, because entries are walked in ascending
			// order.
			if (entryWidth >= optimizedWidth && entryHeight >= optimizedHeight)
			{
				// now we have a href that is larger than the container asking for it.
				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Found image size that fits our criteria: %dx%d", entryWidth, entryHeight);

				return presampledImageEntry.getValue();
			}
			else
			{

				DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Rejecting image size: %dx%d", entryWidth, entryHeight);
			}
		}
		
		DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "Could not find an optimal image so just going with the default.");
		// Also reached when there are no downsamples at all.
		return _defaultHref; 
	}
	
	
	/**
	 * Get a list of all of the hrefs for the entire image.  The first item in the list is the default href and all others are sorted from smallest to largest.
	 */
	public List<String> getHrefsForAllSizes() {
		// One extra slot for the default href.
		List<String> allHrefs = new ArrayList<String>(_downSampledList.size() + 1);

		// Add in the Default Image as the first position in the list.
		allHrefs.add(_defaultHref);

		// Add in all of the sized images
		allHrefs.addAll(_downSampledList.values());

		return allHrefs;
	}
    
	@Override
	public String toString()
	{
		String returnString = "Size : " + _width + "x" + _height + "\nDefault : " + _defaultHref;
		
        for (Map.Entry<Integer, String> downSample : _downSampledList.entrySet()) {
        	returnString = returnString.concat("\n" + downSample.getKey() + " : " + downSample.getValue());
        }
		
		return returnString;
	}
	
	/**
	 * @return The ratio of the image.  It is a float value based on a value of 1 to be a square image. It will always be greater than 0.
	 */
	private float getImageRatio()
	{
		if (_ratio == null)
		{
			// Stays 1, a square, whenever either stored dimension is missing or zero.
			_ratio = 1f;
			
			if ((_width > 0) && (_height > 0))
			{
				_ratio = ((float)_width) / _height;
			}
		}
		
		return _ratio;
	}

	/**
	 * @return True if the image is landscape, false if it is portrait.  
	 * 
	 * The isLandscape check always goes off the longest side of the image to ensure that one ratio is always set as the only aspect ratio that ever appears after downsampling. 
	 */
	private boolean isImageLandscape()
	{
		// Square images count as portrait; with ratio 1 both branches give the same size.
		return _width > _height;
	}
}
