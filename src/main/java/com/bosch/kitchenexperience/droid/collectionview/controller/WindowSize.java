/*
 * Tracks which window locations one page may still use, as one flag per location ordinal plus a
 * center location. A controller seeds an instance from the global enablement, hands copies of it,
 * or of one side, to pages, and narrows each copy to the slice or center the page uses. It then
 * subtracts the copy from the original with disableFrom. The unconsume methods prune a slice to
 * the locations whose tile lies within two tiles of a given center tile. A null center, left by
 * copySide when neither location of that side is enabled, makes every slice and consume step
 * disable everything.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

/**
 * A set of enabled {@link WindowLocation}s around a center location, handed out during one
 * lifecycle pass. The locations form a cross: IN_VIEW in the middle, NEAR and FAR to the left and
 * right on the horizontal line, and NEAR and FAR up and down on the vertical line.
 * <p>
 * The collection controller starts with all locations and lets each page controller take its
 * share: the page's window size gets a copy of what is left, the page consumes the part it uses,
 * and the rest stays for the pages further out.
 */
public class WindowSize {

    /**
     * Cached once, because each values() call returns a new array; ordinals index _enabled.
     */
    private static final WindowLocation[] LOCATIONS = WindowLocation.values();

    /**
     * Holds one flag per location, indexed by ordinal. Every instance has the same length, so copy
     * and disableFrom can walk either array by index.
     */
    private final boolean[] _enabled = new boolean[LOCATIONS.length];
    /**
     * Can become null through copySide; after that every slice and consume step disables all
     * locations.
     */
    private WindowLocation _centerLocation = WindowLocation.IN_VIEW;

    public WindowSize() {
    }

    /**
     * Enables every location that is enabled globally, centered on IN_VIEW.
     */
    public void setLocationsToInitialValues() {
        for (WindowLocation location : LOCATIONS) {
            _enabled[location.ordinal()] = location.isEnabled();
        }
        _centerLocation = WindowLocation.IN_VIEW;
    }

    /**
     * Disables every location.
     */
    public void setLocationsToDisabled() {
        // Leaves the center as it is; copySide sets the center right after calling this.
        for (int i = 0; i < _enabled.length; i++) {
            _enabled[i] = false;
        }
    }

