/*
 * Builds a card template of two columns by one row with set margins, padding, borders, a 2:1 image
 * and a 12sp metadata field. It distills it for 100 by 200 cells with a 10 gutter at a density of
 * 2, then checks each pixel value and the completion signal. A second distillation with a square
 * image checks that the metadata keeps room for its line of text.
 */
package com.bosch.kitchenexperience.droid.browseview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.bosch.kitchenexperience.droid.model.CardTemplate;
import com.bosch.kitchenexperience.droid.model.DistilledCardTemplate;
import com.bosch.kitchenexperience.droid.model.vo.CardTemplateDescriptor;
import com.bosch.kitchenexperience.droid.signal.Signal;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs with the application, whose start-up injects the model's statics (the persistence manager
 * behind CardTemplate and the signal factory behind DistilledCardTemplate).
 */
@RunWith(RobolectricTestRunner.class)
public class CardTemplateDistillerTest {

    /**
     * Native graphics give real font metrics, which the metadata group's height depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cardTemplateIsDistilledToPixelsAndCompletionIsDispatched() {
        CardTemplateDescriptor descriptor = new CardTemplateDescriptor();
        descriptor.selfHref = "/publication/p/cardTemplate/wide;version=1";
        descriptor.width = 2;
        descriptor.height = 1;
        descriptor.blueprint = CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        // No bottom margin is set; the top margin is a percentage of the cell height.
        descriptor.margins.put(CardTemplate.Layout.LEFT, "10px");
        descriptor.margins.put(CardTemplate.Layout.RIGHT, "10px");
        descriptor.margins.put(CardTemplate.Layout.TOP, "5%");
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            descriptor.padding.put(side, "2dip");
            // borders holds an entry for every side already, so only its stroke is set.
            descriptor.borders.get(side).stroke = "2px";
        }
        descriptor.image = new CardTemplateDescriptor.TemplateImage();
        descriptor.image.aspectRatio = 2.0;
        descriptor.metadataGroup.field1 = new CardTemplateDescriptor.TextField();
        descriptor.metadataGroup.field1.fontSize = "12sp";
        CardTemplate template = new CardTemplate(descriptor);

        DisplayMetrics metrics = new DisplayMetrics();
        // At a density of 2, 2dip is 4 px; scaledDensity is 2 for sp values.
        metrics.density = 2f;
        metrics.scaledDensity = 2f;
        metrics.xdpi = 320f;
        metrics.ydpi = 320f;

        DistilledCardTemplate distilled = new DistilledCardTemplate();
        final AtomicBoolean completed = new AtomicBoolean(false);
        distilled.distillationComplete.add(new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                completed.set(true);
            }
        });

        // Cells of 100 x 200 with a gutter of 10, three columns, lateral margin 16.
        CardTemplateDistiller.distill(distilled, template, 100, 200, 16, 10, 3, metrics);

        // Distilling synchronously sets initialized and dispatches distillationComplete before it
        // returns.
        assertTrue(distilled.initialized);
        assertTrue(completed.get());
        // Two cells and a gutter (210 x 200) less the margins; 5% of 200 at the top.
        assertEquals(10, distilled.marginTop);
        // 210 wide less 10 left and 10 right gives 190.
        assertEquals(190, distilled.width);
        // 200 high less the 10 px top margin gives 190.
        assertEquals(190, distilled.height);
        // Borders of 2px and padding of 2dip (4px) on each side.
        assertEquals(4, distilled.paddingLeft);
        // 190 less a 2 px border and a 4 px padding on each side gives 178.
        assertEquals(178, distilled.internalWidth);
        // The image spans the content width at an aspect ratio of 2; the metadata takes the rest.
        assertEquals(178, distilled.image.width);
        // 178 wide at an aspect ratio of 2 gives 89 high.
        assertEquals(89, distilled.image.height);
        // The image starts below the 2 px top border and the 4 px padding.
        assertEquals(6, distilled.image.top);
        assertEquals(95, distilled.metadataGroup.top);
        // 178 of inner height less the 89 px image leaves 89.
        assertEquals(89, distilled.metadataGroup.height);
        // The field's font size keeps the 12 from 12sp; unlike the padding, it is not converted to
        // pixels.
        assertEquals(12, distilled.metadataGroup.field1.fontSize);

        // An image whose aspect ratio would take the whole height leaves the group its line of
        // 12sp text (24px and the font's ascent and descent).
        descriptor.image.aspectRatio = 1.0;
        // The same distilled object is reused; the second distillation overwrites every value.
        CardTemplateDistiller.distill(distilled, new CardTemplate(descriptor), 100, 200, 16, 10, 3, metrics);
        assertEquals(178, distilled.image.width);
        // A square image would take all 178 px, so it is shrunk to leave more than 24 px.
        assertTrue(distilled.image.height < 178 - 24);
        assertTrue(distilled.metadataGroup.height > 24 && distilled.metadataGroup.height < 40);
        assertEquals(distilled.image.bottom, distilled.metadataGroup.top);
    }
}
