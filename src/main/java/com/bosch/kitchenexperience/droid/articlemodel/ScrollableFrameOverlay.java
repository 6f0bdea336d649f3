package com.bosch.kitchenexperience.droid.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * A scrollable frame overlay is a container Overlay that allows scrolling and can host several children.
 */
public class ScrollableFrameOverlay extends BindableOverlay {
    /**
     * Left null by the constructor; readers must handle it being unset.
     */
    public Overlay[][][] overlayChunkGrid;
    public boolean showScrollIndicators;
    public boolean allowVerticalScroll;
    public boolean allowHorizontalScroll;
    public Rect scrollableBounds;
    /**
     * Final list created empty; children are added, never replaced.
     */
    public final List<Overlay> children;

    public ScrollableFrameOverlay(String id) {
        super(id);

        showScrollIndicators = true;
        allowVerticalScroll = false;
        allowHorizontalScroll = false;
        // Null until set; readers must handle the absence of scrollable bounds.
        scrollableBounds = null;

        children = new ArrayList<>();
    }
}