    public void setCenterLocation(WindowLocation location) {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public boolean get(WindowLocation location) {
        return _enabled[location.ordinal()];
    }

    /**
     * Takes the vertical slice through the center location: with the center on the vertical line,
     * IN_VIEW and the locations above and below it; else the center alone. Every other location
     * is disabled.
     */
    public void consumeVerticalSlice() {
        for (WindowLocation location : LOCATIONS) {
            // Each flag comes from the global isEnabled, not from this instance's current flag, so
            // a location disabled here but enabled globally turns on again if it lies in the
            // slice.
            _enabled[location.ordinal()] = isInVerticalSlice(location) && location.isEnabled();
        }
    }

    /**
     * Takes the center location alone. Every other location is disabled.
     */
    public void consumeCenterLocation() {
        for (WindowLocation location : LOCATIONS) {
            // With a null center no location matches, so every flag becomes false.
            _enabled[location.ordinal()] = location == _centerLocation && location.isEnabled();
        }
    }

    public boolean containsEnabledWindowLocation() {
        for (boolean enabled : _enabled) {
            if (enabled) {
                return true;
            }
        }
        return false;
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return get(WindowLocation.NEAR_LEFT) || get(WindowLocation.FAR_LEFT);
    }

    public boolean containsEnabledRightSideWindowLocation() {
        return get(WindowLocation.NEAR_RIGHT) || get(WindowLocation.FAR_RIGHT);
    }

    /**
     * Makes this a copy of the other's enabled locations and center.
     */
    public void copyEnabledWindowLocations(WindowSize other) {
        // Both arrays have LOCATIONS.length entries, so the whole array is taken over along with
        // the center.
        System.arraycopy(other._enabled, 0, _enabled, 0, _enabled.length);
        _centerLocation = other._centerLocation;
    }

    /**
     * Keeps only the other's enabled left-side locations, centered on the innermost of them.
     */
    public void copyEnabledLeftWindowLocations(WindowSize other) {
        copySide(other, WindowLocation.NEAR_LEFT, WindowLocation.FAR_LEFT);
    }

    /**
     * Keeps only the other's enabled right-side locations, centered on the innermost of them.
     */
    public void copyEnabledRightWindowLocations(WindowSize other) {
        copySide(other, WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT);
    }

    /**
     * Disables here every location that is enabled in the other.
     */
    public void disableFrom(WindowSize other) {
        for (int i = 0; i < _enabled.length; i++) {
            if (other._enabled[i]) {
                _enabled[i] = false;
            }
        }
    }

    /**
     * Keeps the enabled locations of the horizontal line through the center whose tiles exist, and
     * fills outRange with the inclusive tile range around the center tile (two tiles each way,
     * clamped to the bounds).
     */
    public void unconsumeAroundHorizontalSlice(int[] outRange, int centerTile, int firstBound, int lastBound) {
        unconsumeAroundSlice(true, outRange, centerTile, firstBound, lastBound);
    }

    /**
     * Keeps the enabled locations of the vertical line through the center whose tiles exist, and
     * fills outRange with the inclusive tile range around the center tile (two tiles each way,
     * clamped to the bounds).
     */
    public void unconsumeAroundVerticalSlice(int[] outRange, int centerTile, int firstBound, int lastBound) {
        unconsumeAroundSlice(false, outRange, centerTile, firstBound, lastBound);
    }

    private void unconsumeAroundSlice(boolean horizontal, int[] outRange, int centerTile, int firstBound, int lastBound) {
        // Example: centerTile 5 with bounds 0..9 gives [3, 7], and centerTile 1 gives [0, 3]
        // because the low end is clamped.
        outRange[0] = Math.max(firstBound, centerTile - 2);
        outRange[1] = Math.min(lastBound, centerTile + 2);

        for (WindowLocation location : LOCATIONS) {
            int index = location.ordinal();
            if (!_enabled[index]) {
                continue;
            }
            // A null center makes inSlice false for every location, so the tile step below never
            // reads a null center.
            boolean inSlice = horizontal ? isInHorizontalSlice(location) : isInVerticalSlice(location);
            if (!inSlice) {
                _enabled[index] = false;
                continue;
            }
            // Tiles are offset by the difference in distance from IN_VIEW: with centerTile 5, a
            // location whose distance is one more than the center's sits on tile 6, and one that
            // is three more sits on tile 8, outside [3, 7], and is disabled.
            int tile = location == _centerLocation ? centerTile
                    : centerTile + location.getDistanceFromInView() - _centerLocation.getDistanceFromInView();
            _enabled[index] = tile >= outRange[0] && tile <= outRange[1];
        }
    }

    private void copySide(WindowSize other, WindowLocation near, WindowLocation far) {
        setLocationsToDisabled();
        _enabled[near.ordinal()] = other.get(near);
        _enabled[far.ordinal()] = other.get(far);
        // NEAR is preferred as the center; FAR becomes the center only when NEAR is off; with
        // neither enabled the center is null.
        _centerLocation = other.get(near) ? near : (other.get(far) ? far : null);
    }

    private boolean isInVerticalSlice(WindowLocation location) {
        if (_centerLocation == null) {
            return false;
        }
        // A center off the vertical line, such as NEAR_LEFT, gives a slice holding only the center
        // itself.
        if (isOnVerticalLine(_centerLocation)) {
            return isOnVerticalLine(location);
        }
        return location == _centerLocation;
    }

    private boolean isInHorizontalSlice(WindowLocation location) {
        if (_centerLocation == null) {
            return false;
        }
        if (isOnHorizontalLine(_centerLocation)) {
            return isOnHorizontalLine(location);
        }
        return location == _centerLocation;
    }

    private static boolean isOnVerticalLine(WindowLocation location) {
        switch (location) {
            case IN_VIEW:
            case NEAR_UP:
            case NEAR_DOWN:
            case FAR_UP:
            case FAR_DOWN:
                return true;
            default:
                return false;
        }
    }

    private static boolean isOnHorizontalLine(WindowLocation location) {
        switch (location) {
            case IN_VIEW:
            case NEAR_LEFT:
            case NEAR_RIGHT:
            case FAR_LEFT:
            case FAR_RIGHT:
                return true;
            default:
                return false;
        }
    }
}
