/*
 * Converts dimension strings such as "12dp" or "50%" into pixel counts using a screen's
 * DisplayMetrics. It also offers small view helpers for invalidation, screen-space hit testing,
 * visibility and viewport clipping. Both parsing overloads match the string against
 * DIMENSION_UNIT_PATTERN, clamp negative numbers to zero and map the unit with
 * DimensionUnit.parse. They then hand off to dimensionToPixels, which picks the per-unit
 * converter. Null input, a non-matching string or an unknown unit returns the caller's default.
 */
package com.bosch.kitchenexperience.droid.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;

import com.bosch.kitchenexperience.droid.collectionview.gesture.VisibilityOverrider;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiUtils
{
    /**
     * Group 1 is the signed number, group 2 only its last fraction part, and group 3 the unit of
     * letters or %. Surrounding spaces are allowed, so " 12.5 dp " yields "12.5" and "dp".
     */
    public static final Pattern DIMENSION_UNIT_PATTERN = Pattern.compile("^\\s*(-?\\d+(\\.\\d+)*)\\s*([a-zA-Z%]+)\\s*$");

    /**
     * Accepts absolute units only. A percentage has no reference length here, so it returns the
     * default; use the overload taking relatedDimensionInPixels for %.
     */
    public static int dimensionalStringToPx(String dimensionStr, int defaultPixelValue, DisplayMetrics displayMetrics)
    {
        int pixelValue = defaultPixelValue;

        if (dimensionStr == null)
        {
            return pixelValue;
        }

        Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimensionStr);
        if (!matcher.matches())
        {
            DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimensional value: " + dimensionStr); // if we got a string, it was at least meant to hold a valid value
            return pixelValue;
        }

        float floatValue = Float.valueOf(matcher.group(1));

        // Negative sizes clamp to zero, so "-4px" gives 0 rather than the default.
        if (floatValue < 0)
        {
            floatValue = 0;
        }

        DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
        if (unit == null)
        {
            DpsLog.w(DpsLogCategory.PARSING, "Unrecognized dimensional unit: " + dimensionStr);
            return pixelValue;
        }

        if (unit.equals(DimensionUnit.PERC))
        {
            DpsLog.e(DpsLogCategory.PARSING, "Wrong parsing method used for relative (%) dimensional string"); // relative value (%) will be 0 anyway!
            return pixelValue;
        }

        pixelValue = UiUtils.dimensionToPixels(displayMetrics, floatValue, unit, 0);
        return pixelValue;
    }

    /**
     * Like the other overload, but also accepts %, measured against relatedDimensionInPixels.
     */
    public static int dimensionalStringToPx(String dimensionStr, int defaultPixelValue, int relatedDimensionInPixels, DisplayMetrics displayMetrics)
    {
        int pixelValue = defaultPixelValue;

        if (dimensionStr == null)
        {
            return pixelValue;
        }

        Matcher matcher = DIMENSION_UNIT_PATTERN.matcher(dimensionStr);
        if (!matcher.matches())
        {
            DpsLog.w(DpsLogCategory.PARSING, "Unparsable dimesnional value: " + dimensionStr); // if we got a string, it was at least meant to hold a valid value
            return pixelValue;
        }

        float floatValue = Float.valueOf(matcher.group(1));

        if (floatValue < 0)
        {
            floatValue = 0;
        }

        DimensionUnit unit = DimensionUnit.parse(matcher.group(3).toLowerCase());
        if (unit == null)
        {
            DpsLog.w(DpsLogCategory.PARSING, "Unrecognized diemnsional unit: " + dimensionStr);
            return pixelValue;
        }

        pixelValue = UiUtils.dimensionToPixels(displayMetrics, floatValue, unit, relatedDimensionInPixels);
        return pixelValue;
    }


    /**
     * PX rounds the value directly, and PT, DIP and DP share the dp conversion. PERC truncates
     * toward zero: 50% of 401 is 200.5, which becomes 200.
     */
    public static int dimensionToPixels(DisplayMetrics displayMetrics, float value, DimensionUnit unit, int relatedDimensionInPixels)
    {
        switch (unit)
        {
            case PX:
                return Math.round(value);
            case PT:
            case DIP:
            case DP:
                return dpToPx(displayMetrics, value);
            case SP:
                return spToPx(displayMetrics, value);
            case IN:
                return inToPx(displayMetrics, value);
            case MM:
                return mmToPx(displayMetrics, value);
            case PERC:
                return (int)(value / 100.0 * relatedDimensionInPixels);
            default:
                return 0;
        }
    }

    public enum DimensionUnit
    {
        PX, // Pixels
        DIP, // Device Independent Pixels
        DP, // Density Independent Pixels
        SP, // Scale Independent Pixels
        PT, // Points
        IN, // Inches
        MM, // Millimeters
        PERC; // Percent (related to an other dimension)

        /**
         * Matching ignores case; any string outside the listed units gives null.
         */
        @SuppressLint("DefaultLocale")
        public static DimensionUnit parse(String dimensionUnit)
        {
            String lowercaseUnit = dimensionUnit.toLowerCase();

            return lowercaseUnit.equals("px") ? PX : lowercaseUnit.equals("dip") ? DIP : lowercaseUnit.equals("dp") ? DP : lowercaseUnit.equals("sp")
                        ? SP : lowercaseUnit.equals("pt") ? PT : lowercaseUnit.equals("in") ? IN : lowercaseUnit.equals("mm") ? MM
                                : lowercaseUnit.equals("%") ? PERC : null;
        }
    }

    /**
     * Scales by the horizontal dpi over 160, so with xdpi 320, 10 dp gives 20 px.
     */
    public static int dpToPx(DisplayMetrics displayMetrics, float dps)
    {
        return Math.round((displayMetrics.xdpi / 160) * dps);
    }

    /**
     * xdpi is horizontal pixels per inch, so 2 in at xdpi 300 gives 600 px.
     */
    public static int inToPx(DisplayMetrics displayMetrics, float in)
    {
        return Math.round((displayMetrics.xdpi * in));
    }

    /**
     * There are 25.4 mm per inch, so at xdpi 254 a millimetre is 10 px and 3 mm gives 30 px.
     */
    public static int mmToPx(DisplayMetrics displayMetrics, float mm)
    {
        return Math.round(((float)(displayMetrics.xdpi / 25.4)) * mm);
    }

    /**
     * scaledDensity includes the user's font scale; at 2.0, 14 sp gives 28 px.
     */
    public static int spToPx(DisplayMetrics displayMetrics, float sps)
    {
        return Math.round(displayMetrics.scaledDensity * sps);
    }

    /**
     * From API 16 the invalidation is deferred to the next animation frame; older versions get a
     * plain postInvalidate.
     */
    @SuppressLint("NewApi")
    public static void postInvalidateWithCompatibility(View view)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            view.postInvalidateOnAnimation();
        }
        else
        {
            view.postInvalidate();
        }
    }

    /**
     * x and y are screen coordinates, matching getLocationOnScreen, and are truncated to int.
     * Rect.contains includes the left and top edges but excludes the right and bottom edges.
     */
    public static boolean childViewHitTest(View view, float x, float y)
    {
        Rect viewRect = new Rect();

        int[] viewLocationOnScreen = new int[2];
        view.getLocationOnScreen(viewLocationOnScreen);

        int left = viewLocationOnScreen[0];
        int right = left + view.getWidth();
        int top = viewLocationOnScreen[1];
        int bottom = top + view.getHeight();

        viewRect.set(left, top, right, bottom);

        return viewRect.contains((int)x, (int)y);
    }

    /**
     * A view that is not VISIBLE still counts when it implements VisibilityOverrider and reports
     * actingVisible.
     */
    public static boolean childViewVisibilityTest(View view)
    {
        return (view.getVisibility() == View.VISIBLE) || ((view instanceof VisibilityOverrider) && (((VisibilityOverrider)view).actingVisible()));
    }

    /**
     * viewportInParentCoordinates is the output and must not be null. It receives the overlap of
     * parentViewportInChildCoordinates and childLayoutDimensions, shifted so that
     * childLayoutDimensions' top-left becomes the origin. For example, (0,0,100,100) and
     * (50,50,150,150) overlap in (50,50,100,100), which is stored as (0,0,50,50). No overlap, or a
     * null parent viewport, gives (0,0,0,0).
     */
    public static void setChildViewportRectRelativeToParentViewportRect(Rect childLayoutDimensions, 
                                                                        Rect parentViewportInChildCoordinates, 
                                                                        Rect viewportInParentCoordinates)
    {
        if (viewportInParentCoordinates == null)
        {
            throw new IllegalArgumentException("Child Viewport should not be null");
        }

        if (parentViewportInChildCoordinates == null)
        {
            viewportInParentCoordinates.set(0, 0, 0, 0);
        }
        else
        {
            if (viewportInParentCoordinates.setIntersect(parentViewportInChildCoordinates, childLayoutDimensions))
            {
                viewportInParentCoordinates.offset(-childLayoutDimensions.left, -childLayoutDimensions.top);
            }
            else
            {
                viewportInParentCoordinates.set(0, 0, 0, 0);
            }
        }
    }

}
