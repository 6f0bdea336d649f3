package com.bosch.kitchenexperience.droid.articlemodel;

import android.graphics.Rect;

import com.bosch.kitchenexperience.droid.model.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay represents a visual artifact residing on the article page. It can exhibit behavior depending on its type and
 * attributes.
 */
public abstract class Overlay {
    public String contentDescriptionForAutomation;
    public String id;
    /**
     * Null until the overlay is laid out or parsed.
     */
    public Rect bounds;

    /**
     * Final list created empty; tiles are added, never replaced.
     */
    public final List<Tile> tiles;

    protected Overlay(final String id) {
        this.id = id;

        tiles = new ArrayList<>();
    }
}
