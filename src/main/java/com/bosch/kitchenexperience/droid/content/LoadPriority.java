/*
 * Orders content for loading inside the view pool by comparing content type, lifecycle state and
 * sub-priority. compareTo first separates TILE_BACKGROUND from every other type. It then compares
 * lifecycle state ordinals, then sub-priorities, and breaks any remaining tie by content type
 * ordinal.
 */
package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.content.delegates.IContentLifecycle;

/**
 * Represent the priority for loading content within the ContentViewPool.
 * 
 * @see IContentViewPool
 */
public class LoadPriority implements Comparable<LoadPriority>
{

    /**
     * Declaration order matters, because compareTo uses these ordinals as its final tie-breaker;
     * reordering the constants changes load order.
     */
    public enum ContentType
    {
        OVERLAY_VIEWPORT,
        TILE_VIEWPORT,
        OVERLAY,
        TILE_FOREGROUND,
        OVERLAY_BACKGROUND,
        TILE_BACKGROUND
    }

    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
    {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    @Override
    public int compareTo(LoadPriority another)
    {
        // The -1 default is also the result for a null argument and for a higher lifecycle ordinal
        // on this side.
        int compare = -1;
        if (another != null)
        {
            if (_contentType == ContentType.TILE_BACKGROUND)
            {
                if (another._contentType != ContentType.TILE_BACKGROUND)
                {
                    // TILE_BACKGROUND sorts after everything else
                    return compare;
                }
            }
            else if (another._contentType == ContentType.TILE_BACKGROUND)
            {
                // this is not TILE_BACKGROUND, but "another" is
                // TILE_BACKGROUND sorts after everything else
                return 1;
            }

            // Falls through with -1 when this lifecycle ordinal is higher: ordinals 3 against 1
            // give -1, and 1 against 3 give 1.
            if (!(_lifecycleState.ordinal() > another._lifecycleState.ordinal()))
            {
                if (another._lifecycleState.ordinal() > _lifecycleState.ordinal())
                {
                    compare = 1;
                }
                else
                {
                    // Only the sign of the difference is used: sub-priorities 5 against 2 give 1,
                    // and 2 against 5 give -1.
                    int diff = _subPriority - another._subPriority;
                    // A zero difference falls to the type tie-break, the other ordinal minus this
                    // one: this OVERLAY (2) against TILE_VIEWPORT (1) gives -1.
                    if (diff > 0)
                    {
                        compare = 1;
                    }
                    else if (diff < 0)
                    {
                        compare = -1;
                    }
                    else
                    {

                        // It is possible to have 2 tiles with the same sub-priority
                        //

                        compare = another._contentType.ordinal() - _contentType.ordinal();
                    }

                }
            }
        }
        return compare;
    }

    public ContentType getContentType()
    {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState()
    {
        return _lifecycleState;
    }

    public int getSubPriority()
    {
        return _subPriority;
    }

    @Override
    public String toString()
    {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:"
                + _subPriority;
    }
}
