/*
 * Pairs a drawer entry kind with an optional payload in two final fields; the one-argument
 * constructor leaves the payload null, so code reading extra must allow for null.
 */
package com.bosch.kitchenexperience.droid.collectionview.drawer;

/**
 * Defines an item in the drawer.
 *
 */
public class DrawerMenuItem 
{
    public final ItemType type;
    public final Object extra;
    
    public DrawerMenuItem(ItemType type, Object extra) 
    {
        this.type = type;
        this.extra = extra;
    }
    
    public DrawerMenuItem(ItemType type) 
    {
        this.type = type;
        this.extra = null;
    }
    
    public enum ItemType 
    {
        BRANDING_IMAGE,
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        MY_PROJECTS,
        DIVIDER, 
        TEST_ACTIVITY,
    }
}
