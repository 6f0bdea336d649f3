/*
 * Converts a card template's dimension strings into pixel boxes. distill sizes the card from its
 * cell span, then strips margins, borders and padding to reach the content area. It places the
 * image according to the blueprint and passes the remaining region to distillMetadataGroup, which
 * sizes each text field through distillTextField. Every length goes through px, where "auto" or a
 * missing value is 0, and derived sizes are clamped at zero so oversized margins never yield
 * negative sizes. The caller's object is marked initialized and signalled only after every field
 * is written.
 */
package com.bosch.kitchenexperience.droid.browseview.utils;

import android.graphics.Paint;
import android.util.DisplayMetrics;

import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.utils.UiUtils;

import java.util.Map;

/**
 * Turns a {@link CardTemplate}, whose sizes are dimension strings ("12dip", "5%", "auto"), into the
 * pixel sizes and positions of a {@link DistilledCardTemplate} for one browse page layout.
 * <p>
 * A card spans {@code template width x template height} cells (a width of -1 spans the whole row,
 * lateral margins included). Inside the card come its margins, borders and padding; the image and
 * the metadata group share the remaining area as the blueprint says. Horizontal percentages refer
 * to widths and vertical ones to heights. Positions are relative to the card.
 */
public final class CardTemplateDistiller {

    private static final String AUTO = "auto";

    private CardTemplateDistiller() {
    }

