/*
 * Reads the single Folio.xml of a legacy article into the same ArticleDescriptor that article.xml
 * produces. FolioXmlHandler handles the folio, page and rendition elements itself and forwards
 * everything inside the overlays element to an OverlaysXmlHandler. Pages and overlays therefore
 * come from one pass over one stream. readArticleFolioXml then reuses ArticleXmlReader's
 * createTiles and linkOverlaysToTiles, so tiles are laid out and overlays attached exactly as for
 * current articles. Any failure is logged and wrapped in ArticleReaderException, and the stream is
 * closed on every path.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import android.net.Uri;

import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.debug.log.DpsLog;
import com.bosch.kitchenexperience.droid.debug.log.DpsLogCategory;
import com.bosch.kitchenexperience.droid.model.enums.Orientation;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Folio.xml of a legacy article into the canonical internal model, the same descriptor as
 * {@link ArticleXmlReader} gives (tiles stacked and overlays attached the same way).
 * <p>
 * Format (elements by local name, attributes by plain name; unknown elements are skipped with their children):
 * <pre>
 * &lt;folio version="1.0" width="1024" height="768" layout="horizontal" smoothScrolling="false" orientation="landscape"&gt;
 *   &lt;page&gt;
 *     &lt;rendition type="pdf" href="pages.pdf#1" width="1024" height="768"/&gt;
 *     &lt;rendition type="raster" role="thumbnail" href="thumbs/p1.jpg" width="256" height="192"/&gt;
 *   &lt;/page&gt;
 *   &lt;page&gt;&lt;rendition type="raster" href="pages/p2.jpg" width="1024" height="768"/&gt;&lt;/page&gt;
 *   &lt;overlays&gt; …overlay elements exactly as in the overlays XML ({@link OverlaysXmlSaxParser})… &lt;/overlays&gt;
 * &lt;/folio&gt;
 * </pre>
 * <ul>
 * <li>root {@code folio}; {@code version} optional ("a.b.c", no minimum); {@code layout} vertical|horizontal (any
 *     case, default vertical); {@code smoothScrolling} exact "true"; {@code width}/{@code height} the article size;
 *     {@code orientation} landscape|portrait (any case, optional).</li>
 * <li>{@code page} and {@code rendition} as in article.xml, without the {@code content} wrapper: {@code type}
 *     raster|pdf|web (any case), {@code href} required (relative to the folder, PDF "#N" 1-based), {@code role}
 *     content (default)|thumbnail|scrubber, one each, a content rendition required per page.</li>
 * <li>{@code overlays} optional, at most one.</li>
 * </ul>
 */
@Singleton
public class FolioXmlReader
{
    @Inject
    public FolioXmlReader()
    {
    }

    /**
     * Reads a Folio.xml file.
     *
     * @param inFolioXml
     *            Input stream wrapping Folio.xml. Closed by this method.
     * @param root
     *            Folder of the article's files.
     * @param isSideloaded
     *            Whether the article was side-loaded rather than delivered.
     * @return The article descriptor with tiles and overlays.
     * @throws FileNotFoundException
     * @throws ArticleReaderException
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inFolioXml, File root, boolean isSideloaded) throws FileNotFoundException, ArticleReaderException
    {
        try
        {
            // The root URI is shared by this handler and its nested overlays handler, so every
            // href resolves against the same folder.
            final FolioXmlHandler handler = new FolioXmlHandler(Uri.fromFile(root));
            // One pass over the stream fills both the article descriptor and the nested handler's
            // overlay list.
            ArticleXmlSaxParser.instantiateParser().parse(inFolioXml, handler);

            final ArticleDescriptor descriptor = handler._articleDescriptor;
            descriptor.root = root;
            descriptor.isSideloaded = isSideloaded;
            // This flag is the only field set differently from the article.xml path in
            // ArticleXmlReader.
            descriptor.isLegacyFolioFormat = true;
            descriptor.tiles = ArticleXmlReader.createTiles(descriptor);
            descriptor.pages = descriptor.tiles.size();
            // The overlay list is taken from the nested handler, which has already received
            // endDocument during the parse.
            descriptor.overlays = handler._overlaysHandler._overlays;
            // Tiles are built first because linking needs their bounds.
            ArticleXmlReader.linkOverlaysToTiles(descriptor.overlays, descriptor.tiles);
            return descriptor;
        }
        catch (Exception e)
        {
            // Every failure is logged with the folder and wrapped. This includes a SAXException
            // such as a missing content rendition, and an IllegalArgumentException from an unknown
            // orientation name.
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read Folio.xml at %s", root);
            throw new ArticleReaderException(e);
        }
        finally
        {
            // Closed on every path, including a failed parse.
            AbstractXmlSaxParser.close(inFolioXml);
        }
    }

    /**
     * Parses Folio.xml; the elements inside {@code overlays} go to an overlays handler.
     */
    private final static class FolioXmlHandler extends AbstractXmlSaxParser.BaseHandler
    {
        /** Parser states. */
        private enum State
        {
            /**
             * Before the root element; the first element must be folio.
             */
            WANT_FOLIO_TAG,
            /**
             * Directly inside folio. Here page starts a new page and other elements are skipped.
             */
            INSIDE_FOLIO_TAG,
            /**
             * Inside a page, where only rendition children are allowed.
             */
            INSIDE_PAGE_TAG,
            /**
             * Inside a rendition, whose children are skipped.
             */
            INSIDE_RENDITION_TAG
        }

