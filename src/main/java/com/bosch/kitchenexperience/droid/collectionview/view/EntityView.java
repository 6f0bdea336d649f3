/*
 * A frame layout for one page that, just before measuring, converts any child's layout params the
 * frame does not accept into the frame's own params, so children added with plain ViewGroup params
 * still measure and lay out.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The view of one page (a browse page or an article) inside a collection's scroll view.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Page content controllers size their views with plain ViewGroup.LayoutParams (the HTML
     * article's web view container); those take the frame's defaults here.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // checkLayoutParams fails for params that are not the frame's own type;
            // generateLayoutParams builds frame params that keep the child's width and height.
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        // The conversion has to come before super.onMeasure, which reads the frame's own params
        // from every child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
