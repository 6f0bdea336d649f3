/*
 * Reads manifest.xml with a SAX handler driven by a small state machine, which fills a
 * DynamicContentManifestDescriptor as elements begin. parseManifestToInternalModel builds the
 * handler and runs the parser shared with ArticleXmlSaxParser. It returns the descriptor the
 * handler built, and turns parser setup, SAX and I/O failures into ArticleReaderException.
 * onBeginElement reads attributes on entering manifest, index, overlays and resource, and
 * onEndElement steps the state back outwards. _leafParentState remembers which state a leaf tag
 * returns to, and elements the handler does not know go to the base class's skipTag.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import com.bosch.kitchenexperience.droid.model.vo.DynamicContentManifestDescriptor;
import com.bosch.kitchenexperience.droid.model.vo.Resource;
import com.bosch.kitchenexperience.droid.utils.BaseXmlParser;
import com.bosch.kitchenexperience.droid.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses manifest.xml, the file at the root of an article or dynamic banner folder.
 * <p>
 * Format (elements by local name, attributes by plain name; unknown elements are skipped with their children):
 * <pre>
 * &lt;manifest version="2.0.0" targetViewerVersion="30.0.0" dateModified="2026-12-14T06:00:00Z"&gt;
 *   &lt;index type="application/xml" href="article.xml"/&gt;
 *   &lt;overlays href="overlays.xml"/&gt;
 *   &lt;resources&gt;
 *     &lt;resource href="pages.pdf" type="application/pdf" length="48213" md5="9e107d9d372bb6826bd81d3542a419d6"/&gt;
 *     &lt;resource href="thumbs/p1.jpg" type="image/jpeg" length="5120" md5="e4d909c290d0fb1ca068ffaddf22cbd0"/&gt;
 *   &lt;/resources&gt;
 * &lt;/manifest&gt;
 * </pre>
 * <ul>
 * <li>root {@code manifest} (else the parse fails); {@code version} (formatVersion, "a.b.c") is required;
 *     {@code targetViewerVersion} ("a.b.c") defaults to 20.0.0; {@code dateModified} is optional,
 *     "yyyy-MM-dd'T'HH:mm:ssZ" with a trailing "Z" or a "+hh:mm" offset.</li>
 * <li>{@code index}: {@code type} and {@code href} (relative to the folder) of the entry file. Type
 *     {@code text/html} (exact) makes an HTML article with {@code href} e.g. {@code index.html}; any other type
 *     is a fixed layout article whose {@code href} names its article.xml.</li>
 * <li>{@code overlays} (optional): {@code href} of the overlays XML file (format in {@link OverlaysXmlSaxParser}).</li>
 * <li>{@code resources}: one {@code resource} per file of the folder with {@code href} (required, relative to the
 *     folder, the key of the resource), {@code type} (MIME type), {@code length} (bytes, decimal) and {@code md5}
 *     (hex digest; equal digests let a new version copy the file from an older one).</li>
 * </ul>
 */
