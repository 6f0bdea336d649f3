/*
 * Exercises WindowSize, a set of enabled WindowLocation values, in the order the controller uses
 * it: a remaining set starts from its initial values, each page copies what is left on its side,
 * takes a slice, and the remaining set then disables what that page took. enabled turns a
 * WindowSize into an EnumSet by asking get for every location. The other tests cover a set with
 * nothing on either side, and unconsumeAroundHorizontalSlice, which fills a two-int tile range and
 * re-enables the locations around it.
 */
package com.bosch.kitchenexperience.droid.collectionview.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

/**
 * One lifecycle pass as the collection controller runs it: each page gets a copy of what is left,
 * takes its slice, and the rest goes to the pages further out.
 */
public class WindowSizeTest {

    private static Set<WindowLocation> enabled(WindowSize windowSize) {
        // An EnumSet compares equal to the expected EnumSets whatever order the locations were
        // added in.
        Set<WindowLocation> result = EnumSet.noneOf(WindowLocation.class);
        for (WindowLocation location : WindowLocation.values()) {
            if (windowSize.get(location)) {
                result.add(location);
            }
        }
        return result;
    }

    @Test
    public void pagesTakeTheirSlicesOutwardFromTheFocus() {
        WindowSize remaining = new WindowSize();
        remaining.setLocationsToInitialValues();

        // The focus page shows a vertically scrolling article: it takes the center column.
        WindowSize focus = new WindowSize();
        focus.copyEnabledWindowLocations(remaining);
        focus.setCenterLocation(WindowLocation.IN_VIEW);
        focus.consumeVerticalSlice();
        remaining.disableFrom(focus);
        // The vertical slice around IN_VIEW gives the focus the whole centre column, near and far
        // in both directions.
        assertEquals(EnumSet.of(WindowLocation.IN_VIEW, WindowLocation.NEAR_UP, WindowLocation.NEAR_DOWN,
                WindowLocation.FAR_UP, WindowLocation.FAR_DOWN), enabled(focus));

        // The page to the right takes the nearest right location, the next one the far one.
        WindowSize right = new WindowSize();
        // Copying the right side makes its nearest enabled location, NEAR_RIGHT, this page's
        // centre.
        right.copyEnabledRightWindowLocations(remaining);
        assertEquals(WindowLocation.NEAR_RIGHT, right.getCenterLocation());
        // Taking only the centre leaves FAR_RIGHT enabled in remaining for the next page out.
        right.consumeCenterLocation();
        remaining.disableFrom(right);
        assertEquals(EnumSet.of(WindowLocation.NEAR_RIGHT), enabled(right));

        WindowSize farRight = new WindowSize();
        farRight.copyEnabledRightWindowLocations(remaining);
        assertEquals(WindowLocation.FAR_RIGHT, farRight.getCenterLocation());
        // Here the vertical slice ends as FAR_RIGHT alone, which uses up the right side while the
        // left side stays enabled in remaining.
        farRight.consumeVerticalSlice();
        remaining.disableFrom(farRight);
        assertEquals(EnumSet.of(WindowLocation.FAR_RIGHT), enabled(farRight));

        assertFalse(remaining.containsEnabledRightSideWindowLocation());
        assertTrue(remaining.containsEnabledLeftSideWindowLocation());
    }

    @Test
    public void withoutHorizontalNavigationOnlyTheCenterColumnIsHandedOut() {
        WindowSize remaining = new WindowSize();
        // Starting from nothing enabled means only the centre column can become enabled.
        remaining.setLocationsToDisabled();
        remaining.setCenterLocation(WindowLocation.IN_VIEW);
        remaining.consumeVerticalSlice();

        assertTrue(remaining.get(WindowLocation.IN_VIEW));
        assertTrue(remaining.get(WindowLocation.FAR_DOWN));
        assertFalse(remaining.containsEnabledLeftSideWindowLocation());
        assertFalse(remaining.containsEnabledRightSideWindowLocation());
    }

    @Test
    public void horizontalArticleAtItsFirstTileGivesBackTheLeftLocations() {
        WindowSize focus = new WindowSize();
        focus.setLocationsToInitialValues();
        int[] range = new int[2];

        // At tile 0 of tiles 0 to 9 no tile lies to the left, so the left locations are given back
        // and the range runs from the focus tile to two tiles right, covering IN_VIEW, NEAR_RIGHT
        // and FAR_RIGHT.
        focus.unconsumeAroundHorizontalSlice(range, 0, 0, 9);

        assertArrayEquals(new int[] {0, 2}, range);
        assertEquals(EnumSet.of(WindowLocation.IN_VIEW, WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT),
                enabled(focus));
    }

    @Test
    public void neighbourArticleMapsItsLocationsFromItsOwnCenter() {
        WindowSize remaining = new WindowSize();
        remaining.setLocationsToInitialValues();
        WindowSize right = new WindowSize();
        right.copyEnabledRightWindowLocations(remaining);
        int[] range = new int[2];

        // Two tiles: NEAR_RIGHT maps to tile 0 and FAR_RIGHT to tile 1.
        right.unconsumeAroundHorizontalSlice(range, 0, 0, 1);

        // With last tile 1 both right locations map onto the two tiles, giving range 0 to 1.
        assertArrayEquals(new int[] {0, 1}, range);
        assertEquals(EnumSet.of(WindowLocation.NEAR_RIGHT, WindowLocation.FAR_RIGHT), enabled(right));

        // A single tile leaves FAR_RIGHT for the page after it.
        right.copyEnabledRightWindowLocations(remaining);
        right.unconsumeAroundHorizontalSlice(range, 0, 0, 0);
        // With last tile 0 only NEAR_RIGHT is needed for the single tile.
        assertArrayEquals(new int[] {0, 0}, range);
        assertEquals(EnumSet.of(WindowLocation.NEAR_RIGHT), enabled(right));
    }
}
