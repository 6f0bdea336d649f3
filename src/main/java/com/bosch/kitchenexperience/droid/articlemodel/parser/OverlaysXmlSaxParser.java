/*
 * Builds an article's overlay model from overlays XML with a SAX handler.
 * parseOverlaysXmlToInternalModel runs OverlaysXmlHandler over the stream; onBeginElement keeps a
 * stack of Frames for open elements that build something, attaches states, events, bindings,
 * actions and assets to the innermost frame's object, and skips everything else. onEndElement pops
 * a frame and, for an overlay, converts it with finishOverlay and hands it to its enclosing
 * container or to the top-level list. Multistate and scrollable frame overlays gather in a
 * ContainerOverlay and become model types only at their end tag.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.bosch.kitchenexperience.droid.articlemodel.Asset;
import com.bosch.kitchenexperience.droid.articlemodel.AudioOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.BaseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.BindableOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ButtonOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ChangeStateOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.articlemodel.HorizontalJustification;
import com.bosch.kitchenexperience.droid.articlemodel.HyperlinkOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImageOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImagePanOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.ImageSequenceOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.MatchOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.MultiStateOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.NextStateOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OnEventOverlayBinding;
import com.bosch.kitchenexperience.droid.articlemodel.OpenLinkAction;
import com.bosch.kitchenexperience.droid.articlemodel.Overlay;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayActionGroup;
import com.bosch.kitchenexperience.droid.articlemodel.OverlayEvent;
import com.bosch.kitchenexperience.droid.articlemodel.PauseOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.PdfAsset;
import com.bosch.kitchenexperience.droid.articlemodel.PlaySlideshowOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.RasterAsset;
import com.bosch.kitchenexperience.droid.articlemodel.ResetOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.ScalingBehavior;
import com.bosch.kitchenexperience.droid.articlemodel.ScrollableFrameOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.SetPropertyOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.SleepOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StartOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.StopOverlayAction;
import com.bosch.kitchenexperience.droid.articlemodel.VerticalJustification;
import com.bosch.kitchenexperience.droid.articlemodel.VideoOverlay;
import com.bosch.kitchenexperience.droid.articlemodel.WebviewOverlay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the overlays XML file of an article (named by the {@code overlays} element of manifest.xml) and the
 * {@code overlays} element of a legacy Folio.xml.
 * <p>
 * Format. Elements by local name, attributes by plain name, and attribute names are the model's field names.
 * Unknown elements and overlays of unknown type are skipped with their children. Booleans are true only for the
 * exact text {@code "true"}; ints are decimal; colours {@code 0xRRGGBB}; hrefs are relative to the article folder
 * (an absolute URI such as {@code http://…} is kept as it is); an href ending in {@code .pdf#N} is page N
 * (1-based) of a PDF, any other href a raster image.
 * <pre>
 * &lt;overlays&gt;
 *   &lt;overlay type="image" id="img1" x="0" y="100" width="400" height="300" contentDescriptionForAutomation="Oven photo"
 *            asset="images/oven.jpg" thumbnail="images/oven_small.jpg" backgroundColor="0xFFFFFF" backgroundAlpha="0.5"
 *            scalingBehavior="isomorphic" horizontalJustification="center" verticalJustification="top"
 *            pdfBackgroundColor="0xFFFFFF"/&gt;
 *   &lt;overlay type="hyperlink" id="link1" x="0" y="500" width="200" height="40" uri="http://127.0.0.1:8080/recipes"
 *            uriDescription="Recipes" upStateAsset="buttons/up.png" downStateAsset="buttons/down.png"
 *            requestNavigationConfirmation="false" openInApplication="true"/&gt;
 *   &lt;overlay type="video" id="vid1" x="0" y="800" width="640" height="360" uri="media/clip.mp4" playInContext="true"
 *            showControlsByDefault="true" autoStart="false" autoStartDelay="0" hideWhenFinishedPlaying="false"
 *            allowPause="true"/&gt;
 *   &lt;overlay type="audio" id="aud1" x y width height uri="media/sound.mp3" autoStart="false" autoStartDelay="0"
 *            continuePlayingInBackground="false"&gt;
 *     &lt;playAsset href="buttons/play.png"/&gt; &lt;pauseAsset href="buttons/pause.png"/&gt;   (each optional, repeatable)
 *   &lt;/overlay&gt;
 *   &lt;overlay type="webview" id="web1" x y width height uri="web/index.html" autoStart="true" autoStartDelay="0"
 *            useTransparentBackground="false" userInteractionEnabled="true" scaleContentToFit="false"
 *            hasSoftBottom="false"/&gt;
 *   &lt;overlay type="imagesequence" id="seq1" x y width height framesPerSecond="16" autoStart="false" autoStartDelay="0"
 *            loopCount="0" autoPlayStopAtLast="false" reverseImageOrder="false" circularViewEnabled="true"
 *            swipeEnabled="true" tapEnabled="true"&gt;
 *     &lt;asset href="seq/f1.png"/&gt; &lt;asset href="seq/f2.png"/&gt;                            (frames in order)
 *   &lt;/overlay&gt;
 *   &lt;overlay type="imagepan" id="pan1" x y width height asset="images/big.jpg" assetWidth="1600" assetHeight="600"
 *            anchorX="0.5" anchorY="0.5"&gt;
 *     &lt;initialViewport x="0" y="0" width="400" height="300"/&gt;                           (optional)
 *   &lt;/overlay&gt;
 *   &lt;overlay type="button" id="btn1" x y width height normalAsset="b/n.png" downAsset="b/d.png" selectedAsset="b/s.png"
 *            disabledAsset="b/x.png" stateTransitionDuration="500"&gt;
 *     BINDINGS
 *   &lt;/overlay&gt;
 *   &lt;overlay type="multistate" id="ms1" x y width height defaultState="s1" stateTransitionDuration="500"
 *            hiddenUntilTriggered="false" circularViewEnabled="false"&gt;
 *     &lt;overlay …/&gt; …                          child overlays (any type, nesting allowed)
 *     &lt;state id="s1"&gt;&lt;child id="img2"/&gt;&lt;/state&gt; &lt;state id="s2"&gt;&lt;child id="img3"/&gt;&lt;child id="web2"/&gt;&lt;/state&gt;
 *     &lt;event type="horizontalSwipe" handler="changeState" reverseDirection="false"/&gt;  (optional: swipe changes state)
 *     BINDINGS
 *   &lt;/overlay&gt;
 *   &lt;overlay type="scrollableframe" id="sf1" x y width height showScrollIndicators="true"&gt;
 *     &lt;overlay …/&gt; …                          child overlays; the scrollable area is the union of their bounds
 *     &lt;event type="verticalSwipe" handler="scroll"/&gt;    (one per scrollable direction)
 *     BINDINGS
 *   &lt;/overlay&gt;
 * &lt;/overlays&gt;
 * </pre>
 * <ul>
 * <li>Every {@code overlay}: {@code type} (one of {@link OverlayType}'s names except "application", any case),
 *     {@code id} (unique in the article), bounds {@code x y width height} in article coordinates (pages stacked per
 *     the article layout, page 1 at 0,0; children of containers also in article coordinates),
 *     optional {@code contentDescriptionForAutomation}. Top-level overlays are attached to each page their bounds
 *     intersect.</li>
 * <li>Enum spellings: scalingBehavior {@code isomorphic|anisomorphic|none}; horizontalJustification
 *     {@code left|right|center}; verticalJustification {@code top|bottom|center}; event type
 *     {@code verticalSwipe|horizontalSwipe}, event handler {@code changeState|scroll}.</li>
 * <li>Multistate: states in document order; a child belongs to the states that list its id;
 *     {@code defaultState} defaults to the first state.</li>
 * <li>BINDINGS (only in button, multistate and scrollableframe overlays), any number of:
 * <pre>
 *     &lt;onEvent type="click|doubleclick|enterview" target="ID"&gt;ACTION&lt;/onEvent&gt;   (target: overlay whose event it is, default this)
 *     &lt;match target="ID" attributeToMatch="state" valueToMatch="s2" attributeToSet="selected"
 *            valueToSetIfMatch="true" valueToSetIfNoMatch="false"/&gt;
 * </pre></li>
 * <li>ACTION is one element; every action takes optional {@code target} (overlay id it acts on) and
 *     {@code loopCount} (default 1):
 * <pre>
 *     &lt;group type="sequence|parallel"&gt;ACTION…&lt;/group&gt;
 *     &lt;openLink uri="http://…" requestConfirmation="false" openInApp="true"/&gt;
 *     &lt;start stopAtEnd="false"/&gt;  &lt;stop/&gt;  &lt;pause/&gt;  &lt;reset/&gt;  &lt;sleep timeInMs="1000"/&gt;
 *     &lt;changeState state="s2"/&gt;
 *     &lt;nextState isForwardDirection="true" stopAtEnd="false"/&gt;
 *     &lt;playSlideshow stopAtEnd="false" delayInMs="2000" reverseDirection="false" toggle="false"
 *                    stateTransitionDurationInMs="0"/&gt;
 *     &lt;setProperty propertyName="selected" propertyValue="true"/&gt;
 * </pre></li>
 * </ul>
 */
