/*
 * Text view that styles itself from a style descriptor. It picks the regular, highlighted or
 * hyperlink pair of font color and face according to a text type set beforehand.
 */
package com.bosch.kitchenexperience.droid.chrome;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bosch.kitchenexperience.droid.utils.FontUtils;

public class ChromeTextView extends TextView implements ChromeView {
    public static int TYPE_REGULAR = 1;
    public static int TYPE_HIGHLIGHT = 2;
    public static int TYPE_HYPERLINK = 3;
    /**
     * Defaults to regular, so any type value other than highlight or hyperlink also falls through
     * to the regular font color and face.
     */
    private int _textType = TYPE_REGULAR;

    public ChromeTextView(Context context) {
        super(context);
    }

    public ChromeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChromeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null fields leave the current color or typeface untouched, and fontUtils is only called when
     * a face name is present.
     */
    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {
        if(ccsd != null) {
            if(_textType == TYPE_HIGHLIGHT) {
                if(ccsd.fontColorHighlighted != null) { setTextColor(ccsd.fontColorHighlighted); }
                if(ccsd.fontFaceHighlighted != null) { setTypeface(fontUtils.getFontFace(ccsd.fontFaceHighlighted)); }
            } else if(_textType == TYPE_HYPERLINK) {
                if(ccsd.hyperlinkFontColor != null) {setTextColor(ccsd.hyperlinkFontColor);}
                if(ccsd.hyperlinkFontFace != null){setTypeface(fontUtils.getFontFace(ccsd.hyperlinkFontFace));}
            } else {
                if(ccsd.fontColor != null) { setTextColor(ccsd.fontColor); }
                if(ccsd.fontFace != null) { setTypeface(fontUtils.getFontFace(ccsd.fontFace)); }
            }
            // Size is shared by all three text types; setTextSize with one argument reads the
            // value in scaled pixels.
            if(ccsd.fontSize != null) { setTextSize(ccsd.fontSize); }
        }
    }

    /**
     * Only records the type, so call it before setCustomStyle; a style that was already applied is
     * not redone.
     */
    public void setTextType(int type) {
        _textType = type;
    }
}
