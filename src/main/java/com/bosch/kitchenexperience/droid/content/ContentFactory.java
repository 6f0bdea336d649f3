/*
 * Builds the CrossfadeView that displays a tile, with the layers chosen by the tile's content
 * type. Raster content gets a foreground AssetView and an optional thumbnail background. PDF
 * content also gets a viewport layer, and its scale factors come from the article or tile-bounds
 * width compared with the tile's own width. Renderers come from the injected RendererFactory, and
 * every view shares the injected SignalFactory. HTML content is wrapped separately in an
 * HtmlAssetView.
 */
package com.bosch.kitchenexperience.droid.content;

import android.graphics.Rect;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.collectionview.CollectionContext;
import com.bosch.kitchenexperience.droid.collectionview.DynamicContentContext;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {
    @Inject SignalFactory _signalFactory;
    @Inject RendererFactory _rendererFactory;

    @Inject
    public ContentFactory() {
    }

    /**
     * Passes no subpage region, so a PDF tile falls back to its raster thumbnail (if any) for the
     * back layer.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article parent, Tile tile, float divisor) {
        return contentForTile(context, parent, tile, 0, null, divisor);
    }

    /**
     * Returns null when the tile is null or when its content is neither a RasterAsset nor a
     * PdfAsset. The browse thumbnail is used as a background only when it is a RasterAsset.
     */
    public CrossfadeView contentForTile(CollectionContext context, Article parent, Tile dtile, int subpageIndex, Rect subpageRegion, float divisor) {
        CrossfadeView view = null;
        if (dtile != null) {
            RasterAsset background = null;
            if (dtile.browseThumbnail instanceof RasterAsset) {
                background = (RasterAsset)dtile.browseThumbnail;
            }
            if (dtile.content instanceof RasterAsset) {
                RasterAsset asset = (RasterAsset)dtile.content;
                view = contentForRasterAsset(context, asset, background, divisor);
            } else if (dtile.content instanceof PdfAsset) {
                view = contentForPdfAsset(context, parent, dtile, background, subpageRegion, divisor);
            }
        }
        return view;
    }

    private CrossfadeView contentForRasterAsset(CollectionContext context, RasterAsset asset, RasterAsset background, float divisor) {
        AssetView backBitmap, frontBitmap;

        // Both layers use a scale factor of 1.0. With no thumbnail, the back layer is null, and
        // CrossfadeView also receives a null viewport layer.
        backBitmap = (background == null) ? null : new AssetView(context, background, _rendererFactory.rendererForAsset(background), LoadPriority.ContentType.TILE_BACKGROUND, divisor, 1.0f, _signalFactory);
        frontBitmap = new AssetView(context, asset, _rendererFactory.rendererForAsset(asset), LoadPriority.ContentType.TILE_FOREGROUND, divisor, 1.0f, _signalFactory);

        return new CrossfadeView(context.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, backBitmap, frontBitmap, null, _signalFactory, -1);
    }

    private CrossfadeView contentForPdfAsset(CollectionContext collectionContext, Article parent, Tile tile, RasterAsset background,
                                             Rect subpageRegion, float divisor) {
        PdfAsset asset = (PdfAsset)tile.content;

        DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Generating pdf tile view: %s -- %s -- %s", asset.uri, background == null ? null : background.uri, subpageRegion);

        AssetView backAssetView, frontAssetView, viewportAssetView;
        float scaleFactor;
        float scalingFactorAdjuster;
        Dimension articleDimensions = parent.getDimensions();

        // The adjuster is the displayed width divided by the tile's native width. Fit-to-screen
        // articles use the tile's on-screen bounds, and other articles use the article width. For
        // example, 1024 / 512 gives 2.0. The float casts keep 300 / 400 at 0.75 instead of letting
        // integer division make it 0.
        if (parent.isFitToScreen())
        {
            scalingFactorAdjuster = (float)tile.bounds.width() / (float)tile.dimensions.width;
        }
        else
        {
            scalingFactorAdjuster = (float)articleDimensions.width / (float)tile.dimensions.width;
        }

        // A zero numerator width, such as empty bounds, would make the adjuster 0. Falling back to
        // 1.0 keeps the layers from being scaled to nothing.
        if (scalingFactorAdjuster == 0)
        {
            scalingFactorAdjuster = 1.0F;

            DpsLog.w(DpsLogCategory.ARTICLE_VIEW, "Scaling factor adjuster was calculated to be 0 for %s", asset.uri);
        }

        // With a subpage region, the back layer renders that region of the PDF itself at one
        // eighth of the adjuster, so 2.0 becomes 0.25. Without one, it uses the raster thumbnail
        // at the full adjuster, or null.
        if (subpageRegion != null) {
            scaleFactor = scalingFactorAdjuster / 8f;
            backAssetView = new AssetView(collectionContext, asset, _rendererFactory.rendererForPdfAsset(asset, false, subpageRegion), LoadPriority.ContentType.TILE_BACKGROUND, divisor, scaleFactor, _signalFactory);
        } else {
            backAssetView = (background == null) ? null : new AssetView(collectionContext, background, _rendererFactory.rendererForAsset(background), LoadPriority.ContentType.TILE_BACKGROUND, divisor, scalingFactorAdjuster, _signalFactory);
        }

        // Non-fit-to-screen articles get a PdfAssetView, which needs the cast below.
        // rendererForPdfAsset must therefore return a PdfAssetRenderer here, or the cast throws
        // ClassCastException.
        if (parent.isFitToScreen()) {
            scaleFactor = scalingFactorAdjuster;
            frontAssetView = new AssetView(collectionContext, asset, _rendererFactory.rendererForPdfAsset(asset, false, subpageRegion), LoadPriority.ContentType.TILE_FOREGROUND, divisor, scaleFactor, _signalFactory);
        } else {
            scaleFactor = scalingFactorAdjuster;
            frontAssetView = new PdfAssetView(collectionContext, asset, (PdfAssetRenderer)_rendererFactory.rendererForPdfAsset(asset, false, subpageRegion), LoadPriority.ContentType.TILE_FOREGROUND, divisor, scaleFactor, _signalFactory);
        }

            scaleFactor = scalingFactorAdjuster;
        // The viewport layer is always created for PDF tiles. It is the only layer built with true
        // as the renderer's second argument.
        viewportAssetView = new AssetView(collectionContext, asset, _rendererFactory.rendererForPdfAsset(asset, true, subpageRegion), LoadPriority.ContentType.TILE_VIEWPORT, divisor, scaleFactor, _signalFactory);

        return new CrossfadeView(collectionContext.getActivity(), LoadPriority.ContentType.TILE_BACKGROUND, backAssetView, frontAssetView, viewportAssetView, _signalFactory, -1);
    }

    public HtmlAssetView getContentForHtmlUri(CollectionContext collectionContext, DynamicContentContext dynamicContentContext, Uri uri, boolean isFirstViewInArticle) {
        DpsLog.v(DpsLogCategory.HTML, "getContentForHtmlUri");
        // dynamicContentContext must be non-null because its dynamic content is dereferenced to
        // fetch the named anchor, and that anchor is reset as part of the same call.
        return new HtmlAssetView(collectionContext, dynamicContentContext, uri, LoadPriority.ContentType.TILE_FOREGROUND, dynamicContentContext.getDynamicContent().getAndResetNamedAnchor(), _signalFactory, isFirstViewInArticle);
    }
}