    /**
     * Fills the distilled template and then dispatches its distillationComplete signal.
     *
     * @param out the distilled template to fill
     * @param template the card template
     * @param cellWidth the width of one cell in pixels
     * @param cellHeight the height of one cell in pixels
     * @param lateralMargin the page's left and right margin in pixels, spanned by full-width cards
     * @param gutter the space between cells in pixels
     * @param numColumns the number of cells in a row
     * @param displayMetrics the metrics to convert absolute units with
     */
    public static void distill(DistilledCardTemplate out, CardTemplate template, int cellWidth, int cellHeight,
                               int lateralMargin, int gutter, int numColumns, DisplayMetrics displayMetrics) {
        int spanWidth;
        if (template.getWidth() == -1) {
            // A full-width card spans every column plus both lateral margins. With 4 columns of
            // 100 px, a 10 px gutter and a 20 px lateral margin, it is 4*100 + 3*10 + 2*20 = 470
            // px.
            spanWidth = numColumns * cellWidth + (numColumns - 1) * gutter + 2 * lateralMargin;
        } else {
            // Gutters lie only between cells. A 2-cell card with 100 px cells and a 10 px gutter
            // is 2*100 + 1*10 = 210 px. A width of 1 adds no gutter.
            spanWidth = template.getWidth() * cellWidth + (template.getWidth() - 1) * gutter;
        }
        // Height has no -1 case, so a card never spans the full page height.
        int spanHeight = template.getHeight() * cellHeight + (template.getHeight() - 1) * gutter;

        out.blueprint = template.getBlueprint();
        out.backgroundColor = template.getBackgroundColor();

        // Margin percentages refer to the whole span, because the card's own size is only known
        // once they are subtracted.
        out.marginLeft = px(template.getMargin(CardTemplate.Layout.LEFT), spanWidth, displayMetrics);
        out.marginRight = px(template.getMargin(CardTemplate.Layout.RIGHT), spanWidth, displayMetrics);
        out.marginTop = px(template.getMargin(CardTemplate.Layout.TOP), spanHeight, displayMetrics);
        out.marginBottom = px(template.getMargin(CardTemplate.Layout.BOTTOM), spanHeight, displayMetrics);

        // If the margins exceed the span, the card collapses to 0 rather than a negative size.
        out.width = Math.max(0, spanWidth - out.marginLeft - out.marginRight);
        out.height = Math.max(0, spanHeight - out.marginTop - out.marginBottom);

        // Borders and padding both take the margin-reduced card size as their percentage base.
        // border never returns null, so the stroke reads below need no check.
        out.borderLeft = border(template.getBorder(CardTemplate.Layout.LEFT), out.width, displayMetrics);
        out.borderRight = border(template.getBorder(CardTemplate.Layout.RIGHT), out.width, displayMetrics);
        out.borderTop = border(template.getBorder(CardTemplate.Layout.TOP), out.height, displayMetrics);
        out.borderBottom = border(template.getBorder(CardTemplate.Layout.BOTTOM), out.height, displayMetrics);

        out.paddingLeft = px(template.getPadding(CardTemplate.Layout.LEFT), out.width, displayMetrics);
        out.paddingRight = px(template.getPadding(CardTemplate.Layout.RIGHT), out.width, displayMetrics);
        out.paddingTop = px(template.getPadding(CardTemplate.Layout.TOP), out.height, displayMetrics);
        out.paddingBottom = px(template.getPadding(CardTemplate.Layout.BOTTOM), out.height, displayMetrics);

        // Content origin, relative to the card. A 2 px left border and 8 px left padding put the
        // content at x = 10.
        int contentLeft = out.borderLeft.stroke + out.paddingLeft;
        int contentTop = out.borderTop.stroke + out.paddingTop;
        out.internalWidth = Math.max(0, out.width - contentLeft - out.borderRight.stroke - out.paddingRight);
        out.internalHeight = Math.max(0, out.height - contentTop - out.borderBottom.stroke - out.paddingBottom);
        int contentRight = contentLeft + out.internalWidth;
        int contentBottom = contentTop + out.internalHeight;

        CardTemplateDescriptor.TemplateImage image = template.getImage();
        CardTemplate.CardBlueprint blueprint = out.blueprint;
        // Without an image, the blueprint is forced to METADATA_ONLY whatever the template says,
        // so the image branch never reads a null image. out.blueprint still keeps the template's
        // own value.
        if (image == null) {
            blueprint = CardTemplate.CardBlueprint.METADATA_ONLY;
        } else if (blueprint == null) {
            // An image with no blueprint defaults to IMAGE_ON_TOP.
            blueprint = CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        }

        // The image, and the area left to the metadata group.
        DistilledCardTemplate.DistilledTemplateImage distilledImage = new DistilledCardTemplate.DistilledTemplateImage();
        // The metadata region starts as the whole content area. IMAGE_ON_TOP, IMAGE_ON_LEFT and
        // IMAGE_ON_RIGHT each trim one side of it, while METADATA_ONLY and FULL_IMAGE leave it
        // whole.
        int regionLeft = contentLeft;
        int regionTop = contentTop;
        int regionRight = contentRight;
        int regionBottom = contentBottom;
        // For METADATA_ONLY, none of the image fields below are assigned; distilledImage keeps
        // whatever its constructor sets.
        if (blueprint != CardTemplate.CardBlueprint.METADATA_ONLY) {
            distilledImage.isVisible = true;
            distilledImage.overlayColor = image.overlayColor;
            distilledImage.backgroundColor = image.backgroundColor;

            // Image margin percentages refer to the content area (internalWidth and
            // internalHeight), not the card.
            int imageMarginLeft = px(side(image.margins, CardTemplate.Layout.LEFT), out.internalWidth, displayMetrics);
            int imageMarginRight = px(side(image.margins, CardTemplate.Layout.RIGHT), out.internalWidth, displayMetrics);
            int imageMarginTop = px(side(image.margins, CardTemplate.Layout.TOP), out.internalHeight, displayMetrics);
            int imageMarginBottom = px(side(image.margins, CardTemplate.Layout.BOTTOM), out.internalHeight, displayMetrics);
            int maxImageWidth = Math.max(0, out.internalWidth - imageMarginLeft - imageMarginRight);
            int maxImageHeight = Math.max(0, out.internalHeight - imageMarginTop - imageMarginBottom);

            switch (blueprint) {
                case IMAGE_ON_TOP:
                    // The image leaves the metadata group below it the height of its fields' lines.
                    distilledImage.width = maxImageWidth;
                    // With a positive aspect ratio, the height is the smaller of what the width
                    // implies and what remains after reserving the metadata group's one-line
                    // height. A 300 px width at ratio 1.5 implies 200. If maxImageHeight is 250
                    // and the group needs 80, the height becomes min(170, 200) = 170. Without a
                    // ratio, the image takes half the height.
                    distilledImage.height = image.aspectRatio > 0
                            ? Math.min(Math.max(0, maxImageHeight - metadataGroupHeight(template.getMetadataGroup(), out.internalWidth, out.internalHeight, displayMetrics)),
                                    (int) Math.round(maxImageWidth / image.aspectRatio))
                            : maxImageHeight / 2;
                    distilledImage.left = contentLeft + imageMarginLeft;
                    distilledImage.top = contentTop + imageMarginTop;
                    // The metadata region starts below the image's bottom margin.
                    regionTop = distilledImage.top + distilledImage.height + imageMarginBottom;
                    break;
                case IMAGE_ON_LEFT:
                    distilledImage.height = maxImageHeight;
                    // The width follows height times ratio, capped by the width available. A 120
                    // px height at ratio 1.5 gives 180 px unless maxImageWidth is smaller.
                    distilledImage.width = image.aspectRatio > 0
                            ? Math.min(maxImageWidth, (int) Math.round(maxImageHeight * image.aspectRatio))
                            : maxImageWidth / 2;
                    distilledImage.left = contentLeft + imageMarginLeft;
                    distilledImage.top = contentTop + imageMarginTop;
                    // The metadata region starts to the right of the image and its right margin.
                    regionLeft = distilledImage.left + distilledImage.width + imageMarginRight;
                    break;
                case IMAGE_ON_RIGHT:
                    distilledImage.height = maxImageHeight;
                    distilledImage.width = image.aspectRatio > 0
                            ? Math.min(maxImageWidth, (int) Math.round(maxImageHeight * image.aspectRatio))
                            : maxImageWidth / 2;
                    // The image is anchored to the content's right edge, inset by its right
                    // margin.
                    distilledImage.left = contentRight - imageMarginRight - distilledImage.width;
                    distilledImage.top = contentTop + imageMarginTop;
                    // The metadata region ends at the image's left margin, measured leftwards from
                    // the image.
                    regionRight = distilledImage.left - imageMarginLeft;
                    break;
                default:
                    // FULL_IMAGE: the image fills the card and the metadata lies over it.
                    distilledImage.width = maxImageWidth;
                    distilledImage.height = maxImageHeight;
                    distilledImage.left = contentLeft + imageMarginLeft;
                    distilledImage.top = contentTop + imageMarginTop;
                    break;
            }
            // right and bottom are set once here for every image blueprint.
            distilledImage.right = distilledImage.left + distilledImage.width;
            distilledImage.bottom = distilledImage.top + distilledImage.height;
        }
        out.image = distilledImage;

        // The group receives only the region the image leaves. For FULL_IMAGE this is the whole
        // content area, so the metadata overlaps the image.
        out.metadataGroup = distillMetadataGroup(template.getMetadataGroup(), regionLeft, regionTop,
                Math.max(0, regionRight - regionLeft), Math.max(0, regionBottom - regionTop), displayMetrics);

        // The flag and the signal come last, so listeners only ever see a fully filled template.
        out.initialized = true;
        out.distillationComplete.dispatch(null);
    }

