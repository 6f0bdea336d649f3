/*
 * Checkbox preference that stores a style descriptor and font helper and applies them each time
 * the preference binds its row view. Title and summary take the normal font color, face and size.
 * The checkbox takes secondaryColor as its tint in both the checked and unchecked states, and
 * secondaryOpacity as its alpha. Styling happens only in onBindView, so setCustomStyle must run
 * before the row is bound, or the row must be bound again, for the style to show.
 */
package com.bosch.kitchenexperience.droid.chrome.prefs;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.chrome.ChromeStyleDescriptor;
import com.bosch.kitchenexperience.droid.chrome.ChromeView;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * Extends checkboxes to be chrome-styled.
 */
public class ChromeCheckBoxPreference extends CheckBoxPreference implements ChromeView
{
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public ChromeCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public ChromeCheckBoxPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ChromeCheckBoxPreference(Context context) {
        super(context);
    }

    /**
     * Only stores the values; nothing changes on screen until the next bind.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onBindView(View view) {
        // The superclass binds the row first, so the color, face and size set after it are not
        // overwritten by the default binding.
        super.onBindView(view);

        if(_ccsd != null) {

            // Title and summary are looked up by the platform ids in the row that the superclass
            // just bound.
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
            // The cast assumes the row layout holds an AppCompatCheckBox under the platform
            // checkbox id.
            AppCompatCheckBox checkBox = (AppCompatCheckBox)view.findViewById(android.R.id.checkbox);
            if(_ccsd.secondaryColor != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // A negated attribute id means the state is absent, so the first entry matches
                    // unchecked and the second matches checked. Both map to secondaryColor, which
                    // gives the same tint in either state.
                    int checkType[][] = new int[][] {
                            new int[] {-android.R.attr.state_checked},
                            new int[] {android.R.attr.state_checked}
                    };

                    ColorStateList colorStateList = new ColorStateList(checkType,
                            new int[] {
                                    _ccsd.secondaryColor,
                                    _ccsd.secondaryColor
                            });
                    checkBox.setButtonTintList(colorStateList);
                } else {
                    // Before Lollipop the platform has no tint list, so the compat tint is applied
                    // to the existing button image instead.
                    CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList.valueOf(_ccsd.secondaryColor));
                }
            }
            // Alpha fades only the checkbox, not the title or summary.
            if(_ccsd.secondaryOpacity != null) {
                checkBox.setAlpha(_ccsd.secondaryOpacity);
            }
        }
    }
}
