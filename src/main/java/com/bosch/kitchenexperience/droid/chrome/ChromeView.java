package com.bosch.kitchenexperience.droid.chrome;

import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * Interface for views whose appearance can be customized with a chrome style descriptor.
 */
public interface ChromeView {
    /**
     * Implementations may apply the style at once or store it until their view is bound.
     */
    void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils);
}