    private static DistilledCardTemplate.DistilledMetadataGroup distillMetadataGroup(CardTemplateDescriptor.MetadataGroup group,
                                                                                    int regionLeft, int regionTop,
                                                                                    int regionWidth, int regionHeight,
                                                                                    DisplayMetrics displayMetrics) {
        if (group == null) {
            // A missing group is replaced by a new empty one, so the rest of the method needs no
            // null checks.
            group = new CardTemplateDescriptor.MetadataGroup();
        }
        DistilledCardTemplate.DistilledMetadataGroup out = new DistilledCardTemplate.DistilledMetadataGroup();
        out.align = group.align != null ? group.align : CardTemplate.GroupAlignment.TOP;
        out.backgroundColor = group.backgroundColor;

        // Group margin percentages refer to the region the group was given.
        int marginLeft = px(side(group.margins, CardTemplate.Layout.LEFT), regionWidth, displayMetrics);
        int marginRight = px(side(group.margins, CardTemplate.Layout.RIGHT), regionWidth, displayMetrics);
        int marginTop = px(side(group.margins, CardTemplate.Layout.TOP), regionHeight, displayMetrics);
        int marginBottom = px(side(group.margins, CardTemplate.Layout.BOTTOM), regionHeight, displayMetrics);

        out.width = Math.max(0, regionWidth - marginLeft - marginRight);
        out.height = Math.max(0, regionHeight - marginTop - marginBottom);
        out.left = regionLeft + marginLeft;
        out.top = regionTop + marginTop;
        out.right = out.left + out.width;
        out.bottom = out.top + out.height;

        // Padding percentages refer to the group's size after its margins.
        out.paddingLeft = px(side(group.padding, CardTemplate.Layout.LEFT), out.width, displayMetrics);
        out.paddingRight = px(side(group.padding, CardTemplate.Layout.RIGHT), out.width, displayMetrics);
        out.paddingTop = px(side(group.padding, CardTemplate.Layout.TOP), out.height, displayMetrics);
        out.paddingBottom = px(side(group.padding, CardTemplate.Layout.BOTTOM), out.height, displayMetrics);

        // All three fields get the same field area. They are not stacked here, so each field's
        // percentages refer to the whole padded area.
        int fieldAreaWidth = Math.max(0, out.width - out.paddingLeft - out.paddingRight);
        int fieldAreaHeight = Math.max(0, out.height - out.paddingTop - out.paddingBottom);
        out.field1 = distillTextField(group.field1, fieldAreaWidth, fieldAreaHeight, displayMetrics);
        out.field2 = distillTextField(group.field2, fieldAreaWidth, fieldAreaHeight, displayMetrics);
        out.field3 = distillTextField(group.field3, fieldAreaWidth, fieldAreaHeight, displayMetrics);
        return out;
    }

