/*
 * Parses an article XML stream into an ArticleDescriptor using a SAX handler that runs as a small
 * state machine. The static entry point builds a namespace-aware parser with external entities
 * turned off where the factory allows it. It runs the handler, wraps parser-configuration, SAX and
 * I/O failures in ArticleReaderException, and closes the stream in a finally block. The handler
 * expects article, then content, then page, then rendition nesting. Unknown children of article
 * and content are skipped through the base class's skip depth, and each page's renditions are
 * appended to the descriptor's asset list when the page closes.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import android.net.Uri;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.LayoutType;
import com.bosch.kitchenexperience.droid.model.vo.ArticleDescriptor;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class ArticleXmlSaxParser 
    extends AbstractXmlSaxParser
{

    /**
     * Parse given article XML file.
     * 
     * @param inArticleXml
     *            Input stream wrapping article.xml file. Closed by this method.
     * @param rootUri
     *            Root uri of supplied article.xml data.
     * @param ad
     *            Existing descriptor if verifying manifest data.
     * @return
     * @throws ArticleReaderException
     */
    static ArticleDescriptor parseArticleXmlToInternalModel(InputStream inArticleXml, Uri rootUri, ArticleDescriptor ad) throws ArticleReaderException
    {
        // The finally block closes the stream whether parsing succeeds or throws, so the caller's
        // stream is unusable afterwards.
        try 
        {
            // A new parser is built on every call, and the handler creates its own character
            // buffer in startDocument.
            final SAXParser parser = instantiateParser();
            // When ad is non-null the handler fills that same object, so the returned descriptor
            // is ad itself; otherwise it returns a fresh descriptor.
            final ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler(rootUri, ad);
            parser.parse(inArticleXml, articleXmlhandler);
            // The enclosing class can read the nested handler's private field directly. If no page
            // was parsed, assets keeps whatever value the descriptor already had, which is null
            // for a fresh one.
            return articleXmlhandler._articleDescriptor;
        } 
        catch (ParserConfigurationException ex) 
        {
            // All three failure types are wrapped the same way, and the ArticleReaderException
            // constructor logs the cause.
            throw new ArticleReaderException(ex);
        } 
        catch (SAXException ex) 
        {
            throw new ArticleReaderException(ex);
        } 
        catch (IOException ex) 
        {
            throw new ArticleReaderException(ex);
        }
        finally
        {
            close(inArticleXml);
        }
    }
    
    /**
     * Instantiate SAX Parser.
     * 
     * @return A parser object.
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    static SAXParser instantiateParser() throws ParserConfigurationException, SAXException 
    {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        
        try 
        {
            // The handler matches on localName, which SAX fills in when namespace processing is
            // on; if the factory refuses this feature, parsing continues anyway.
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
        } 
        catch (SAXException e) 
        {
            // Continue without namespace support
        }
        
        // Do not resolve external entities
        try 
        {
            // With external general entities off, entity references in the document do not load
            // outside resources; a factory that rejects the setting is used unchanged.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } 
        catch (SAXException e) 
        {
        }
        
        try 
        {
            // Same treatment for external parameter entities, which can appear in the DTD.
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } 
        catch (SAXException e) 
        {
        }
        
        // Any ParserConfigurationException or SAXException from here propagates to
        // parseArticleXmlToInternalModel, which wraps it.
        return factory.newSAXParser();
    }
    
    /**
     * Parses a single stream containing article XML data into the internal model.
     */
    private final static class ArticleXmlHandler extends BaseHandler
    {
		/** Parser states. */
        private enum State 
        {
            /**
             * Start state; onEndElement returns here when the article element closes.
             */
            WANT_ARTICLE_TAG,
            INSIDE_ARTICLE_TAG,
            INSIDE_CONTENT_TAG,
            INSIDE_PAGE_TAG,
            /**
             * Entered only from INSIDE_PAGE_TAG, and any end tag seen in this state returns to it.
             */
            INSIDE_RENDITION_TAG
        }
        
        /** Current parse state. */
        private State _state = State.WANT_ARTICLE_TAG;
        
        /** Root URL for content. */
        private Uri _rootUri = null;
        
        /** Current asset being parsed. */
        private ContentStackAsset _asset;
 
        /** Base object which maps elements parsed from article.xml manifest. */
        private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
        
        /**
         * Constructor
         * 
         * @param rootUri
         *            Root url for content.<br>
         *            Can be <B><I>null</I></B>.
         * @param descriptor
         *            Initial article descriptor.<br>
         *            Can be <B><I>null</I></B>.
         */
        ArticleXmlHandler(Uri rootUri, ArticleDescriptor descriptor)
        {
            // May be null; it is passed unchanged to resolveAssetUri for every rendition href.
            _rootUri = rootUri;
            // Replaces the field initializer's descriptor when the caller supplies one, so an
            // existing descriptor is updated in place.
            _articleDescriptor = descriptor != null ? descriptor : new ArticleDescriptor();
        }
        
        /**
         * Reads article part of manifest.
         * 
         * @param attributes
         * @param ad
         * @throws SAXException
         */
        private static void parseArticleAttributes(Attributes attributes, ArticleDescriptor ad) throws SAXException
        {
            // Manifests whose format version sorts below the application's minimum parseable
            // version abort the whole parse with a SAXException.
            ad.formatVersion = Version.fromString(attributes.getValue("version"));
            if (ad.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0)
                throw new SAXException("Manifest version is no longer supported.");
            
            // A missing smoothScrolling attribute gives false through convertToBoolean's default.
            ad.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));
            final String layoutPolicy = attributes.getValue("layout");
            // layoutPolicy is written only when the attribute exists, so a supplied descriptor
            // keeps its earlier value otherwise.
            if (layoutPolicy != null)
            { 
                ad.layoutPolicy = LayoutType.fromString(layoutPolicy);
            }
            // Missing width or height become 0, and digit parsing stops at the first non-digit, so
            // "1024px" gives 1024.
            ad.dimensions = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
        }
        
        /**
         * Reads asset rendition attributes for article.
         * 
         * @param attributes
         * @throws SAXException
         */
        private void parseRenditionAttributes(Attributes attributes) throws SAXException
        {
            // _asset is created when a page element starts, so renditions always attach to the
            // page that encloses them.
            if (_asset != null)
            {
                final AssetRendition rendition = new AssetRendition();
                // fromString compares case-insensitively against raster, pdf and web, and throws
                // IllegalArgumentException for any other value.
                rendition.type = AssetType.fromString(attributes.getValue("type"));
                rendition.source = attributes.getValue("href");
                if (rendition.source == null)
                    throw new SAXException("Missing href attribute for asset rendition");
                // The raw href is kept in source, and uri holds the result of resolving it against
                // the root URI.
                rendition.uri = resolveAssetUri(_rootUri, rendition.source);
                rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));
                rendition.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
                final String rendRole = attributes.getValue("role");
                // A missing role counts as content. Each role may appear once per page and a
                // duplicate throws. Any other role leaves the rendition unattached, but the state
                // still moves to INSIDE_RENDITION_TAG.
                if (rendRole == null || rendRole.equals("content")) 
                {
                    if (_asset.content != null)
                        throw new SAXException("Duplicate content rendition in asset tag");
                    
                    _asset.content = rendition;
                }
                else if (rendRole.equals("scrubber"))
                {
                    if (_asset.scrubber != null)
                        throw new SAXException("Duplicate scrubber rendition in asset tag");
                    
                    _asset.scrubber = rendition;
                }
                else if (rendRole.equals("thumbnail"))
                {
                    if (_asset.thumbnail != null)
                        throw new SAXException("Duplicate thumbnail rendition in asset tag");
                    
                    _asset.thumbnail = rendition;
                }
            }
            else
                throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
        }
        
        /** {@inheritDoc} */
        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException 
        {
            // The base class calls this only while no skipped tag is open, so elements nested
            // inside a skipped subtree never reach this switch.
            switch(_state) 
            {
                case WANT_ARTICLE_TAG: 
                    // The root element must be article; any other root aborts the parse.
                    if (localName.equals("article")) 
                    {
                        parseArticleAttributes(attributes, _articleDescriptor);
                        _state = State.INSIDE_ARTICLE_TAG;
                    }
                    else
                    {
                        throw new SAXException("Expected article tag");
                    }
                    break;
    
                case INSIDE_ARTICLE_TAG:
                    // Other children of article are skipped with their whole subtree. skipTag
                    // raises the skip depth, and the base class lowers it on each end tag until
                    // the matching one.
                    if (localName.equals("content")) 
                    {                    
                        _state = State.INSIDE_CONTENT_TAG;
                    } 
                    else
                    {
                        this.skipTag(localName);
                    }
                    break;
                    
                case INSIDE_CONTENT_TAG:
                    // Each page start creates a new asset to collect that page's renditions.
                    if (localName.equals("page")) 
                    {
                        _asset = new ContentStackAsset();
                        _state = State.INSIDE_PAGE_TAG;
                    }
                    else
                    {
                        skipTag(localName);
                    }
                    break;

                case INSIDE_PAGE_TAG:
                    // Unlike article and content, a page accepts only rendition children; any
                    // other element throws instead of being skipped.
                    if (localName.equals("rendition")) 
                    {
                        parseRenditionAttributes(attributes);
                        _state = State.INSIDE_RENDITION_TAG;
                    } 
                    else
                    {
                        throw new SAXException("Expected rendition tag");
                    }
                    break;
                    
                // In INSIDE_RENDITION_TAG, start tags leave the state unchanged; nested elements
                // are neither parsed nor counted in the skip depth.
                default:
                    break;
            }
        }
    
        /** {@inheritDoc} */
        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException 
        {
            // End tags of skipped elements are absorbed by the base class, so an end tag that
            // arrives here closes the element that set the current state.
            switch(_state) 
            {
                case INSIDE_ARTICLE_TAG:
                    _state = State.WANT_ARTICLE_TAG;
                    break;
                
                case INSIDE_CONTENT_TAG:
                    _state = State.INSIDE_ARTICLE_TAG;
                    break;
                    
                case INSIDE_PAGE_TAG:
                    // Only the page end tag completes the asset; any other end tag that reaches
                    // this state changes nothing.
                    if (localName.equals("page")) 
                    {
                        // A page without a content-role rendition aborts the parse; thumbnail and
                        // scrubber renditions are optional.
                        if (_asset != null && _asset.content != null)
                        {
                        	// Append the completed asset to the descriptor.
                            if (_articleDescriptor.assets == null)
                            	_articleDescriptor.assets = new ArrayList<ContentStackAsset>();
                            
                            // Assets are appended in document order. The list is created only when
                            // the first page completes, and a supplied descriptor's existing list
                            // is extended rather than replaced.
                            _articleDescriptor.assets.add(_asset);
                            _asset = null;
                            _state = State.INSIDE_CONTENT_TAG;
                        } 
                        else
                        {
                            throw new SAXException("Missing content asset rendition in asset");
                        }
                }
                    break;
                    
                case INSIDE_RENDITION_TAG:
                    // Closing a rendition returns to the page state, so the next rendition or the
                    // page end tag can follow.
                    _state = State.INSIDE_PAGE_TAG;
                    break;

                default:
                    break;
            }
        }
    }
}
