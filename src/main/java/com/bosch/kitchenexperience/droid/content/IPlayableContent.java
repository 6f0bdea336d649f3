package com.bosch.kitchenexperience.droid.content;

import com.bosch.kitchenexperience.droid.content.delegates.IPlayable;

/**
 * 
 * An interface defining top-level content delegate for playable content
 */
public interface IPlayableContent
{
    /**
     * @return IPlayable the {@link IPlayable}
     */
	IPlayable getPlayDelegate();
}