    /**
     * The height a metadata group needs for one line of each of its fields: its margins and
     * padding, and each field's margins, padding and line (the font's height and the added line
     * height).
     */
    private static int metadataGroupHeight(CardTemplateDescriptor.MetadataGroup group, int width, int height,
                                           DisplayMetrics displayMetrics) {
        // The group is distilled at origin 0,0 only to reuse its margin and padding arithmetic.
        DistilledCardTemplate.DistilledMetadataGroup distilled = distillMetadataGroup(group, 0, 0, width, height, displayMetrics);
        // height minus distilled.height is the group's top and bottom margins together, which are
        // then added to its vertical padding.
        int needed = height - distilled.height + distilled.paddingTop + distilled.paddingBottom;
        // A zero or negative scaledDensity falls back to 1, so the sp sizes still convert to a
        // usable text size.
        float scaledDensity = displayMetrics.scaledDensity > 0 ? displayMetrics.scaledDensity : 1f;
        Paint paint = new Paint();
        for (DistilledCardTemplate.DistilledTextField field : new DistilledCardTemplate.DistilledTextField[] {
                distilled.field1, distilled.field2, distilled.field3}) {
            if (field != null) {
                // field.fontSize is in sp, because distillTextField divided it by scaledDensity.
                // Multiplying turns it back into pixels before measuring.
                paint.setTextSize(field.fontSize * scaledDensity);
                Paint.FontMetricsInt font = paint.getFontMetricsInt();
                // bottom minus top is the font's full line extent, descent included. A negative
                // added line height counts as 0 here, so a tight leading never shrinks the
                // reserve.
                needed += field.marginTop + field.marginBottom + field.paddingTop + field.paddingBottom
                        + font.bottom - font.top + Math.max(0, field.addedLineHeight);
            }
        }
        return needed;
    }

