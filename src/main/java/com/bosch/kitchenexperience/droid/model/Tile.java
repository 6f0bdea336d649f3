/*
 * Holds the fixed data for one tile: its index, content asset, dimensions, bounds rectangle and
 * the browse and scrubber thumbnails, all set once in the constructor. The overlays list starts
 * empty and stays mutable, so callers add overlays after construction.
 */
package com.bosch.kitchenexperience.droid.model;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {

    public final int index;
    public final Asset content;
    public final Dimension dimensions;
    public final Rect bounds;
    public final Asset browseThumbnail;
    public final Asset scrubberThumbnail;
    public final List<Overlay> overlays = new ArrayList<>();

    public Tile(final int index, final Asset content, final Dimension dimensions, final Rect bounds, final Asset browseThumbnail, final Asset scrubberThumbnail) {

        this.index = index;
        this.content = content;
        this.dimensions = dimensions;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;

    }

}
