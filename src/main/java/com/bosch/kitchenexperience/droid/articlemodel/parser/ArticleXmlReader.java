/*
 * Turns a parsed fixed-layout article into a descriptor that is ready for display. readArticleXml
 * hands article.xml to ArticleXmlSaxParser for its pages and renditions. createTiles then lays the
 * pages out end to end, and createAsset turns each rendition into a typed asset. The optional
 * overlays stream is parsed with the article's trust flag, and linkOverlaysToTiles cross-links
 * overlays and tiles by their bounds. createTiles and linkOverlaysToTiles are package-level so
 * that FolioXmlReader reuses the same layout and linking for legacy articles.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HtmlAsset;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.Article;
import com.bosch.kitchenexperience.droid.model.Tile;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads an article's article.xml (the file named by the {@code index} element of manifest.xml, parsed by
 * {@link ArticleXmlSaxParser}) and its overlays XML (format in {@link OverlaysXmlSaxParser}) into the canonical
 * internal model.
 * <p>
 * article.xml format (namespace-aware: elements by local name, attributes by plain name):
 * <pre>
 * &lt;article version="1.7" layout="vertical" smoothScrolling="false" width="1024" height="768"&gt;
 *   &lt;anyOther&gt;…skipped with its children…&lt;/anyOther&gt;
 *   &lt;content&gt;
 *     &lt;page&gt;
 *       &lt;rendition type="pdf" href="pages.pdf#1" width="1024" height="768" includesOverlays="false"/&gt;
 *       &lt;rendition type="raster" role="thumbnail" href="thumbs/p1.jpg" width="256" height="192"/&gt;
 *       &lt;rendition type="raster" role="scrubber" href="thumbs/s1.jpg" width="128" height="96"/&gt;
 *     &lt;/page&gt;
 *     &lt;page&gt;&lt;rendition type="raster" href="pages/p2.jpg" width="1024" height="768"/&gt;&lt;/page&gt;
 *   &lt;/content&gt;
 * &lt;/article&gt;
 * </pre>
 * <ul>
 * <li>root {@code article}; {@code version} required, at least 1.7; {@code layout} vertical|horizontal (any case,
 *     default vertical); booleans only exact "true"; {@code width}/{@code height} the article size.</li>
 * <li>{@code page} holds only {@code rendition} elements, which have no children. {@code type} raster|pdf|web (any
 *     case) is required; {@code href} is required, relative to the article folder, "#N" naming page N (1-based) of a
 *     PDF; {@code role} content (default)|thumbnail|scrubber, at most one each; every page needs a content
 *     rendition.</li>
 * </ul>
 * Each page becomes a {@link Tile}: its content rendition a {@link RasterAsset} (type "raster"), {@link PdfAsset}
 * (type "pdf", page from the href's "#N", default 1) or {@link HtmlAsset} (type "web"); its thumbnail and scrubber
 * renditions the tile's browse and scrubber thumbnails. Tiles are stacked from 0,0 downwards (layout vertical)
 * or rightwards (layout horizontal), each as wide (vertical) or as high (horizontal) as the article and scaled to
 * keep its content rendition's aspect ratio. Top-level overlays are attached to every tile their bounds intersect.
 */
@Singleton
public class ArticleXmlReader
{
    @Inject
    public ArticleXmlReader()
    {
    }

    /**
     * Reads article.xml and the overlays XML file.
     *
     * @param article
     *            The article whose files these are.
     * @param inArticleXml
     *            Input stream wrapping article.xml. Closed by this method.
     * @param inOverlaysXml
     *            Input stream wrapping the overlays XML file, null when the article has none. Closed by this method.
     * @param root
     *            Folder of the article's files.
     * @param isSideloaded
     *            Whether the article was side-loaded rather than delivered.
     * @return The article descriptor with tiles and overlays.
     * @throws ArticleReaderException
     */
    public ArticleDescriptor readArticleXml(Article article, InputStream inArticleXml, InputStream inOverlaysXml, File root, boolean isSideloaded) throws ArticleReaderException
    {
        try
        {
            final Uri rootUri = Uri.fromFile(root);
            // createTiles below reads assets, dimensions and layoutPolicy from the descriptor
            // returned here.
            final ArticleDescriptor descriptor = ArticleXmlSaxParser.parseArticleXmlToInternalModel(inArticleXml, rootUri, null);
            descriptor.root = root;
            descriptor.isSideloaded = isSideloaded;
            descriptor.isLegacyFolioFormat = false;
            // The tiles must exist before overlays are linked below. pages is only their count, so
            // an article without pages gets an empty tile list and 0.
            descriptor.tiles = createTiles(descriptor);
            descriptor.pages = descriptor.tiles.size();
            // Without an overlays file the list is empty rather than null, so linkOverlaysToTiles
            // can always iterate it.
            descriptor.overlays = inOverlaysXml != null
                ? OverlaysXmlSaxParser.parseOverlaysXmlToInternalModel(inOverlaysXml, rootUri, article.isTrusted())
                : new ArrayList<Overlay>();
            linkOverlaysToTiles(descriptor.overlays, descriptor.tiles);
            return descriptor;
        }
        catch (ArticleReaderException e)
        {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article %s", DpsLog.getName(article));
            // This is already the declared type, so it is logged and rethrown as it is rather than
            // wrapped a second time.
            throw e;
        }
        catch (Exception e)
        {
            // A missing version or rendition type fails inside the SAX parser with a runtime exception
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read article %s", DpsLog.getName(article));
            // Any other failure, checked or runtime, is wrapped, so callers only ever see
            // ArticleReaderException.
            throw new ArticleReaderException(e);
        }
        finally
        {
            // Both streams are closed here on every path, as the method contract states.
            // inOverlaysXml is passed along even when it is null.
            AbstractXmlSaxParser.close(inArticleXml);
            AbstractXmlSaxParser.close(inOverlaysXml);
        }
    }

