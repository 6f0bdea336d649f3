/*
 * A LinearLayout that ChromeCustomization.registerViews can style. It sets only its background
 * color and its alpha, each only when the style provides it, and it does not use fontUtils.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.bosch.kitchenexperience.droid.utils.FontUtils;

public class ChromeDrawerContainer extends LinearLayout implements ChromeView {

    public ChromeDrawerContainer(Context context) {
        super(context);
    }

    public ChromeDrawerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            if (ccsd.backgroundColor != null) {
                this.setBackgroundColor(ccsd.backgroundColor);
            }

            if (ccsd.backgroundOpacity != null) {
                // Alpha fades the whole container, including its children, not only the
                // background.
                this.setAlpha(ccsd.backgroundOpacity);
            }
        }
    }
}