        /** Current parse state. */
        private State _state = State.WANT_FOLIO_TAG;

        /** Root URL for content. */
        private final Uri _rootUri;

        /** Current page being parsed. */
        private ContentStackAsset _asset;

        /** Element depth inside the overlays element, 0 when outside. */
        private int _overlaysDepth = 0;

        /** Descriptor being built. */
        private final ArticleDescriptor _articleDescriptor = new ArticleDescriptor();

        /** Builds the overlays; legacy articles carry no trust. */
        private final OverlaysXmlSaxParser.OverlaysXmlHandler _overlaysHandler;

        FolioXmlHandler(Uri rootUri)
        {
            _rootUri = rootUri;
            // Created with the same root URI before parsing starts, because startDocument forwards
            // to it straight away.
            _overlaysHandler = new OverlaysXmlSaxParser.OverlaysXmlHandler(rootUri, false);
        }

        /** {@inheritDoc} */
        @Override
        public void startDocument()
        {
            super.startDocument();
            // The nested handler is not registered with the parser, so document start and end are
            // forwarded by hand. This keeps them paired with the element events it receives.
            _overlaysHandler.startDocument();
        }

        /** {@inheritDoc} */
        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Delegation starts only for an overlays element that is a direct child of folio while
            // _skippedTagDepth is 0. The depth then counts nesting. Example: overlays sets 1,
            // overlay raises it to 2, the end of overlay returns it to 1 and the end of overlays
            // returns it to 0.
            if (_overlaysDepth == 0 && _skippedTagDepth == 0 && _state == State.INSIDE_FOLIO_TAG && localName.equals("overlays"))
                _overlaysDepth = 1;
            else if (_overlaysDepth > 0)
                ++_overlaysDepth;

            // The overlays element and all its descendants bypass this handler's state machine, so
            // _state stays INSIDE_FOLIO_TAG the whole time.
            if (_overlaysDepth > 0)
                _overlaysHandler.startElement(uri, localName, qName, attributes);
            else
                super.startElement(uri, localName, qName, attributes);
        }

