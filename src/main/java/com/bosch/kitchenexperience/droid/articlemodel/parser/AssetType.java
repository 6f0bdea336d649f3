package com.bosch.kitchenexperience.droid.articlemodel.parser;

/**
 * Asset type enumeration.
 *
 */
enum AssetType  
{
    RASTER ("raster"),
    PDF ("pdf"),
    HTML ("web");
    
    private String _name;
    
    AssetType(String name) 
    {
        _name = name;
    }
    
    /** {@inheritDoc} */
    @Override
    public String toString() 
    {
        return _name;
    }
    
    /**
     * Converts a name string to an AssetType.
     * 
     * @param value Input string.
     * @return Returns a enumeration type. Throws exception if string was not convertable.
     */
    static AssetType fromString(String value) 
    {
        // Matching ignores case, so "WEB" maps to HTML. A null value throws NullPointerException.
        for (AssetType type : AssetType.values())
        {
            if (value.equalsIgnoreCase(type.toString()))
            {
                return type;
            }
        }
        
        throw new IllegalArgumentException("Unknown asset type");
    }
}
