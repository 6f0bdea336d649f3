/*
 * FrameLayout that builds its accessibility child list only from children that are visible. It
 * walks them from the last index to the first, so later-drawn children come first. Hidden or gone
 * children, and their descendants, are left out.
 */
package com.bosch.kitchenexperience.droid.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

// extends FrameLayout to override addChildrenForAccessibility
public class CollectionDrawerLayoutContentView extends FrameLayout {
    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        int childCount = getChildCount();
        // Counting down from childCount - 1 visits the children in reverse drawing order. No
        // children at all gives an empty loop.
        for (int i = childCount - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                // only visible children (and their own children) are exposed to accessibility
                child.addChildrenForAccessibility(childrenForAccessibility);
            }
        }
    }
}
