/*
 * Drawer menu entry that keeps the style descriptor and font helper passed to setCustomStyle,
 * applies the normal look at once and restyles itself on selection changes. Selection uses
 * primaryColor for the background together with the highlighted font fields. Deselection uses
 * backgroundColor together with the normal fields. Both fall back to the given default background
 * when that color or the whole descriptor is missing. setCustomStyle must run first for the style
 * to take part in selection.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.utils.FontUtils;

/**
 * Menu item view that uses the Chrome style information to customize its appearance
 * in both the selected and the deselected state.
 */
public class DrawerMenuItemView extends TextView implements ChromeView {
    /**
     * Kept for later selection changes; it is null until setCustomStyle runs, and then the select
     * and deselect methods only set the default background.
     */
    private ChromeStyleDescriptor _ccsd;
    private FontUtils _fontUtils;

    public DrawerMenuItemView(Context context) {
        super(context);
        init(context, null);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DrawerMenuItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DrawerMenuItemView);

            a.recycle();
        }
    }

    /**
     * Stores both arguments even when ccsd is null, which clears any earlier style so that later
     * selection changes use only the default color.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        _ccsd = ccsd;
        _fontUtils = fontUtils;
        if (ccsd != null) {
            if (ccsd.fontColor != null) {
                setTextColor(ccsd.fontColor);
            }

            if (ccsd.fontFace != null) {
                setTypeface(_fontUtils.getFontFace(ccsd.fontFace));
            }

            // backgroundOpacity is applied as the alpha of the whole view, so the text fades along
            // with the background.
            if (ccsd.backgroundOpacity != null) {
                setAlpha(ccsd.backgroundOpacity);
            }

            if (_ccsd.fontSize != null) {
                setTextSize(_ccsd.fontSize);
            }
        }
    }

    /**
     * Selects the menu item styled using highlighted colors and custom settings.
     *
     * @param defaultColor the color used if no customization is found
     */
    public void setSelectedWithDefault(int defaultColor) {
        // Highlighted fields left null keep what was set before; for example, a null
        // fontColorHighlighted leaves the fontColor from setCustomStyle in place.
        if (_ccsd != null) {
            if (_ccsd.primaryColor != null) {
                setBackgroundColor(_ccsd.primaryColor);
            } else {
                setBackgroundColor(defaultColor);
            }
            if (_ccsd.fontColorHighlighted != null) {
                setTextColor(_ccsd.fontColorHighlighted);
            }
            // This alpha stays after deselection unless backgroundOpacity is set, because
            // deselection resets alpha only from that field.
            if (_ccsd.fontOpacityHighlighted != null) {
                setAlpha(_ccsd.fontOpacityHighlighted);
            }
            if (_ccsd.fontFaceHighlighted != null) {
                setTypeface(_fontUtils.getFontFace(_ccsd.fontFaceHighlighted));
            }
        } else {
            setBackgroundColor(defaultColor);
        }
    }

    /**
     * Deselects the menu item styled using normal colors and custom settings.
     *
     * @param defaultColor the color used if no customization is found
     */
    public void setDeselectedWithDefault(int defaultColor) {
        if (_ccsd != null) {
            if (_ccsd.backgroundColor != null) {
                setBackgroundColor(_ccsd.backgroundColor);
            } else {
                setBackgroundColor(defaultColor);
            }
            if (_ccsd.fontColor != null) {
                setTextColor(_ccsd.fontColor);
            }
            // Restores the same opacity that setCustomStyle applied, replacing a highlighted alpha
            // set during selection.
            if (_ccsd.backgroundOpacity != null) {
                setAlpha(_ccsd.backgroundOpacity);
            }
            if (_ccsd.fontFace != null) {
                setTypeface(_fontUtils.getFontFace(_ccsd.fontFace));
            }
        } else {
            setBackgroundColor(defaultColor);
        }
    }
}
