package com.bosch.kitchenexperience.droid.articlemodel.parser;

/**
 * A page is kept only when content is set. thumbnail and scrubber may stay null.
 */
public class ContentStackAsset 
{
	/** Raster representation of page/item. */
	public AssetRendition thumbnail;
    
    /** Internal content. */
    public AssetRendition content;
    

    /** Scrubber control metadata. */
    public AssetRendition scrubber;
}
