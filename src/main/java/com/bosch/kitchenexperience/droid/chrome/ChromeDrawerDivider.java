/*
 * A divider View styled through ChromeView. A barStyle of 0 hides it. Otherwise it takes the
 * secondary color, and the secondary opacity when one is set.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.bosch.kitchenexperience.droid.utils.FontUtils;

public class ChromeDrawerDivider extends View implements ChromeView {

    public ChromeDrawerDivider(Context context) {
        super(context);
    }

    public ChromeDrawerDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if (ccsd != null) {
            // When barStyle is 0, no color is applied at all. INVISIBLE keeps the divider's layout
            // space, unlike GONE.
            if (ccsd.barStyle != null && ccsd.barStyle == 0) {
                this.setVisibility(INVISIBLE);
            } else if (ccsd.secondaryColor != null) {
                this.setBackgroundColor(ccsd.secondaryColor);

                // The opacity is applied only together with a secondary color; an opacity given
                // without a color has no effect.
                if (ccsd.secondaryOpacity != null) {
                    this.setAlpha(ccsd.secondaryOpacity);
                }
            }
        }
    }
}