    /**
     * Builds one tile per parsed page, stacked per the article layout.
     */
    static List<Tile> createTiles(ArticleDescriptor descriptor)
    {
        final List<Tile> tiles = new ArrayList<Tile>();
        // A descriptor without parsed pages yields an empty list, never null, so callers can
        // always take its size.
        if (descriptor.assets == null)
            return tiles;

        // Any policy other than HORIZONTAL, a null policy included, stacks the tiles vertically.
        final boolean isHorizontal = descriptor.layoutPolicy == LayoutType.HORIZONTAL;
        // The running edge of the stack: the top of the next tile in vertical layout, its left
        // side in horizontal layout.
        int offset = 0;
        for (ContentStackAsset stack : descriptor.assets)
        {
            final Dimension size = stack.content.size;
            // When the article dimensions are missing or invalid, the page's own content size is
            // used, so each tile then keeps its rendition size.
            final Dimension article = descriptor.dimensions != null && descriptor.dimensions.isValid() ? descriptor.dimensions : size;
            final Rect bounds;
            if (isHorizontal)
            {
                // Scales the width to the article height, keeping the aspect ratio; integer
                // division truncates. Example: a 333x500 rendition in a 768-high article gives
                // 333*768/500 = 511, and the next tile starts at x 511. An invalid size takes the
                // full article width instead.
                final int width = size.isValid() ? size.width * article.height / size.height : article.width;
                bounds = new Rect(offset, 0, offset + width, article.height);
                offset += width;
            }
            else
            {
                // The vertical counterpart. Example: a 1024x1536 rendition in a 1024-wide article
                // gives 1536*1024/1024 = 1536, so the next tile starts at y 1536.
                final int height = size.isValid() ? size.height * article.width / size.width : article.height;
                bounds = new Rect(0, offset, article.width, offset + height);
                offset += height;
            }
            // The tile index is the list size read before add, so indexes run 0, 1, 2 in page
            // order. A missing thumbnail or scrubber gives a null asset.
            tiles.add(new Tile(tiles.size(), createAsset(stack.content), size, bounds,
                createAsset(stack.thumbnail), createAsset(stack.scrubber)));
        }
        return tiles;
    }

    /**
     * Creates the asset for a rendition by its type; null for no rendition.
     */
    private static Asset createAsset(AssetRendition rendition)
    {
        if (rendition == null)
            return null;

        // PDF and HTML get their own asset types; every other type, raster included, becomes a
        // RasterAsset.
        switch (rendition.type)
        {
            case PDF:
                // The PDF page is taken from the raw href's fragment by the overlays parser's
                // helper, so both parsers read page numbers the same way.
                return new PdfAsset(rendition.uri, rendition.source, OverlaysXmlSaxParser.getPdfPageIndex(rendition.source), rendition.size);
            case HTML:
                return new HtmlAsset(rendition.uri, rendition.source, rendition.size);
            default:
                return new RasterAsset(rendition.uri, rendition.source, rendition.size);
        }
    }

    /**
     * Attaches each overlay to the tiles its bounds intersect, on both sides.
     */
    static void linkOverlaysToTiles(List<Overlay> overlays, List<Tile> tiles)
    {
        // Every overlay is tested against every tile, so an overlay spanning two tiles is attached
        // to both.
        for (Overlay overlay : overlays)
        {
            for (Tile tile : tiles)
            {
                // Overlays without bounds are attached to no tile. Rect.intersects needs a real
                // overlap: with tiles covering y 0–768 and 768–1536, an overlay whose top is 768
                // joins only the second tile.
                if (overlay.bounds != null && Rect.intersects(tile.bounds, overlay.bounds))
                {
                    // The link is recorded on both sides, so a tile finds its overlays and an
                    // overlay finds its tiles.
                    tile.overlays.add(overlay);
                    overlay.tiles.add(tile);
                }
            }
        }
    }
}
