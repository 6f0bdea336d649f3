package com.bosch.kitchenexperience.droid.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Specific TextView widget that fits dynamically, for other specifications @see {@link TextView}.
 * Adapts its maximum number of lines to the height it is measured with, hides itself when not even one line fits
 * and is gone when its text is empty.
 * <p>To use it in the IDE, you MUST declare his canonical name using {@code com.bosch.kitchenexperience.droid.widget.SmartTextView}.
 */
public class SmartTextView extends TextView {

    public SmartTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmartTextView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Adding one line-spacing extra lets the last line count without its trailing spacing,
        // e.g. 100px tall, 4px extra, 26px line height gives 104 / 26 = 4 lines, not 3.
        float heightLines = height + getLineSpacingExtra();
        float availableLines = heightLines / getLineHeight();
        // Exactly one line leaves maxLines and visibility untouched; below one line the view is
        // hidden but keeps its space.
        if (availableLines > 1) {
            setMaxLines((int) availableLines);
        } else if (availableLines < 1) {
            setVisibility(INVISIBLE);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Null or empty text removes the view from layout; any other text shows it again, undoing
        // the hiding from measuring.
        if (text == null || text.length() == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
        }
        requestLayout();
    }
}
