/*
 * Lists the overlay kinds, each tied to the lowercase name it carries in the XML; toString returns
 * that name and fromString maps text back to a constant.
 */
package com.bosch.kitchenexperience.droid.articlemodel.parser;

/**
 * Kinds of overlay. The names are the values of the {@code type} attribute of {@code <overlay>} in the
 * overlays XML and Folio.xml (see {@link OverlaysXmlSaxParser}) and the analytics value {@code dps.rich.type};
 * APPLICATION names links opened by the application itself rather than by an overlay.
 */
public enum OverlayType
{
    IMAGE ("image"),
    HYPERLINK ("hyperlink"),
    BUTTON ("button"),
    VIDEO ("video"),
    AUDIO ("audio"),
    WEBVIEW ("webview"),
    MULTISTATE ("multistate"),
    SCROLLABLE_FRAME ("scrollableframe"),
    IMAGE_SEQUENCE ("imagesequence"),
    IMAGE_PAN ("imagepan"),
    APPLICATION ("application");

    private String _name;

    OverlayType(String name)
    {
        _name = name;
    }

    /** {@inheritDoc} */
    @Override
    public String toString()
    {
        return _name;
    }

    /**
     * Converts a name string to an OverlayType, ignoring case.
     *
     * @param value Input string.
     * @return The type, or null if the name is null or unknown.
     */
    static OverlayType fromString(String value)
    {
        // A null value skips the scan. Matching ignores case and nothing else, so
        // "ScrollableFrame" gives SCROLLABLE_FRAME while "scrollable_frame" gives null, which
        // onBeginElement treats as an overlay to skip.
        if (value != null)
        {
            for (OverlayType type : OverlayType.values())
            {
                if (value.equalsIgnoreCase(type.toString()))
                    return type;
            }
        }
        return null;
    }
}
