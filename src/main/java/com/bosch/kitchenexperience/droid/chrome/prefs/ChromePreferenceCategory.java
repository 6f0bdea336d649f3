/*
 * Category header that styles only its title on each bind. It uses the highlighted font color and
 * face together with the normal font size from the descriptor stored by setCustomStyle.
 */
package com.bosch.kitchenexperience.droid.chrome.prefs;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * Extends preference categories to be chrome-styled.
 */
public class ChromePreferenceCategory extends PreferenceCategory implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromePreferenceCategory(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChromePreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromePreferenceCategory(Context context) {
        super(context);
    }

    /**
     * Only stores the values; the title changes on the next bind, and a null descriptor leaves the
     * default look.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        // The superclass binds the header first, so the style applied after it is kept.
        super.onBindView(view);

        if(_ccsd != null) {

            TextView title = (TextView)view.findViewById(android.R.id.title);

            // The highlighted fields are used here rather than fontColor and fontFace, so headers
            // take the highlight look while the other preference rows use the normal fields.
            if(_ccsd.fontColorHighlighted != null) {
                title.setTextColor(_ccsd.fontColorHighlighted);
            }

            if(_ccsd.fontFaceHighlighted != null) {
                title.setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
            }

            // Size comes from the normal fontSize field because the descriptor has no highlighted
            // size.
            if(_ccsd.fontSize != null) {
                title.setTextSize(_ccsd.fontSize);
            }
        }
    }
}
