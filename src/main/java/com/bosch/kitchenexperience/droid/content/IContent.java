package com.bosch.kitchenexperience.droid.content;

import android.view.View;

import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;

/**
 * An interface defining top-level content within the application. This interface is implemented by all content that
 * be added to the IContentViewPool.
 * 
 * @see IContentViewPool
 */
public interface IContent
{
    /**
     * @return lifecycle implementation for defining behavior for different stages within the lifecycle of the content.
     */
    public IContentLifecycle getLifecycleDelegate();

    /**
     * @param lifecycleState
     *            the current lifecycle state
     * @return estimated memory for the content object
     */
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);

    /**
     * Updates layer-type of underlying view for this content
     * 
     * @param layerType
     *            the one of View.LAYER_TYPE_HARDWARE or View.LAYER_TYPE_SOFTWARE
     * @return true if a layer-type update was required (i.e. the correct layer type was not already set)
     */
    public boolean setLayerType(int layerType);

    /**
     * @return underlying base view class for this content
     */
    public View getView();
}
