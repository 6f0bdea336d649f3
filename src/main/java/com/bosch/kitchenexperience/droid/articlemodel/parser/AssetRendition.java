package com.bosch.kitchenexperience.droid.articlemodel.parser;

import android.net.Uri;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;

/**
 * This holds one rendition of a page. uri is href resolved against the article root, and source
 * keeps href as written.
 */
class AssetRendition 
{
    /** Actual URL where asset source can be found. */
    public Uri uri;
    
    /** Src attribute as defined in manifest. */
    public String source;
    
    /** Whether asset includes overlays. */
    public boolean includesOverlays = false;
    
    /** Whether pdf asset is paginated. */
    public boolean paginated = false;
    
    /** Asset type. */
    public AssetType type;
    
    /** Actual size of asset source. */
    public Dimension size;
}
