/*
 * List preference that keeps a style descriptor and font helper from setCustomStyle. Each time the
 * row binds, it applies the descriptor's normal font color, face and size to the title and
 * summary; without a descriptor the row keeps its default look.
 */
package com.bosch.kitchenexperience.droid.chrome.prefs;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * Extends list preference to be chrome-styled.
 */
public class ChromeListPreference extends ListPreference implements ChromeView
{
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromeListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeListPreference(Context context) {
        super(context);
    }

    /**
     * Only stores the values, so call it before the row binds; a null descriptor turns the styling
     * off on later binds.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        // Runs first so the default binding sets up the row before the style overrides its color,
        // face and size.
        super.onBindView(view);

        if(_ccsd != null) {

            // Both views are found by the platform ids in the row that the superclass bound.
            TextView title = (TextView)view.findViewById(android.R.id.title);
            TextView summary = (TextView)view.findViewById(android.R.id.summary);
            if(_ccsd.fontColor != null) {
                title.setTextColor(_ccsd.fontColor);
                summary.setTextColor(_ccsd.fontColor);
            }

            if(_ccsd.fontFace != null) {
                title.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
                summary.setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
            }

            if(_ccsd.fontSize != null) {
                title.setTextSize(_ccsd.fontSize);
                summary.setTextSize(_ccsd.fontSize);
            }
        }
    }
}
