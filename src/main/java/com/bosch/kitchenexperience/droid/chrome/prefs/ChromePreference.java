/*
 * Plain preference row that takes its styling from the descriptor stored by setCustomStyle. The
 * title and summary get the normal font color, face and size on every bind, and each setting is
 * skipped when its field is null.
 */
package com.bosch.kitchenexperience.droid.chrome.prefs;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * Extends preferences to be chrome-styled.
 */
public class ChromePreference extends Preference implements ChromeView {
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChromePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromePreference(Context context) {
        super(context);
    }

    /**
     * Keeps the references for onBindView, so the style shows only on a bind that follows this
     * call.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @Override
    protected void onBindView(View view) {
        // Default binding comes first, and the custom color, face and size are then laid over it.
        super.onBindView(view);

        if(_ccsd != null) {

            // Looked up by the platform title and summary ids; the same face name is resolved once
            // for each view below.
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