final class DynamicContentManifestXmlSaxParser
    extends AbstractXmlSaxParser
{
    /**
     * Parse given manifest XML file.
     *
     * @param inManifestXml
     *            Input stream wrapping manifest.xml file. Closed by this method.
     * @return The manifest descriptor.
     * @throws ArticleReaderException
     */
    static DynamicContentManifestDescriptor parseManifestToInternalModel(InputStream inManifestXml) throws ArticleReaderException
    {
        try
        {
            final ManifestXmlHandler handler = new ManifestXmlHandler();
            // Reuses the parser factory of ArticleXmlSaxParser, so manifests and article XML are
            // read by parsers set up in one place.
            ArticleXmlSaxParser.instantiateParser().parse(inManifestXml, handler);
            // Reached only when the whole document parsed. Index and overlays fields stay at their
            // defaults when those elements were absent.
            return handler._manifestDescriptor;
        }
        catch (ParserConfigurationException ex)
        {
            // Each checked failure is wrapped as it is. Runtime exceptions are not caught here and
            // propagate unchanged.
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
            // The stream is closed on every path, including a failed parse.
            close(inManifestXml);
        }
    }

    /**
     * Parses a single stream containing manifest XML data into the internal model.
     */
    private final static class ManifestXmlHandler extends BaseHandler
    {
        /** Parser states. */
        private enum State
        {
            /**
             * Before the root element; the first element must be manifest.
             */
            WANT_MANIFEST_TAG,
            /**
             * Directly inside manifest, where index, overlays and resources are recognised.
             */
            INSIDE_MANIFEST_TAG,
            /**
             * Inside resources, where each resource element is read.
             */
            INSIDE_RESOURCES_TAG,
            /**
             * Inside index, overlays or resource; their children are skipped, and _leafParentState
             * holds the state to return to.
             */
            INSIDE_LEAF_TAG
        }

        /** Current parse state. */
        private State _state = State.WANT_MANIFEST_TAG;

        /** State to return to at the end of the current leaf tag. */
        private State _leafParentState;

        /** The manifest being built. */
        private final DynamicContentManifestDescriptor _manifestDescriptor = new DynamicContentManifestDescriptor();

        private void parseManifestAttributes(Attributes attributes) throws SAXException
        {
            final String version = attributes.getValue("version");
            if (version == null)
                throw new SAXException("Missing version attribute for manifest");

            // formatVersion is set only after the null check, so a successful parse never leaves
            // it null.
            _manifestDescriptor.formatVersion = Version.fromString(version);
            // safeParseVersion takes the fallback as its second argument. This is the same default
            // constant that ManifestJsonParser applies to manifest.json.
            _manifestDescriptor.targetViewerVersion = safeParseVersion(attributes.getValue("targetViewerVersion"),
                ArticleXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION);
            try
            {
                // The raw value, possibly null, goes to parseDateString. A ParseException is
                // rethrown as SAXException, so the outer method wraps it like any other parse
                // error.
                _manifestDescriptor.dateModified = BaseXmlParser.parseDateString(attributes.getValue("dateModified"));
            }
            catch (ParseException ex)
            {
                throw new SAXException("Bad dateModified attribute for manifest", ex);
            }
        }

        private void parseResourceAttributes(Attributes attributes) throws SAXException
        {
            final String href = attributes.getValue("href");
            if (href == null)
                throw new SAXException("Missing href attribute for resource");

            // length goes through the base class's convertToInt. type and md5 are stored as given,
            // possibly null.
            final Resource resource = new Resource(href, attributes.getValue("type"),
                convertToInt(attributes.getValue("length")), attributes.getValue("md5"));
            // Keyed by href, so a second resource with the same href replaces the first.
            _manifestDescriptor.resources.put(href, resource);
        }

        /** Enters a tag whose children are skipped. */
        private void enterLeafTag()
        {
            // Saving the current state lets index and overlays return to INSIDE_MANIFEST_TAG, and
            // resource return to INSIDE_RESOURCES_TAG, using one shared leaf state.
            _leafParentState = _state;
            _state = State.INSIDE_LEAF_TAG;
        }

        /** {@inheritDoc} */
        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException
        {
            switch(_state)
            {
                case WANT_MANIFEST_TAG:
                    // Any other first element aborts the parse with SAXException, which the outer
                    // method wraps.
                    if (localName.equals("manifest"))
                    {
                        parseManifestAttributes(attributes);
                        _state = State.INSIDE_MANIFEST_TAG;
                    }
                    else
                    {
                        throw new SAXException("Expected manifest tag");
                    }
                    break;

                case INSIDE_MANIFEST_TAG:
                    if (localName.equals("index"))
                    {
                        // Either attribute may be absent and is then stored as null. A later index
                        // element overwrites these values.
                        _manifestDescriptor.indexType = attributes.getValue("type");
                        _manifestDescriptor.indexHRef = attributes.getValue("href");
                        enterLeafTag();
                    }
                    else if (localName.equals("overlays"))
                    {
                        // Only href is read from the overlays element.
                        _manifestDescriptor.overlaysHRef = attributes.getValue("href");
                        enterLeafTag();
                    }
                    else if (localName.equals("resources"))
                    {
                        // No attributes are read from resources itself. Its end tag brings the
                        // state back to INSIDE_MANIFEST_TAG.
                        _state = State.INSIDE_RESOURCES_TAG;
                    }
                    else
                    {
                        // Unknown children of manifest go to skipTag, and the state stays
                        // INSIDE_MANIFEST_TAG.
                        skipTag(localName);
                    }
                    break;

                case INSIDE_RESOURCES_TAG:
                    if (localName.equals("resource"))
                    {
                        // A resource without href throws here and fails the whole manifest.
                        parseResourceAttributes(attributes);
                        enterLeafTag();
                    }
                    else
                    {
                        // Children of resources other than resource are skipped, and the state
                        // stays INSIDE_RESOURCES_TAG.
                        skipTag(localName);
                    }
                    break;

                default:
                    // Children of a leaf tag are ignored with their own children
                    skipTag(localName);
                    break;
            }
        }

        /** {@inheritDoc} */
        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException
        {
            // The current state alone decides where to return; localName and charData are not
            // used.
            switch(_state)
            {
                case INSIDE_MANIFEST_TAG:
                    // Closing manifest returns the handler to its start state.
                    _state = State.WANT_MANIFEST_TAG;
                    break;

                case INSIDE_RESOURCES_TAG:
                    _state = State.INSIDE_MANIFEST_TAG;
                    break;

                case INSIDE_LEAF_TAG:
                    // Returns to whichever state entered the leaf tag: INSIDE_MANIFEST_TAG or
                    // INSIDE_RESOURCES_TAG.
                    _state = _leafParentState;
                    break;

                // WANT_MANIFEST_TAG has no open element whose end needs handling.
                default:
                    break;
            }
        }
    }
}