    /**
     * The font size comes out in scaled pixels (TextView.setTextSize takes sp), the line height as
     * pixels added to the font's, and the letter spacing in ems.
     */
    private static DistilledCardTemplate.DistilledTextField distillTextField(CardTemplateDescriptor.TextField field,
                                                                            int areaWidth, int areaHeight,
                                                                            DisplayMetrics displayMetrics) {
        if (field == null) {
            // A missing field stays null in the distilled group, and metadataGroupHeight skips it.
            return null;
        }
        DistilledCardTemplate.DistilledTextField out = new DistilledCardTemplate.DistilledTextField();
        out.align = field.align != null ? field.align : CardTemplate.TextAlignment.LEFT;
        out.fontFace = field.fontFace;
        out.fontColor = field.fontColor;
        out.backgroundColor = field.backgroundColor;

        out.marginLeft = px(side(field.margins, CardTemplate.Layout.LEFT), areaWidth, displayMetrics);
        out.marginRight = px(side(field.margins, CardTemplate.Layout.RIGHT), areaWidth, displayMetrics);
        out.marginTop = px(side(field.margins, CardTemplate.Layout.TOP), areaHeight, displayMetrics);
        out.marginBottom = px(side(field.margins, CardTemplate.Layout.BOTTOM), areaHeight, displayMetrics);
        // Only a width is computed. A field has no fixed height here, and metadataGroupHeight
        // estimates one line for it.
        out.width = Math.max(0, areaWidth - out.marginLeft - out.marginRight);

        out.paddingLeft = px(side(field.padding, CardTemplate.Layout.LEFT), out.width, displayMetrics);
        out.paddingRight = px(side(field.padding, CardTemplate.Layout.RIGHT), out.width, displayMetrics);
        // Vertical padding refers to the area height, while horizontal padding refers to the
        // field's width after margins.
        out.paddingTop = px(side(field.padding, CardTemplate.Layout.TOP), areaHeight, displayMetrics);
        out.paddingBottom = px(side(field.padding, CardTemplate.Layout.BOTTOM), areaHeight, displayMetrics);

        // The font size may itself be a percentage, taken of the area height.
        int fontSizePx = px(field.fontSize, areaHeight, displayMetrics);
        float scaledDensity = displayMetrics.scaledDensity > 0 ? displayMetrics.scaledDensity : 1f;
        // 24 px at scaledDensity 2 gives 12 sp. Rounding can move the size by up to half an sp.
        out.fontSize = Math.round(fontSizePx / scaledDensity);

        if (field.leading != null && !AUTO.equalsIgnoreCase(field.leading.trim())) {
            // Leading is a total line height whose percentages refer to the font size. 150% of a
            // 20 px font is 30 px, so 10 px is added. A leading below the font size gives a
            // negative value.
            out.addedLineHeight = px(field.leading, fontSizePx, displayMetrics) - fontSizePx;
        }
        if (field.letterSpacing != null && !AUTO.equalsIgnoreCase(field.letterSpacing.trim()) && fontSizePx > 0) {
            // Converts to ems: 2 px on a 20 px font gives 0.1. A font size of 0 skips this, which
            // avoids dividing by zero.
            out.letterSpacing = px(field.letterSpacing, fontSizePx, displayMetrics) / (float) fontSizePx;
        }
        return out;
    }

    private static DistilledCardTemplate.DistilledBorder border(CardTemplateDescriptor.Border border, int related,
                                                                DisplayMetrics displayMetrics) {
        DistilledCardTemplate.DistilledBorder out = new DistilledCardTemplate.DistilledBorder();
        // With no border, the new DistilledBorder keeps its default color and stroke.
        if (border != null) {
            out.color = border.color;
            out.stroke = px(border.stroke, related, displayMetrics);
        }
        return out;
    }

    private static String side(Map<CardTemplate.Layout, String> sides, CardTemplate.Layout layout) {
        // A template without a margin or padding map reads every side as null, which px turns into
        // 0.
        return sides != null ? sides.get(layout) : null;
    }

    /**
     * Pixels of a dimension string; "%" refers to the related size, and "auto" or nothing is 0.
     */
    private static int px(String dimension, int related, DisplayMetrics displayMetrics) {
        // "auto" matches in any case and with surrounding spaces, so " AUTO " is also 0.
        if (dimension == null || AUTO.equalsIgnoreCase(dimension.trim())) {
            return 0;
        }
        return UiUtils.dimensionalStringToPx(dimension, 0, related, displayMetrics);
    }
}
