package com.bosch.kitchenexperience.droid.content;

import android.graphics.Rect;

/**
 * An interface defining content that can be scaled
 */
public interface IScalableContent
{
    /**
     * @param scalingFactor
     *            scaling factor to be set.
     * @param scalingOffset
     *            scaling offset to be set.
     * @param viewportWhenScaled
     *            viewport where scaled
     * @param animated
     *            true if animated
     */
	void setScalingFactor(float scalingFactor, float scalingOffset, Rect viewportWhenScaled, boolean animated);

	/**
     * @param viewportWhenScaled
     *            viewport where scaled
     * @param animated
     *            true if animated
     */
	void setViewportWhenScaled(Rect viewportWhenScaled, boolean animated);
}