        /** {@inheritDoc} */
        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (_overlaysDepth > 0)
            {
                // Decremented before forwarding. The closing overlays tag, which brings the depth
                // to 0, is still forwarded, and later elements return to this handler.
                --_overlaysDepth;
                _overlaysHandler.endElement(uri, localName, qName);
            }
            else
            {
                super.endElement(uri, localName, qName);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void endDocument()
        {
            super.endDocument();
            _overlaysHandler.endDocument();
        }

        private void parseFolioAttributes(Attributes attributes)
        {
            // Without a version attribute, formatVersion keeps whatever the new descriptor holds.
            final String version = attributes.getValue("version");
            if (version != null)
                _articleDescriptor.formatVersion = Version.fromString(version);
            _articleDescriptor.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));
            final String layout = attributes.getValue("layout");
            // A missing layout means vertical; any other value is passed to LayoutType.fromString.
            _articleDescriptor.layoutPolicy = layout != null ? LayoutType.fromString(layout) : LayoutType.VERTICAL;
            // createTiles falls back to each page's own size when these dimensions are not valid.
            _articleDescriptor.dimensions = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
            final String orientation = attributes.getValue("orientation");
            if (orientation != null)
                _articleDescriptor.orientation = Orientation.valueOf(orientation.toUpperCase(Locale.US));
        }

        private void parseRenditionAttributes(Attributes attributes) throws SAXException
        {
            final AssetRendition rendition = new AssetRendition();
            // type is checked before href, so a rendition missing both reports the missing type.
            final String type = attributes.getValue("type");
            if (type == null)
                throw new SAXException("Missing type attribute for rendition");
            rendition.type = AssetType.fromString(type);
            rendition.source = attributes.getValue("href");
            if (rendition.source == null)
                throw new SAXException("Missing href attribute for rendition");
            // Resolved against the folder URI. The raw href stays in source, because createAsset
            // reads the PDF page from it.
            rendition.uri = resolveAssetUri(_rootUri, rendition.source);
            rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
            rendition.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));

            // A role other than content, thumbnail or scrubber matches no branch: the rendition is
            // parsed and validated, then dropped.
            final String role = attributes.getValue("role");
            // No role, or exactly "content", fills the page's content slot; the comparison is
            // case-sensitive.
            if (role == null || role.equals("content"))
            {
                // Each role may be filled once per page; a repeat aborts the parse.
                if (_asset.content != null)
                    throw new SAXException("Duplicate content rendition in page");
                _asset.content = rendition;
            }
            else if (role.equals("thumbnail"))
            {
                if (_asset.thumbnail != null)
                    throw new SAXException("Duplicate thumbnail rendition in page");
                _asset.thumbnail = rendition;
            }
            else if (role.equals("scrubber"))
            {
                if (_asset.scrubber != null)
                    throw new SAXException("Duplicate scrubber rendition in page");
                _asset.scrubber = rendition;
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException
        {
            switch (_state)
            {
                case WANT_FOLIO_TAG:
                    // Any other root element aborts the parse.
                    if (!localName.equals("folio"))
                        throw new SAXException("Expected folio tag");
                    parseFolioAttributes(attributes);
                    _state = State.INSIDE_FOLIO_TAG;
                    break;

                case INSIDE_FOLIO_TAG:
                    if (localName.equals("page"))
                    {
                        // A fresh holder per page; its renditions are collected until the page's
                        // end tag.
                        _asset = new ContentStackAsset();
                        _state = State.INSIDE_PAGE_TAG;
                    }
                    else
                    {
                        // Non-page children of folio are skipped with their subtree. The overlays
                        // element never reaches here, because startElement diverts it first.
                        skipTag(localName);
                    }
                    break;

                case INSIDE_PAGE_TAG:
                    // Unlike folio, a page allows no other children: anything but rendition fails
                    // the read.
                    if (!localName.equals("rendition"))
                        throw new SAXException("Expected rendition tag");
                    parseRenditionAttributes(attributes);
                    _state = State.INSIDE_RENDITION_TAG;
                    break;

                default:
                    // Only INSIDE_RENDITION_TAG reaches this case, so the children of a rendition
                    // are skipped.
                    skipTag(localName);
                    break;
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException
        {
            switch (_state)
            {
                // Closing folio returns the handler to its start state.
                case INSIDE_FOLIO_TAG:
                    _state = State.WANT_FOLIO_TAG;
                    break;

                case INSIDE_PAGE_TAG:
                    // The content check waits for the page's end, so renditions may appear in any
                    // order.
                    if (_asset.content == null)
                        throw new SAXException("Missing content rendition in page");
                    // assets is created lazily, so a folio without pages leaves it null and
                    // createTiles returns no tiles.
                    if (_articleDescriptor.assets == null)
                        _articleDescriptor.assets = new ArrayList<ContentStackAsset>();
                    _articleDescriptor.assets.add(_asset);
                    // The page is stored; a new holder is made at the next page start.
                    _asset = null;
                    _state = State.INSIDE_FOLIO_TAG;
                    break;

                case INSIDE_RENDITION_TAG:
                    // A rendition has ended; further renditions of the same page may follow.
                    _state = State.INSIDE_PAGE_TAG;
                    break;

                default:
                    break;
            }
        }
    }
}