final class OverlaysXmlSaxParser
    extends AbstractXmlSaxParser
{
    /** Matches a PDF page reference, group 1 being the 1-based page number. */
    private static final Pattern PDF_PAGE_PATTERN = Pattern.compile("^.*\\.[pP][dD][fF](?:#([0-9]+))?$");

    /**
     * Parse given overlays XML file.
     *
     * @param inOverlaysXml
     *            Input stream wrapping the overlays XML file. Closed by this method.
     * @param rootUri
     *            Root uri of the article's files.
     * @param isTrustedContent
     *            Whether web overlays of this article are trusted.
     * @return The top-level overlays in document order.
     * @throws ArticleReaderException
     */
    static List<Overlay> parseOverlaysXmlToInternalModel(InputStream inOverlaysXml, Uri rootUri, boolean isTrustedContent) throws ArticleReaderException
    {
        // All four failure kinds are rethrown as ArticleReaderException, so the caller sees one
        // checked exception, and the stream is closed whichever way the parse ends.
        try
        {
            // A fresh handler for every call, because the frame stack and the result list live in
            // it and must start empty.
            final OverlaysXmlHandler handler = new OverlaysXmlHandler(rootUri, isTrustedContent);
            ArticleXmlSaxParser.instantiateParser().parse(inOverlaysXml, handler);
            // The list is filled by onEndElement as each top-level overlay closes, so it is
            // complete only once parse has returned.
            return handler._overlays;
        }
        catch (ParserConfigurationException ex)
        {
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
        catch (IllegalArgumentException ex)
        {
            // Unknown enum spellings and malformed numbers
            throw new ArticleReaderException(ex);
        }
        finally
        {
            close(inOverlaysXml);
        }
    }

    /**
     * Creates an asset for an href: a PDF page when it names a PDF file (page from "#N", default 1), a raster image
     * otherwise.
     *
     * @param rootUri Root uri of the article's files.
     * @param href The href as written.
     * @param size Size of the asset, can be null.
     * @return The asset, null when href is null.
     */
    static Asset createAsset(Uri rootUri, String href, Dimension size)
    {
        // A null href yields null without resolving anything, so optional asset attributes such as
        // thumbnail simply stay unset.
        if (href == null)
            return null;

        // The URI is resolved from the href as written, "#N" included, while the pattern is tested
        // on the raw href. Examples: "docs/p.pdf#3" gives a PdfAsset for page 3, "docs/p.PDF" one
        // for page 1, and "docs/p.pdf#x" or "img/a.png" a RasterAsset, because the fragment must
        // be all digits.
        final Uri uri = BaseHandler.resolveAssetUri(rootUri, href);
        if (PDF_PAGE_PATTERN.matcher(href).matches())
            return new PdfAsset(uri, href, getPdfPageIndex(href), size);
        return new RasterAsset(uri, href, size);
    }

    /**
     * Reads the 1-based page number of a PDF href ("pages.pdf#3" gives 3); 1 when the href names no page.
     */
    static int getPdfPageIndex(String href)
    {
        final Matcher pdfMatcher = PDF_PAGE_PATTERN.matcher(href);
        // group(1) is null when the href has no "#N", which gives page 1, as does an href that
        // does not match at all; "#0" gives 0 unchanged. A digit run too long for an int makes
        // parseInt throw NumberFormatException, an IllegalArgumentException that
        // parseOverlaysXmlToInternalModel wraps.
        return pdfMatcher.matches() && pdfMatcher.group(1) != null ? Integer.parseInt(pdfMatcher.group(1)) : 1;
    }

    /**
     * Builds overlays from overlays XML elements. Also used by the Folio.xml handler, which hands it the elements
     * of its {@code overlays} element.
     */
    final static class OverlaysXmlHandler extends BaseHandler
    {
        /** One open element: the object it builds (or null when it builds nothing) and its overlay type. */
        private final static class Frame
        {
            /**
             * Null only for the root overlays frame; otherwise an Overlay, a state's set of child
             * ids, an OnEventOverlayBinding or an OverlayActionGroup. onBeginElement picks its
             * branch by this object's class.
             */
            final Object item;
            /**
             * Set only on overlay frames. The audio, image sequence and image pan branches test it
             * to recognise their child elements, and finishOverlay uses it to tell multistate from
             * scrollable frame.
             */
            final OverlayType type;

            Frame(Object item, OverlayType type)
            {
                this.item = item;
                this.type = type;
            }
        }

        /** Root URL for content. */
        private final Uri _rootUri;

        /** Whether web overlays are trusted. */
        private final boolean _isTrustedContent;

        /** Open elements, innermost first. */
        private final Deque<Frame> _frames = new ArrayDeque<Frame>();

        /** Completed top-level overlays. */
        final List<Overlay> _overlays = new ArrayList<Overlay>();

        OverlaysXmlHandler(Uri rootUri, boolean isTrustedContent)
        {
            _rootUri = rootUri;
            _isTrustedContent = isTrustedContent;
        }

        /**
         * Absent attributes stay null instead of being resolved, so optional URIs remain unset.
         */
        private Uri resolveUri(String href)
        {
            return href != null ? resolveAssetUri(_rootUri, href) : null;
        }

        /** {@inheritDoc} */
        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException
        {
            // The innermost open frame decides what an element means; an element not recognised
            // under that parent pushes nothing and is skipped with its children.
            final Frame parent = _frames.peek();
            final Object parentItem = parent != null ? parent.item : null;
            Frame frame = null;

            // Only the document root arrives with an empty stack, and it must be overlays; its
            // frame carries no item, which later marks overlays directly below it as top level.
            if (parent == null)
            {
                if (!localName.equals("overlays"))
                    throw new SAXException("Expected overlays tag");
                frame = new Frame(null, null);
            }
            else if (localName.equals("overlay") && (parentItem == null && _frames.size() == 1 || parentItem instanceof ContainerOverlay))
            {
                // Reached for an overlay directly under the root (stack depth 1) or inside a
                // multistate or scrollable frame container; overlays anywhere else, such as inside
                // a button, fall through and are skipped. An unknown type, or application, for
                // which createOverlay returns null, pushes no frame, so the element and all its
                // children are skipped.
                final OverlayType type = OverlayType.fromString(attributes.getValue("type"));
                final Overlay overlay = type != null ? createOverlay(type, attributes) : null;
                if (overlay != null)
                    frame = new Frame(overlay, type);
            }
            else if (parentItem instanceof ContainerOverlay && localName.equals("state"))
            {
                // States are accepted inside scrollable frames too, but only finishOverlay's
                // multistate branch reads them. A repeated state id replaces the earlier set in
                // the map.
                final String stateId = attributes.getValue("id");
                if (stateId == null)
                    throw new SAXException("Missing id attribute for state");
                // LinkedHashSet keeps child ids in document order and drops repeats. The set is
                // registered with the container before its child elements arrive, and its frame is
                // how those elements find it.
                final Set<String> childIds = new LinkedHashSet<String>();
                ((ContainerOverlay) parentItem).overlayStates.put(stateId, childIds);
                frame = new Frame(childIds, null);
            }
            else if (parentItem instanceof Set && localName.equals("child"))
            {
                @SuppressWarnings("unchecked")
                final Set<String> childIds = (Set<String>) parentItem;
                // A child element pushes no frame, so it is handed to skipTag; its id is only a
                // reference, matched against the container's child overlays when the container
                // ends.
                childIds.add(attributes.getValue("id"));
            }
            else if (parentItem instanceof ContainerOverlay && localName.equals("event"))
            {
                // Events push no frame. Their type and handler are interpreted only in
                // finishOverlay, and which events count depends on whether the container turns
                // into a multistate or a scrollable frame.
                final OverlayEvent event = new OverlayEvent();
                event.type = OverlayEvent.Type.fromString(attributes.getValue("type"));
                event.handler = OverlayEvent.Handler.fromString(attributes.getValue("handler"));
                event.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"));
                ((ContainerOverlay) parentItem).overlayEvents.add(event);
            }
            else if (parentItem instanceof BindableOverlay && localName.equals("onEvent"))
            {
                // The binding is added to the overlay before its action is parsed; its frame lets
                // the nested action element attach itself.
                final OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(attributes.getValue("type")));
                binding.target = attributes.getValue("target");
                ((BindableOverlay) parentItem).bindings.add(binding);
                frame = new Frame(binding, null);
            }
            else if (parentItem instanceof BindableOverlay && localName.equals("match"))
            {
                // Match bindings copy their attributes as written, without checking the target id,
                // and take no child elements.
                final MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = attributes.getValue("target");
                binding.attributeToMatch = attributes.getValue("attributeToMatch");
                binding.valueToMatch = attributes.getValue("valueToMatch");
                binding.attributeToSet = attributes.getValue("attributeToSet");
                binding.valueToSetIfMatch = attributes.getValue("valueToSetIfMatch");
                binding.valueToSetIfNoMatch = attributes.getValue("valueToSetIfNoMatch");
                ((BindableOverlay) parentItem).bindings.add(binding);
            }
            else if (parentItem instanceof OnEventOverlayBinding || parentItem instanceof OverlayActionGroup)
            {
                // Reached for any element inside an onEvent or a group; an unknown action name
                // gives null and the element is skipped with its children.
                final BaseOverlayAction action = createAction(localName, attributes);
                if (action != null)
                {
                    // Under an onEvent the action is assigned, so a second action element replaces
                    // the first; under a group actions are appended in document order.
                    if (parentItem instanceof OnEventOverlayBinding)
                        ((OnEventOverlayBinding) parentItem).action = action;
                    else
                        ((OverlayActionGroup) parentItem).actions.add(action);

                    // Only a group pushes a frame, because only a group can hold further actions.
                    if (action instanceof OverlayActionGroup)
                        frame = new Frame(action, null);
                }
            }
            else if (parent.type == OverlayType.AUDIO && (localName.equals("playAsset") || localName.equals("pauseAsset")))
            {
                // parent.type is AUDIO only on an audio overlay's own frame, so the cast holds.
                // Each asset is sized to the overlay's bounds and appended in document order,
                // repeats allowed.
                final AudioOverlay audio = (AudioOverlay) parentItem;
                final Asset asset = createAsset(_rootUri, attributes.getValue("href"), boundsSize(audio));
                if (localName.equals("playAsset"))
                    audio.playAssets.add(asset);
                else
                    audio.pauseAssets.add(asset);
            }
            else if (parent.type == OverlayType.IMAGE_SEQUENCE && localName.equals("asset"))
            {
                // Sequence frames are appended in document order, each sized to the overlay's
                // bounds.
                final ImageSequenceOverlay sequence = (ImageSequenceOverlay) parentItem;
                sequence.assets.add(createAsset(_rootUri, attributes.getValue("href"), boundsSize(sequence)));
            }
            else if (parent.type == OverlayType.IMAGE_PAN && localName.equals("initialViewport"))
            {
                ((ImagePanOverlay) parentItem).initialViewport = parseRectangleAttributes(attributes);
            }

            // Exactly the elements that push a frame here get a matching onEndElement call;
            // skipTag covers the rest, including leaf elements already handled above such as
            // child, event, match and assets.
            if (frame != null)
                _frames.push(frame);
            else
                skipTag(localName);
        }

        /** {@inheritDoc} */
        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException
        {
            // Only elements that pushed a frame reach here; all others were skipped.
            final Frame frame = _frames.pop();
            // Only overlay frames need work at the end; state, onEvent and group frames are just
            // popped, as their objects were linked to their parents when they began.
            if (frame.item instanceof Overlay)
            {
                // Containers are converted only now, once all their children, states, events and
                // bindings have arrived.
                final Overlay overlay = finishOverlay(frame);
                // An overlay frame always sits above at least the root frame, so parent is never
                // null here, and a root parent means a top-level overlay. A child is appended when
                // its own end tag closes, so a container's children list follows document order.
                final Frame parent = _frames.peek();
                if (parent.item instanceof ContainerOverlay)
                    ((ContainerOverlay) parent.item).children.add(overlay);
                else
                    _overlays.add(overlay);
            }
        }

        /**
         * Used to size the play, pause and frame assets read from child elements of audio and
         * image sequence overlays.
         */
        private static Dimension boundsSize(Overlay overlay)
        {
            return new Dimension(overlay.bounds.width(), overlay.bounds.height());
        }

        /**
         * Creates the overlay for an {@code overlay} element of a known type and reads its attributes.
         */
        private Overlay createOverlay(OverlayType type, Attributes attributes)
        {
            // The id may be null; every type takes the same id and bounds, and the bounds also
            // size the assets read below.
            final String id = attributes.getValue("id");
            final Rect bounds = parseRectangleAttributes(attributes);
            final Dimension size = new Dimension(bounds.width(), bounds.height());
            final Overlay result;

            // Each case builds the model object and reads only the attributes its type uses; where
            // a converter gets a second argument, it is the field's value from the constructor,
            // passed as the fallback.
            switch (type)
            {
                case IMAGE:
                {
                    final ImageOverlay overlay = new ImageOverlay(id);
                    overlay.asset = createAsset(_rootUri, attributes.getValue("asset"), size);
                    overlay.thumbnail = createAsset(_rootUri, attributes.getValue("thumbnail"), size);
                    // backgroundColor is only assigned when present, so the model's value survives
                    // otherwise; the colour is parsed with black as fallback and then goes through
                    // applyAlphaToColor together with the raw backgroundAlpha text.
                    final String backgroundColor = attributes.getValue("backgroundColor");
                    if (backgroundColor != null)
                        overlay.backgroundColor = applyAlphaToColor(attributes.getValue("backgroundAlpha"), convertColor(backgroundColor, Color.BLACK));
                    // Each enum attribute is parsed only when present, leaving the model's value
                    // in place otherwise.
                    final String scalingBehavior = attributes.getValue("scalingBehavior");
                    if (scalingBehavior != null)
                        overlay.scalingBehavior = ScalingBehavior.fromString(scalingBehavior);
                    final String horizontalJustification = attributes.getValue("horizontalJustification");
                    if (horizontalJustification != null)
                        overlay.horizontalJustification = HorizontalJustification.fromString(horizontalJustification);
                    final String verticalJustification = attributes.getValue("verticalJustification");
                    if (verticalJustification != null)
                        overlay.verticalJustification = VerticalJustification.fromString(verticalJustification);
                    overlay.pdfBackgroundColor = convertColor(attributes.getValue("pdfBackgroundColor"), overlay.pdfBackgroundColor);
                    result = overlay;
                    break;
                }
                case HYPERLINK:
                {
                    final HyperlinkOverlay overlay = new HyperlinkOverlay(id);
                    overlay.uri = resolveUri(attributes.getValue("uri"));
                    overlay.uriDescription = attributes.getValue("uriDescription");
                    // For each state image both the text as written and its resolved URI are kept.
                    overlay.upStateAssetSource = attributes.getValue("upStateAsset");
                    overlay.upStateAssetUri = resolveUri(overlay.upStateAssetSource);
                    overlay.downStateAssetSource = attributes.getValue("downStateAsset");
                    overlay.downStateAssetUri = resolveUri(overlay.downStateAssetSource);
                    overlay.requestNavigationConfirmation = convertToBoolean(attributes.getValue("requestNavigationConfirmation"));
                    overlay.openInApplication = convertToBoolean(attributes.getValue("openInApplication"));
                    result = overlay;
                    break;
                }
                case BUTTON:
                {
                    final ButtonOverlay overlay = new ButtonOverlay(id);
                    overlay.normalAsset = createAsset(_rootUri, attributes.getValue("normalAsset"), size);
                    overlay.downAsset = createAsset(_rootUri, attributes.getValue("downAsset"), size);
                    overlay.selectedAsset = createAsset(_rootUri, attributes.getValue("selectedAsset"), size);
                    overlay.disabledAsset = createAsset(_rootUri, attributes.getValue("disabledAsset"), size);
                    // A missing duration keeps the ButtonOverlay's own value.
                    overlay.stateTransitionDuration = convertToInt(attributes.getValue("stateTransitionDuration"), overlay.stateTransitionDuration);
                    result = overlay;
                    break;
                }
                case VIDEO:
                {
                    final VideoOverlay overlay = new VideoOverlay(id);
                    // The raw uri is kept in source beside its resolved form.
                    overlay.source = attributes.getValue("uri");
                    overlay.uri = resolveUri(overlay.source);
                    overlay.playInContext = convertToBoolean(attributes.getValue("playInContext"), overlay.playInContext);
                    overlay.showControlsByDefault = convertToBoolean(attributes.getValue("showControlsByDefault"), overlay.showControlsByDefault);
                    overlay.autoStart = convertToBoolean(attributes.getValue("autoStart"), overlay.autoStart);
                    overlay.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), overlay.autoStartDelay);
                    overlay.hideWhenFinishedPlaying = convertToBoolean(attributes.getValue("hideWhenFinishedPlaying"), overlay.hideWhenFinishedPlaying);
                    overlay.allowPause = convertToBoolean(attributes.getValue("allowPause"), overlay.allowPause);
                    result = overlay;
                    break;
                }
                case AUDIO:
                {
                    final AudioOverlay overlay = new AudioOverlay(id);
                    overlay.source = attributes.getValue("uri");
                    overlay.uri = resolveUri(overlay.source);
                    overlay.autoStart = convertToBoolean(attributes.getValue("autoStart"), overlay.autoStart);
                    overlay.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), overlay.autoStartDelay);
                    overlay.continuePlayingInBackground = convertToBoolean(attributes.getValue("continuePlayingInBackground"), overlay.continuePlayingInBackground);
                    // Fresh lists, so the playAsset and pauseAsset children, read after this
                    // overlay's frame is pushed, have somewhere to go.
                    overlay.playAssets = new ArrayList<Asset>();
                    overlay.pauseAssets = new ArrayList<Asset>();
                    result = overlay;
                    break;
                }
                case WEBVIEW:
                {
                    final WebviewOverlay overlay = new WebviewOverlay(id);
                    overlay.uri = resolveUri(attributes.getValue("uri"));
                    overlay.autoStart = convertToBoolean(attributes.getValue("autoStart"), overlay.autoStart);
                    overlay.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), overlay.autoStartDelay);
                    overlay.useTransparentBackground = convertToBoolean(attributes.getValue("useTransparentBackground"), overlay.useTransparentBackground);
                    overlay.userInteractionEnabled = convertToBoolean(attributes.getValue("userInteractionEnabled"), overlay.userInteractionEnabled);
                    overlay.scaleContentToFit = convertToBoolean(attributes.getValue("scaleContentToFit"), overlay.scaleContentToFit);
                    overlay.hasSoftBottom = convertToBoolean(attributes.getValue("hasSoftBottom"), overlay.hasSoftBottom);
                    // Trust is never read from the XML; every webview gets the flag passed to
                    // parseOverlaysXmlToInternalModel.
                    overlay.isTrustedContent = _isTrustedContent;
                    result = overlay;
                    break;
                }
                case IMAGE_SEQUENCE:
                {
                    final ImageSequenceOverlay overlay = new ImageSequenceOverlay(id);
                    // The frame list starts empty and is filled by the asset child elements in
                    // order.
                    overlay.assets = new ArrayList<Asset>();
                    // framesPerSecond is the one value of this type read as a float.
                    overlay.framesPerSecond = convertToFloat(attributes.getValue("framesPerSecond"), overlay.framesPerSecond);
                    overlay.autoStart = convertToBoolean(attributes.getValue("autoStart"), overlay.autoStart);
                    overlay.autoStartDelay = convertToInt(attributes.getValue("autoStartDelay"), overlay.autoStartDelay);
                    overlay.loopCount = convertToInt(attributes.getValue("loopCount"), overlay.loopCount);
                    overlay.autoPlayStopAtLast = convertToBoolean(attributes.getValue("autoPlayStopAtLast"), overlay.autoPlayStopAtLast);
                    overlay.reverseImageOrder = convertToBoolean(attributes.getValue("reverseImageOrder"), overlay.reverseImageOrder);
                    overlay.circularViewEnabled = convertToBoolean(attributes.getValue("circularViewEnabled"), overlay.circularViewEnabled);
                    overlay.swipeEnabled = convertToBoolean(attributes.getValue("swipeEnabled"), overlay.swipeEnabled);
                    overlay.tapEnabled = convertToBoolean(attributes.getValue("tapEnabled"), overlay.tapEnabled);
                    result = overlay;
                    break;
                }
                case IMAGE_PAN:
                {
                    final ImagePanOverlay overlay = new ImagePanOverlay(id);
                    // The panned image is larger than the overlay; the overlay gives its size, as the
                    // file itself is downloaded only after this XML is parsed.
                    overlay.asset = createAsset(_rootUri, attributes.getValue("asset"),
                        new Dimension(convertToInt(attributes.getValue("assetWidth")), convertToInt(attributes.getValue("assetHeight"))));
                    // Each anchor coordinate falls back separately to the overlay's initial
                    // anchor, so giving only anchorX keeps the initial y.
                    overlay.anchorPoint = new PointF(convertToFloat(attributes.getValue("anchorX"), overlay.anchorPoint.x),
                        convertToFloat(attributes.getValue("anchorY"), overlay.anchorPoint.y));
                    result = overlay;
                    break;
                }
                case MULTISTATE:
                case SCROLLABLE_FRAME:
                {
                    // Both container types share one ContainerOverlay that reads the attributes of
                    // either; finishOverlay later copies only those that fit the type, so
                    // showScrollIndicators on a multistate or defaultState on a scrollable frame
                    // is read but dropped.
                    final ContainerOverlay overlay = new ContainerOverlay(id);
                    overlay.showScrollIndicators = convertToBoolean(attributes.getValue("showScrollIndicators"), overlay.showScrollIndicators);
                    overlay.hiddenUntilTriggered = convertToBoolean(attributes.getValue("hiddenUntilTriggered"), overlay.hiddenUntilTriggered);
                    overlay.circularViewEnabled = convertToBoolean(attributes.getValue("circularViewEnabled"), overlay.circularViewEnabled);
                    overlay.defaultState = attributes.getValue("defaultState");
                    overlay.stateTransitionDuration = convertToInt(attributes.getValue("stateTransitionDuration"), overlay.stateTransitionDuration);
                    result = overlay;
                    break;
                }
                default:
                    // Only APPLICATION reaches here; returning null makes onBeginElement skip the
                    // element with its children.
                    return null;
            }

            // Set after the switch so every type gets the same bounds and automation description;
            // finishOverlay copies both again onto the converted container.
            result.bounds = bounds;
            result.contentDescriptionForAutomation = attributes.getValue("contentDescriptionForAutomation");
            return result;
        }

        /**
         * Turns a completed container into the multi-state or scrollable frame overlay of the model; other overlays
         * are returned as they are.
         */
        private static Overlay finishOverlay(Frame frame)
        {
            // Non-container overlays were complete when created and pass through unchanged.
            if (!(frame.item instanceof ContainerOverlay))
                return (Overlay) frame.item;

            final ContainerOverlay container = (ContainerOverlay) frame.item;
            final BindableOverlay result;
            if (frame.type == OverlayType.MULTISTATE)
            {
                final MultiStateOverlay overlay = new MultiStateOverlay(container.id);
                overlay.hiddenUntilTriggered = container.hiddenUntilTriggered;
                overlay.circularViewEnabled = container.circularViewEnabled;
                overlay.stateTransitionDuration = container.stateTransitionDuration;
                // Each state collects, in the order of container.children, the children whose id
                // its set lists. A child can therefore be in several states or in none, and the
                // order of child elements inside a state element is not used.
                for (Map.Entry<String, Set<String>> stateEntry : container.overlayStates.entrySet())
                {
                    final MultiStateOverlay.State state = new MultiStateOverlay.State(stateEntry.getKey(), overlay);
                    for (Overlay child : container.children)
                    {
                        if (stateEntry.getValue().contains(child.id))
                            state.children.add(child);
                    }
                    overlay.states.put(state.id, state);
                }
                // An absent or unknown defaultState falls back to the first state the states map
                // yields; with no states at all it stays null. Example: states s1 and s2 with
                // defaultState="s9" match nothing, so the fallback applies.
                overlay.defaultState = overlay.states.get(container.defaultState);
                if (overlay.defaultState == null && !overlay.states.isEmpty())
                    overlay.defaultState = overlay.states.values().iterator().next();

                // Only changeState events count; with several, the last one sets swipeBehavior.
                // Any type other than verticalSwipe, null included, gives a horizontal behaviour,
                // reversed when reverseDirection is set.
                for (OverlayEvent event : container.overlayEvents)
                {
                    if (event.handler == OverlayEvent.Handler.CHANGE_STATE)
                    {
                        if (event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                            overlay.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE : MultiStateOverlay.SwipeBehavior.VERTICAL;
                        else
                            overlay.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                    }
                }
                result = overlay;
            }
            else
            {
                // Children stay in document order; states and defaultState are not used for this
                // type.
                final ScrollableFrameOverlay overlay = new ScrollableFrameOverlay(container.id);
                overlay.showScrollIndicators = container.showScrollIndicators;
                overlay.children.addAll(container.children);
                // Only scroll events count, each turning on one direction; any type other than
                // verticalSwipe, null included, enables horizontal scrolling. Without scroll
                // events both flags keep their initial values.
                for (OverlayEvent event : container.overlayEvents)
                {
                    if (event.handler == OverlayEvent.Handler.SCROLL)
                    {
                        if (event.type == OverlayEvent.Type.VERTICAL_SWIPE)
                            overlay.allowVerticalScroll = true;
                        else
                            overlay.allowHorizontalScroll = true;
                    }
                }
                // Rect.union on an empty Rect takes the first non-empty child bounds and then
                // grows; empty child bounds are ignored. Example: children at (0,0,400,300) and
                // (0,300,400,900) give (0,0,400,900).
                final Rect scrollableBounds = new Rect();
                for (Overlay child : container.children)
                {
                    scrollableBounds.union(child.bounds);
                }
                // With no children, or only empty ones, the frame scrolls over a copy of its own
                // bounds.
                overlay.scrollableBounds = scrollableBounds.isEmpty() ? new Rect(container.bounds) : scrollableBounds;
                result = overlay;
            }

            // Done last for both types; bounds is the same Rect object as the container's, not a
            // copy.
            result.bindings.addAll(container.bindings);
            result.bounds = container.bounds;
            result.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
            return result;
        }

        /**
         * Creates the action for an action element, or null for an unknown element.
         */
        private BaseOverlayAction createAction(String localName, Attributes attributes)
        {
            // Actions are only created here; onBeginElement links each one to its onEvent or
            // group.
            final BaseOverlayAction result;
            if (localName.equals("group"))
            {
                // The group starts with an empty list, which its child action elements fill
                // through the group's frame.
                final OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(attributes.getValue("type")));
                group.actions = new ArrayList<BaseOverlayAction>();
                result = group;
            }
            else
            {
                final OverlayAction action;
                if (localName.equals("openLink"))
                {
                    // The link URI is resolved against the article root like overlay hrefs.
                    action = new OpenLinkAction(resolveUri(attributes.getValue("uri")),
                        convertToBoolean(attributes.getValue("requestConfirmation")), convertToBoolean(attributes.getValue("openInApp")));
                }
                else if (localName.equals("start"))
                {
                    final StartOverlayAction start = new StartOverlayAction();
                    start.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                    action = start;
                }
                else if (localName.equals("stop"))
                {
                    action = new StopOverlayAction();
                }
                else if (localName.equals("pause"))
                {
                    action = new PauseOverlayAction();
                }
                else if (localName.equals("reset"))
                {
                    action = new ResetOverlayAction();
                }
                else if (localName.equals("sleep"))
                {
                    final SleepOverlayAction sleep = new SleepOverlayAction();
                    sleep.timeInMs = convertToInt(attributes.getValue("timeInMs"), sleep.timeInMs);
                    action = sleep;
                }
                else if (localName.equals("changeState"))
                {
                    final ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                    changeState.state = attributes.getValue("state");
                    action = changeState;
                }
                else if (localName.equals("nextState"))
                {
                    // isForwardDirection falls back to true, while the other flags of actions here
                    // are read with the one-argument converter.
                    final NextStateOverlayAction nextState = new NextStateOverlayAction(convertToBoolean(attributes.getValue("isForwardDirection"), true));
                    nextState.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                    action = nextState;
                }
                else if (localName.equals("playSlideshow"))
                {
                    final PlaySlideshowOverlayAction slideshow = new PlaySlideshowOverlayAction();
                    slideshow.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                    slideshow.delayInMs = convertToInt(attributes.getValue("delayInMs"), slideshow.delayInMs);
                    slideshow.reverseDirection = convertToBoolean(attributes.getValue("reverseDirection"));
                    slideshow.toggle = convertToBoolean(attributes.getValue("toggle"));
                    slideshow.stateTransitionDurationInMs = convertToInt(attributes.getValue("stateTransitionDurationInMs"), slideshow.stateTransitionDurationInMs);
                    action = slideshow;
                }
                else if (localName.equals("setProperty"))
                {
                    final SetPropertyOverlayAction setProperty = new SetPropertyOverlayAction();
                    setProperty.propertyName = attributes.getValue("propertyName");
                    setProperty.propertyValue = attributes.getValue("propertyValue");
                    action = setProperty;
                }
                else
                {
                    return null;
                }
                // target is read for every action except a group.
                action.target = attributes.getValue("target");
                result = action;
            }
            // loopCount applies to groups as well, with the action's own initial value as
            // fallback.
            result.loopCount = convertToInt(attributes.getValue("loopCount"), result.loopCount);
            return result;
        }
    }
}
